// Stand-in for the host platform: base class of report list data plug-ins: query gives the rows, getColumns adjusts the columns.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;
    private Object selectedObj;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }

    public void setSelectedObj(Object selectedObj) {
        this.selectedObj = selectedObj;
    }
}
