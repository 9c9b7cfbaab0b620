// Stand-in for the host platform: AbstractReportColumn, skeleton (grp4).
package kd.bos.entity.report;

public class AbstractReportColumn {
}
