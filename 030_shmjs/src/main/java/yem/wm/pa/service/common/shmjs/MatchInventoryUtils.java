/*
 * Runs the salable inventory report plugin's query directly, without a report page, using an empty
 * query parameter, and returns its DataSet.
 */
package yem.wm.pa.service.common.shmjs;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

import yem.wm.pa.shmjs.salableinventory.report.SalableinventoryReptListPlugin;

/**
 * 通过可售库存报表列表实现类获取库存实时数据
 **/
public class MatchInventoryUtils {

    public static DataSet getSalableinventoryReptListResult() throws Exception {
        SalableinventoryReptListPlugin salableinventoryReptListPlugin = new SalableinventoryReptListPlugin();
        // No filters are set on this parameter before the query.
        ReportQueryParam reportQueryParam = new ReportQueryParam();
        // The second argument is null, and any exception from the query reaches the caller.
        return salableinventoryReptListPlugin.query(reportQueryParam, null);
    }

}
