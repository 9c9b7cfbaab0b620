// Stand-in for the host platform: LocaleString, skeleton (grp1).
package kd.bos.dataentity.entity;

public class LocaleString {
}
