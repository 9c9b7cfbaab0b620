// Stand-in for the host platform: EntryType, skeleton (grp1).
package kd.bos.entity;

public class EntryType {
}
