// Stand-in for the host platform: DataType, skeleton (grp2).
package kd.bos.algo;

public class DataType {
}
