/*
 * Exercises the bill data compare report, which shows one row per field and one column per picked
 * bill, and flags rows whose values differ. Each test seeds a static in-memory Store with one
 * customer and two demo bills, then opens a report host with the compare plugin and its list
 * plugin. It then drives either the filter or the bill-picker callback, runs search, and reads
 * back the rows and column captions. The lines helper reduces each row to "field:changed" so that
 * a whole result can be checked as one string.
 */
package yem.base.common.de.meta;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.ReportColumn;
import kd.bos.list.ListShowParameter;
import stubs.host.Data;
import stubs.host.ReportHost;
import stubs.host.Store;

/**
 * 单据数据对比：从列表选单据，每个字段一行、每张单据一列，值不同的行标记变化。
 */
public class DataCompareTest {

    @Before
    public void setUp() {
        // Store and the metadata cache are static, so clearing them first keeps records from an
        // earlier test, such as bill 3 below, out of this one.
        Store.clear();
        EntityMetadataCache.clear();
        put("bd_customer", "{id:1,number:'C-01',name:'客户一'}");
        // Bill 1 has one entry row and bill 2 has none, and their quantities differ (2.0 vs 5.0).
        // Both refer to customer 1, so the customer row is expected to be unchanged.
        put("yem_demo_bill", "{id:1,billno:'D-1',yem_qty:2.0,yem_customer:{_entity:'bd_customer',id:1},yem_entry:[{yem_price:3.5}]}");
        put("yem_demo_bill", "{id:2,billno:'D-2',yem_qty:5.0,yem_customer:{_entity:'bd_customer',id:1},yem_entry:[]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Only these two fixed columns are declared up front; the compare plugin adds one column per
     * picked bill after them.
     */
    private static ReportHost open(String filter) {
        return new ReportHost("yem_de_datacompare").plugins("yem.base.common.de.meta.report.DataCompareRptPlugin")
                .listPlugin("yem.base.common.de.meta.report.DataCompareRptListPlugin")
                .columns("yem_fullnumber2", "yem_change").filter(filter).open();
    }

    private static ListSelectedRow row(long id, String billNo) {
        ListSelectedRow r = new ListSelectedRow(id);
        r.setBillNo(billNo);
        return r;
    }

    private static List<String> lines(ReportHost host) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : host.rows()) {
            out.add(r.get("yem_fullnumber2") + ":" + r.get("yem_change"));
        }
        return out;
    }

    /** 选两张单据后查询，列为两张单据，值不同或一方无分录行的标记变化。 */
    @Test
    public void pickedBillsAreComparedFieldByField() {
        // The filter starts with one blank entry row (empty bill number, id 0), which the picker
        // callback then fills.
        ReportHost host = open("{yem_fentityobj:{_entity:'bos_formmeta',id:101,number:'yem_demo_bill'},"
                + "yem_entryentity:[{yem_fdata:'',yem_fdataid:0}]}");
        host.form().click("yem_fdata");
        // The list opened by the click is bound to the form meta id 101 as a string, not to the
        // entity number.
        assertEquals("101", ((ListShowParameter) host.form().lastShownForm()).getBillFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(row(1L, "D-1"));
        picked.add(row(2L, "D-2"));
        host.form().closedCallBack("yem_fdata", picked);
        // Row index 1 holds D-2, so the second picked bill goes into a new entry row instead of
        // overwriting the first.
        assertEquals("D-2", host.form().value("yem_fdata", 1));

        host.search();
        // Header fields come first, then entry fields prefixed with the entry key. Entry price and
        // entry id count as changed because bill 2 has no entry row.
        assertEquals("[yem_qty:true, yem_customer:false, id:true, billno:true, yem_entry.yem_price:true, yem_entry.id:true]",
                lines(host).toString());
        // yem_data01 holds the first bill's value and yem_data11 the second's; row 0 is yem_qty,
        // so the cells read 2.0 and 5.0.
        assertEquals("2.0|5.0", host.rows().get(0).get("yem_data01") + "|" + host.rows().get(0).get("yem_data11"));
        assertEquals("3.5|null", host.rows().get(4).get("yem_data01") + "|" + host.rows().get(4).get("yem_data11"));
        List<String> captions = new ArrayList<>();
        for (ReportColumn c : host.getView().leafColumns()) {
            // The fixed columns have no caption and fall back to their field key; the bill columns
            // use the bill number as their caption.
            captions.add(c.getCaption() == null ? c.getFieldKey() : c.getCaption().toString());
        }
        // The bill columns appear as D-2 then D-1, the reverse of the order they were picked in.
        assertEquals("[yem_fullnumber2, yem_change, D-2, D-1]", captions.toString());
    }

    /** 只看变化：相同值（同一客户）的行去掉；一张单据时没有变化。 */
    @Test
    public void onlyChangedKeepsDifferingRows() {
        // Bill 3 matches bill 1 in quantity, customer and entry price, so only id, billno and
        // entry id can differ.
        put("yem_demo_bill", "{id:3,billno:'D-3',yem_qty:2.0,yem_customer:{_entity:'bd_customer',id:1},yem_entry:[{yem_price:3.5}]}");
        ReportHost host = open("{yem_fentityobj:{_entity:'bos_formmeta',id:101,number:'yem_demo_bill'},yem_onlychanged:true,"
                + "yem_entryentity:[{yem_fdata:'D-1',yem_fdataid:1},{yem_fdata:'D-3',yem_fdataid:3}]}");
        host.search();
        List<String> changed = new ArrayList<>();
        for (Map<String, Object> r : host.rows()) {
            changed.add(String.valueOf(r.get("yem_fullnumber2")));
        }
        assertEquals("[id, billno, yem_entry.id]", changed.toString());

        ReportHost one = open("{yem_fentityobj:{_entity:'bos_formmeta',id:101,number:'yem_demo_bill'},yem_onlychanged:true,"
                + "yem_entryentity:[{yem_fdata:'D-1',yem_fdataid:1}]}");
        one.search();
        // With a single bill there is nothing to differ from, so only-changed removes every row.
        assertEquals(0, one.rows().size());
    }

    /** 未选主实体时提示，不打开列表。 */
    @Test
    public void noEntityNoList() {
        // The filter has no yem_fentityobj, so clicking the picker must only show a tip and open
        // no form.
        ReportHost host = open("{yem_onlychanged:false}");
        host.form().click("yem_fdata");
        assertEquals("[tip: 请先选择主实体。]", host.messages().toString());
        assertEquals(0, host.form().shownForms().size());
    }
}
