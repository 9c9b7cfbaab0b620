// Stand-in for the host platform: CollectionInput, skeleton (grp2).
package kd.bos.algo.input;

public class CollectionInput {
}
