// Stand-in for the host platform: report filter panel; search() runs the report's query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    public ReportFilter() {
    }

    public ReportFilter(String key) {
        super(key);
    }

    public void search() {
        if (view instanceof stubs.host.ReportView) {
            ((stubs.host.ReportView) view).search();
        }
    }
}
