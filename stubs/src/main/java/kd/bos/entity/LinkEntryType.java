// Stand-in for the host platform: LinkEntryType, skeleton (grp1).
package kd.bos.entity;

public class LinkEntryType {
}
