/*
 * Runs the report's query as soon as the form's new data is created, by calling search on the
 * reportfilterap filter control.
 */
package yem.base.common.module.report.form;

import java.util.EventObject;

import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 报表打开时自动查询
 */
public class AutoQueryRptPlugin extends AbstractReportFormPlugin {
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        ReportFilter filterAP = (ReportFilter) this.getView().getControl("reportfilterap");
        filterAP.search();
    }
}
