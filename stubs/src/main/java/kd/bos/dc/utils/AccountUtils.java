// Stand-in for the host platform: AccountUtils, skeleton (grp6).
package kd.bos.dc.utils;

public class AccountUtils {
}
