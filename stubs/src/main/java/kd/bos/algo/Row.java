// Stand-in for the host platform: Row, skeleton (grp2).
package kd.bos.algo;

public class Row {
}
