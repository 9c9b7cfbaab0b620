// Stand-in for the host platform: SubEntryType, skeleton (grp1).
package kd.bos.entity;

public class SubEntryType {
}
