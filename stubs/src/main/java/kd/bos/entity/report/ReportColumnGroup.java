// Stand-in for the host platform: ReportColumnGroup, skeleton (grp4).
package kd.bos.entity.report;

public class ReportColumnGroup {
}
