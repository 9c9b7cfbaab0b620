/*
 * Resets the shared Store and fills yem_ca_homedate with eight rows that the dashboard tests total
 * in different ways. Seven rows are dated in the current year, so year and month filters pick them
 * up whatever day the tests run. One 999 row is dated December of the previous year, so any figure
 * that includes it fails. Each row refers to a department, an operator and the same project org as
 * base-data references.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.time.Year;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.Store;

/** 测试用：今年（及去年一条）的 yem_ca_homedate 数据。 */
final class HomeData {
    /**
     * Read once when the class loads; every row date is built from it.
     */
    static final int YEAR = Year.now().getValue();

    private HomeData() {
    }

    static void load() {
        // Cleared first, so reloading in each @Before does not duplicate rows.
        Store.clear();
        row(1, YEAR + "-01-15", "TFM", "A", 100, 11, "运营部", 1, "张三", true);
        row(2, YEAR + "-02-10", "KFM", "A", 60, 11, "运营部", 2, "李四", false);
        row(3, YEAR + "-02-20", "TFM", "B", 80, 12, "采购部", 3, "王五", true);
        row(4, YEAR + "-03-05", "KFM", "B", 40, 12, "采购部", 3, "王五", false);
        row(5, YEAR + "-03-18", "TFM", "A", 50, 11, "运营部", 1, "张三", false);
        row(6, YEAR + "-05-08", "KFM", "A", 70, 13, "项目部", 2, "李四", true);
        row(7, (YEAR - 1) + "-12-20", "TFM", "A", 999, 11, "运营部", 1, "张三", true);
        row(8, YEAR + "-06-30", "TFM", "B", 30, 12, "采购部", 4, "赵六", true);
    }

    private static void row(long id, String date, String diggings, String needType, int qty, long dept, String deptName,
            long operator, String operatorName, boolean finished) {
        // The quantity is written with a trailing .0, so readers get BigDecimals of scale one such
        // as 100.0, which the line-chart assertions compare exactly.
        Store.put(Data.fromJson("yem_ca_homedate", JSON.parseObject("{\"id\": " + id + ", \"yem_date\": \"" + date
                + "\", \"yem_diggings\": \"" + diggings + "\", \"yem_needtype\": \"" + needType + "\", \"yem_qty\": " + qty + ".0,"
                + " \"yem_dept\": {\"_entity\": \"bos_adminorg\", \"id\": " + dept + ", \"name\": \"" + deptName + "\"},"
                + " \"yem_operator\": {\"_entity\": \"bos_user\", \"id\": " + operator + ", \"name\": \"" + operatorName + "\"},"
                + " \"yem_projectorg\": {\"_entity\": \"bos_org\", \"id\": 1, \"name\": \"刚果矿业\"}, \"yem_isfinish\": " + finished + "}")));
    }
}
