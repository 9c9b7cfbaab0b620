// Stand-in for the host platform: AbstractReportFormPlugin, skeleton (grp4).
package kd.bos.report.plugin;

public class AbstractReportFormPlugin {
}
