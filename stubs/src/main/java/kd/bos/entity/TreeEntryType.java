// Stand-in for the host platform: TreeEntryType, skeleton (grp1).
package kd.bos.entity;

public class TreeEntryType {
}
