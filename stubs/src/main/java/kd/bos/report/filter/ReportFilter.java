// Stand-in for the host platform: ReportFilter, skeleton (grp4).
package kd.bos.report.filter;

public class ReportFilter {
}
