// Stand-in for the host platform: Algo, skeleton (grp2).
package kd.bos.algo;

public class Algo {
}
