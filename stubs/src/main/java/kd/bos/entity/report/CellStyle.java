// Stand-in for the host platform: CellStyle, skeleton (grp4).
package kd.bos.entity.report;

public class CellStyle {
}
