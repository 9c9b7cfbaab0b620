// Stand-in for the host platform: ReportQueryParam, skeleton (grp4).
package kd.bos.entity.report;

public class ReportQueryParam {
}
