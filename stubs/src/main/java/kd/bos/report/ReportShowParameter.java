// Stand-in for the host platform: ReportShowParameter, skeleton (grp4).
package kd.bos.report;

public class ReportShowParameter {
}
