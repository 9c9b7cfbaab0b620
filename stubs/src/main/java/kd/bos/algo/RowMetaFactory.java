// Stand-in for the host platform: RowMetaFactory, skeleton (grp2).
package kd.bos.algo;

public class RowMetaFactory {
}
