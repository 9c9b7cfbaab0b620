// Stand-in for the host platform: OrmUtils, skeleton (grp1).
package kd.bos.dataentity.utils;

public class OrmUtils {
}
