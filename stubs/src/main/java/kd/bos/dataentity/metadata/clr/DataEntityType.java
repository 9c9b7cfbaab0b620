// Stand-in for the host platform: DataEntityType, skeleton (grp1).
package kd.bos.dataentity.metadata.clr;

public class DataEntityType {
}
