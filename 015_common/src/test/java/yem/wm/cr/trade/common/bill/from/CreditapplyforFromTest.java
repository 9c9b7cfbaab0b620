/*
 * Drives the CreditapplyforFrom form plugin on a credit application bill through an in-memory form
 * host. The tests check four things: the trader level derived from the chosen trader's uav6_level,
 * the date bounds of the validity end, the clearing of the end when the start is cleared, and the
 * filter on the asset picker. Each test starts from a store that setUp empties and reseeds, and
 * opens a fresh form with one trader row, so no state carries between tests.
 */
package yem.wm.cr.trade.common.bill.from;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.RefBillEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 客商授信申请单：交易方等级、有效期上限、资产 F7 过滤。 */
public class CreditapplyforFromTest {
    /**
     * Trader entry of the bill; open adds one row to it, and every trader call writes into that
     * row 0.
     */
    private static final String ENTRY = "yem_cr_caf_traderinfor";

    /**
     * Seeds three traders whose levels B, C and D cover two mapped levels and one that the plugin
     * leaves unmapped.
     */
    @Before
    public void setUp() {
        Store.clear();
        put("bd_customer", "{'id': 101, 'name': '华东贸易', 'uav6_level': 'B'}");
        put("bd_customer", "{'id': 102, 'name': '华南实业', 'uav6_level': 'D'}");
        put("bd_supplier", "{'id': 201, 'name': '宁波供应', 'uav6_level': 'C'}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Registers the validity end and asset fields as real control types, so tests can read date
     * bounds and F7 rows from them; the added row is needed because trader writes to row 0.
     */
    private static FormHost open() {
        FormHost h = new FormHost("yem_cr_creditapplyfor").bill().plugins(CreditapplyforFrom.class.getName())
                .control("yem_termofvalidity_e", DateEdit.class).control("uav6_transap", RefBillEdit.class).open();
        h.addRow(ENTRY);
        return h;
    }

    private static Date day(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    /**
     * Sets row 0's trader type and then the trader itself, and returns the level the plugin wrote
     * in response, so one call checks one mapping.
     */
    private static String trader(FormHost h, String type, long id) {
        h.setValue("yem_cusorsupn_n", type, 0);
        h.setValue("yem_tradername_n", Store.get(type, id), 0);
        return (String) h.value("yem_level", 0);
    }

    @Test
    public void traderLevelAndValidityEnd() throws Exception {
        FormHost h = open();
        // Customer level B is expected to become pyramid2.
        assertEquals("pyramid2", trader(h, "bd_customer", 101));
        // A leap-day start shows how the one-year limit is counted: the minimum equals the start,
        // and the maximum is expected on the last day of February of the next year, not in March.
        h.setValue("yem_termofvalidity_s", day("2028-02-29"));
        DateEdit end = h.control("yem_termofvalidity_e");
        assertEquals(day("2028-02-29"), end.getMinDate());
        assertEquals(day("2029-02-28"), end.getMaxDate());
    }

    @Test
    public void levelFollowsSupplierLevelAndIsClearedForOtherLevels() {
        FormHost h = open();
        assertEquals("pyramid3", trader(h, "bd_supplier", 201));
        // Reuses the row that just held pyramid3, so an empty result shows that the unmapped level
        // D clears the field instead of leaving the old value.
        assertEquals("", trader(h, "bd_customer", 102));
    }

    @Test
    public void clearingTheStartDateClearsTheEndDate() throws Exception {
        FormHost h = open();
        h.setValue("yem_termofvalidity_s", day("2026-03-01"));
        h.setValue("yem_termofvalidity_e", day("2027-02-01"));
        // Setting the start to null must null the end in the model and also mark the end control
        // for refresh; the next two asserts check these separately.
        h.setValue("yem_termofvalidity_s", null);
        assertNull(h.value("yem_termofvalidity_e"));
        assertTrue(h.getView().updatedViews.contains("yem_termofvalidity_e"));
    }

    @Test
    public void assetPickerLeavesOutAssetsOfAuditedApplications() {
        for (long id = 1; id <= 3; id++) {
            put("uav6_transap", "{'id': " + id + ", 'name': 'asset " + id + "'}");
        }
        // Application 501 is audited (C) and holds asset 1, while 502 is only at status B with
        // asset 2, so only asset 1 should drop out of the picker.
        put("yem_cr_creditapplyfor", "{'id': 501, 'billstatus': 'C', 'uav6_transap': {'_entity': 'uav6_transap', 'id': 1}}");
        put("yem_cr_creditapplyfor", "{'id': 502, 'billstatus': 'B', 'uav6_transap': {'_entity': 'uav6_transap', 'id': 2}}");
        FormHost h = open();
        RefBillEdit asset = h.control("uav6_transap");
        // Tells the picker which entity to list before its rows are queried; row -1 is passed
        // because the asset field sits on the header.
        asset.setBaseEntityId("uav6_transap");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : asset.f7Rows(-1)) {
            ids.add(o.getPkValue());
        }
        assertEquals(List.of(2L, 3L), ids);
    }
}
