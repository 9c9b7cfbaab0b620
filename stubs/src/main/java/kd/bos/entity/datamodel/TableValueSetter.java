// Stand-in for the host platform: TableValueSetter, skeleton (grp3).
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
