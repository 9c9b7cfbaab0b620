// Stand-in for the host platform: ValueMapItem, skeleton (grp1).
package kd.bos.entity;

public class ValueMapItem {
}
