// Stand-in for the host platform: ReportColumn, skeleton (grp4).
package kd.bos.entity.report;

public class ReportColumn {
}
