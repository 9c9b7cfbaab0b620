/*
 * When a new report opens, the reportName custom parameter, if present, is copied into the
 * yem_reportname filter field. The search then runs at once, so the list plugin's query reads that
 * report name.
 */
package yem.base.common.module.report.form;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import yem.base.common.utils.YEM;

public class ReportRptPlugin extends AbstractReportFormPlugin {
  @Override
  public void afterCreateNewData(EventObject e) {
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    String customParam = showParameter.getCustomParam("reportName");
    if (YEM.isNotEmpty(customParam)) {
      this.getModel().setValue("yem_reportname", customParam);
    }
    ReportFilter filter = (ReportFilter) this.getView().getControl("reportfilterap");
    filter.search();
  }
}
