// Stand-in for the host platform: RowDataModel, skeleton (grp1).
package kd.bos.entity.formula;

public class RowDataModel {
}
