// Stand-in for the host platform: GroupbyDataSet, skeleton (grp2).
package kd.bos.algo;

public class GroupbyDataSet {
}
