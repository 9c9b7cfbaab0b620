// Stand-in for the host platform: RowMeta, skeleton (grp2).
package kd.bos.algo;

public class RowMeta {
}
