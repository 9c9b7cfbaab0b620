// Stand-in for the host platform: DataSet, skeleton (grp2).
package kd.bos.algo;

public class DataSet {
}
