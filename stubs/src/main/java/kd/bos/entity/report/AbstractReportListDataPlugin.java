// Stand-in for the host platform: AbstractReportListDataPlugin, skeleton (grp4).
package kd.bos.entity.report;

public class AbstractReportListDataPlugin {
}
