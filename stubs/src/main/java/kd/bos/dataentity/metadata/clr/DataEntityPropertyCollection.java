// Stand-in for the host platform: DataEntityPropertyCollection, skeleton (grp1).
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {
}
