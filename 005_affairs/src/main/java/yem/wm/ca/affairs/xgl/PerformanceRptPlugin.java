/*
 * Supplies the report's rows by reading thirty text fields, yem_textfield through yem_textfield29,
 * from the yem_xgl_samancordb entity.
 */
package yem.wm.ca.affairs.xgl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.sdk.plugin.Plugin;

public class PerformanceRptPlugin extends AbstractReportListDataPlugin implements Plugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // The returned filter is discarded, and the query below passes null, so no condition
        // limits the rows.
        reportQueryParam.getFilter();
        return queryDataSet();
    }

    /**
     * 查询自建表 视图结果集
     */

    private DataSet queryDataSet() {
        // 查询字段
        List list = new ArrayList();
        for (int i = 0; i < 30; i++) {
            if (i == 0) {
                list.add("yem_textfield");
            } else {
                list.add("yem_textfield" + i);
            }
        }

        String selectfields = String.join(",", list);
        // The class name is passed as the query's algo key.
        return ORM.create().queryDataSet(this.getClass().getName(), "yem_xgl_samancordb", selectfields, null);
    }


}
