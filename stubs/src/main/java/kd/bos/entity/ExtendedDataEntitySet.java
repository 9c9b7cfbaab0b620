// Stand-in for the host platform: ExtendedDataEntitySet, skeleton (grp1).
package kd.bos.entity;

public class ExtendedDataEntitySet {
}
