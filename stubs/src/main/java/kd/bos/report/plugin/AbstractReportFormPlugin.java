// Stand-in for the host platform: base class of report form plug-ins (query hooks on top of the form plug-in).
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.ReportExportInitializeEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void setMergeColums(List<String> columns) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void exportInitialize(ReportExportInitializeEvent event) {
    }
}
