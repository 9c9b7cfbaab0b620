// Stand-in for the host platform: ReportExportInitializeEvent, skeleton (grp4).
package kd.bos.report.events;

public class ReportExportInitializeEvent {
}
