// Stand-in for the host platform: IReportView, skeleton (grp4).
package kd.bos.report;

public interface IReportView {
}
