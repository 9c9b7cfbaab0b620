// Stand-in for the host platform: Field, skeleton (grp2).
package kd.bos.algo;

public class Field {
}
