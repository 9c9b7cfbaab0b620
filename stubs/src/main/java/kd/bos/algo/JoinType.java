// Stand-in for the host platform: JoinType, skeleton (grp2).
package kd.bos.algo;

public class JoinType {
}
