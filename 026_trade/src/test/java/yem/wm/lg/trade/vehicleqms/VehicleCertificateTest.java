/*
 * Tests for vehicle certificates, driven through an archive bill form and the certificate form,
 * with certificate operations registered in the in-memory registry. setUp seeds an audited archive
 * whose certificate entry lists certificates 30 and 31, plus two plates for that archive of which
 * only one is enabled. Toolbar clicks on the archive form add, view or delete certificates, and a
 * shown form is opened with openShown to continue inside the certificate form. Entry contents are
 * always read back from the store through rows, so assertions see what the operations persisted
 * rather than what a form holds.
 */
package yem.wm.lg.trade.vehicleqms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 车辆证件：从已审核档案新增证件（带出并锁定），提交写入档案证件分录，禁用移除；查看、删除证件。 */
public class VehicleCertificateTest {
    private static final String ARCHIVE = "yem.wm.lg.trade.vehiclefile.form.VehiclefileBillPlugin";
    private static final String QMS = "yem.wm.lg.trade.vehicleqms.form.VehicleqmsBasePlugin";
    private static final String OP = "yem.wm.lg.trade.vehicleqms.opplugin.op.VehicleqmsOpPlugin";
    /**
     * Toolbar key on the archive form; its item keys select add, view or delete for a certificate.
     */
    private static final String TOOL = "yem_clzjjltool";
    /**
     * Key of the archive's certificate entry. It is used both as the grid control and as the
     * stored collection.
     */
    private static final String ENTRY = "yem_lg_clda_clzjjl";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Operations.register("yem_lg_vehicleqms", "submit", OP);
        Operations.register("yem_lg_vehicleqms", "disable", OP);
        put("bos_org", "{\"id\": 100, \"name\": \"宁波物流公司\"}");
        // Certificates 30 and 31 are audited ("C"), enabled and grouped under archive 1, matching
        // the two entry rows seeded below.
        put("yem_lg_vehicleqms", "{\"id\": 30, \"number\": \"ZJ-001\", \"status\": \"C\", \"enable\": \"1\", \"group\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
        put("yem_lg_vehicleqms", "{\"id\": 31, \"number\": \"ZJ-002\", \"status\": \"C\", \"enable\": \"1\", \"group\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
        // Archive 1 is audited ("C"), which the add action requires. Its createorg and
        // yem_scrapenddate are the values a new certificate should inherit.
        put("yem_lg_vehiclefile", "{\"id\": 1, \"number\": \"VF-001\", \"status\": \"C\", \"createorg\": {\"_entity\": \"bos_org\", \"id\": 100},"
                + " \"yem_registerdate\": \"2020-03-01\", \"yem_scrapenddate\": \"2035-02-28\", \"yem_lg_clda_clzjjl\": ["
                + "{\"yem_certificatenum\": {\"_entity\": \"yem_lg_vehicleqms\", \"id\": 30}}, {\"yem_certificatenum\": {\"_entity\": \"yem_lg_vehicleqms\", \"id\": 31}}]}");
        // Archive 1 has two plates but only 20 is enabled, so inheriting "粤B12345" proves that the
        // disabled plate 19 is skipped.
        put("yem_lg_carno", "{\"id\": 19, \"number\": \"粤B54321\", \"enable\": \"0\", \"yem_vehiclearchive\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
        put("yem_lg_carno", "{\"id\": 20, \"number\": \"粤B12345\", \"enable\": \"1\", \"yem_vehiclearchive\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Opens archive 1 as a bill with its form plugin and the stored data, so toolbar clicks run
     * the plugin's handlers.
     */
    private static FormHost archive() {
        return new FormHost("yem_lg_vehiclefile").bill().plugins(ARCHIVE).data(Store.get("yem_lg_vehiclefile", 1L)).open();
    }

    /**
     * Reads the entry from the stored archive each time, so it reflects rows written by
     * certificate operations.
     */
    private static DynamicObjectCollection rows() {
        return Store.get("yem_lg_vehiclefile", 1L).getDynamicObjectCollection(ENTRY);
    }

    /** 证件引用的主键（基础资料或其主键值） */
    private static Object pk(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    @Test
    public void aCertificateAddedFromTheArchiveTakesItsDataAndItsSubmitAddsTheArchiveRow() {
        FormHost h = archive();
        h.itemClick(TOOL, "yem_clzjjl_xzzj");
        // The add action passes the archive's key 1 to the certificate form as the custom
        // parameter vehiclefile.
        assertEquals((Object) 1L, h.lastShownForm().getCustomParam("vehiclefile"));
        // Opens the first shown form with the certificate plugin attached, so its initialisation
        // copies data from that archive.
        FormHost q = h.openShown(0, QMS).open();
        assertEquals("VF-001", ((DynamicObject) q.value("group")).getString("number"));
        assertEquals("宁波物流公司", ((DynamicObject) q.value("createorg")).getString("name"));
        // 只带出启用的车牌
        assertEquals("粤B12345", ((DynamicObject) q.value("yem_vehicleno")).getString("number"));
        // The expected date is built through Data.fromJson so it has the same type the store
        // produces for "2035-02-28".
        assertEquals(Data.fromJson("v", JSON.parseObject("{\"d\": \"2035-02-28\"}")).get("d"), q.value("yem_scrapenddate"));
        // The inherited plate field is locked, so the user cannot pick a different plate.
        assertFalse(q.enabled("yem_vehicleno"));

        q.setValue("number", "ZJ-003");
        // The certificate is saved before submit so it has a key for the archive's entry to
        // reference.
        q.invokeOperation("save");
        assertTrue(q.invokeOperation("submit").isSuccess());
        // Submitting grows the archive's entry from 2 rows to 3, and the new certificate lands at
        // index 2.
        assertEquals(3, rows().size());
        // Keys are compared as strings because the form's key and the stored reference may not
        // share one numeric type.
        assertEquals(String.valueOf(q.data().getPkValue()), String.valueOf(pk(rows().get(2).get("yem_certificatenum"))));
    }

    @Test
    public void certificatesAreAddedOnlyToAnAuditedArchive() {
        // Replaces archive 1 with an unaudited ("B") copy, so the add click must refuse to open
        // anything.
        put("yem_lg_vehiclefile", "{\"id\": 1, \"number\": \"VF-001\", \"status\": \"B\"}");
        FormHost h = archive();
        h.itemClick(TOOL, "yem_clzjjl_xzzj");
        assertTrue(h.shownForms().isEmpty());
        assertTrue(h.messages().contains("tip: 请先审核车辆档案信息"));
    }

    @Test
    public void viewingNeedsExactlyOneSelectedRowAndOpensThatCertificate() {
        FormHost h = archive();
        EntryGrid grid = h.control(ENTRY);
        // With no row selected the first tip is shown. Selecting rows 0 and 1 then gives the
        // second tip, and the message list keeps that order.
        h.itemClick(TOOL, "yem_clzjjl_ckzj");
        grid.selectRows(new int[] {0, 1}, 0);
        h.itemClick(TOOL, "yem_clzjjl_ckzj");
        assertEquals("[tip: 请选择一条分录数据！, tip: 只能选择一条分录数据！]", h.messages().toString());

        // With only row 1 selected, the view action opens certificate 31 by key and registers the
        // close callback shown below.
        grid.selectRows(1);
        h.itemClick(TOOL, "yem_clzjjl_ckzj");
        assertEquals((Object) 31L, ((BaseShowParameter) h.lastShownForm()).getPkId());
        assertEquals("clzjjl_xzzj", h.lastShownForm().getCloseCallBack().getActionId());
    }

    @Test
    public void theViewedCertificateIsLoadedAsStoredAndDisablingItSavesNoNewDataDefaults() {
        FormHost h = archive();
        ((EntryGrid) h.control(ENTRY)).selectRows(1);
        h.itemClick(TOOL, "yem_clzjjl_ckzj");
        FormHost q = h.openShown(0, QMS).open();
        assertEquals("ZJ-002", q.value("number"));
        // Disabling from the viewed form sets enable to "0". createorg stays null because
        // certificate 31 was seeded without it, so opening and disabling saves no defaults.
        q.invokeOperation("disable");
        assertEquals("0", Store.get("yem_lg_vehicleqms", 31L).getString("enable"));
        assertNull(Store.get("yem_lg_vehicleqms", 31L).get("createorg"));
    }

    @Test
    public void disablingACertificateRemovesItsRowAndDeletingARowDisablesItsCertificate() {
        // Disabling certificate 30 by key, with no option, removes its row; certificate 31 moves
        // to index 0.
        Operations.execute("disable", "yem_lg_vehicleqms", new Object[] {30L}, null);
        assertEquals(1, rows().size());
        assertEquals((Object) 31L, pk(rows().get(0).get("yem_certificatenum")));

        FormHost h = archive();
        ((EntryGrid) h.control(ENTRY)).selectRows(0);
        // Deleting the selected row 0 disables certificate 31, empties the entry and reports
        // success without opening any form.
        h.itemClick(TOOL, "yem_clzjjl_sczj");
        assertEquals("0", Store.get("yem_lg_vehicleqms", 31L).getString("enable"));
        assertTrue(rows().isEmpty());
        assertTrue(h.messages().contains("success: 删除成功"));
        assertNull(h.lastShownForm());
    }
}
