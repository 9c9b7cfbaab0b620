/*
 * Checks two save operations run through the in-memory host. Saving a customs bill registration
 * must refuse any entity field row that carries both a default value and a dynamic default. Saving
 * repair notes must rewrite the customs declarations they point at. Each test seeds rows in Store
 * as JSON, runs Operations.execute, then reads the result or the stored rows back.
 */
package yem.wm.service.common.opplugin.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;

/** 关务单据注册保存校验；报关修单保存回写报关单。 */
public class CustomsSaveTest {
    @Before
    public void setUp() {
        // Store and Operations are static, so they are cleared and both save ops re-registered
        // before every test; without this, rows and registrations from one test would leak into
        // the next.
        Store.clear();
        Operations.clear();
        Operations.register("yem_ca_billlogon", "save", BilllogonSaveOp.class.getName());
        Operations.register("yem_ca_repairnote", "save", RepairNoteSaveOp.class.getName());
    }

    private static DynamicObject put(String entity, String json) {
        DynamicObject row = Data.fromJson(entity, JSON.parseObject(json));
        Store.put(row);
        return row;
    }

    /**
     * Builds one entity field row as JSON. An empty argument leaves that value blank, so
     * field("A", "") sets only the default and field("A", "=x") sets both.
     */
    private static String field(String def, String dyn) {
        return "{\"yem_defaultvalue\": \"" + def + "\", \"yem_modledefaultvalue\": \"" + dyn + "\"}";
    }

    /**
     * Registration 8102 has a clean first container, while its second container conflicts at field
     * rows 2 and 3. Only the first conflict is named, and rows are counted from 1, so the message
     * reads container row 2, field row 2.
     */
    @Test
    public void aRegistrationWithBothDefaultsOnOneFieldIsRefusedAtItsFirstConflict() {
        put("yem_ca_billlogon", "{\"id\": 8101, \"yem_entitycontainer\": [{\"yem_entityfieldcol\": [" + field("A", "") + ", " + field("", "=x") + "]}]}");
        put("yem_ca_billlogon", "{\"id\": 8102, \"yem_entitycontainer\": [{\"yem_entityfieldcol\": [" + field("", "") + "]}, {\"yem_entityfieldcol\": ["
                + field("", "") + ", " + field("A", "=x") + ", " + field("B", "=y") + "]}]}");
        assertTrue(Operations.execute("save", "yem_ca_billlogon", new Object[]{8101L}, null).isSuccess());
        OperationResult refused = Operations.execute("save", "yem_ca_billlogon", new Object[]{8102L}, null);
        assertFalse(refused.isSuccess());
        assertEquals("关务单据注册：容器标识分录第【2】行，实体字段集合第【2】行默认值与动态默认不能同时存在，请检查！", refused.getMessage());
    }

    /**
     * Stored 8103 is clean, but its submitted copy conflicts, and the new 8104 conflicts too. Two
     * errors show that each object of the batch is validated as submitted. 8104 never reaches
     * Store because its save is refused.
     */
    @Test
    public void eachSubmittedRegistrationOfABatchIsCheckedNotTheStoredOne() {
        put("yem_ca_billlogon", "{\"id\": 8103, \"yem_entitycontainer\": [{\"yem_entityfieldcol\": [" + field("", "") + "]}]}");
        DynamicObject edited = Data.fromJson("yem_ca_billlogon", JSON.parseObject("{\"id\": 8103, \"yem_entitycontainer\": [{\"yem_entityfieldcol\": [" + field("A", "=x") + "]}]}"));
        DynamicObject added = Data.fromJson("yem_ca_billlogon", JSON.parseObject("{\"id\": 8104, \"yem_entitycontainer\": [{\"yem_entityfieldcol\": [" + field("A", "=x") + "]}]}"));
        OperationResult refused = Operations.execute("save", "yem_ca_billlogon", new DynamicObject[]{edited, added}, null);
        assertEquals(2, refused.getAllErrorOrValidateInfo().size());
        assertTrue(Store.rows("yem_ca_billlogon").stream().noneMatch(r -> r.getLong("id") == 8104L));
    }

    /**
     * Notes find their declaration by matching yem_entryid to billno. The change note's
     * yem_modcusno D-101 replaces D-1's billno, while the withdrawal note's empty yem_modcusno
     * leaves D-2 as is. Both declarations end with yem_isforbidden turned from B to A.
     */
    @Test
    public void aRepairNoteDiscardsItsDeclarationAndAChangeRenamesIt() {
        put("yem_ca_cusdec", "{\"id\": 9001, \"billno\": \"D-1\", \"yem_isforbidden\": \"B\"}");
        put("yem_ca_cusdec", "{\"id\": 9002, \"billno\": \"D-2\", \"yem_isforbidden\": \"B\"}");
        DynamicObject change = Data.fromJson("yem_ca_repairnote", JSON.parseObject(
                "{\"id\": 1, \"yem_entryid\": \"D-1\", \"yem_decmodtypename\": \"修改申请\", \"yem_modcusno\": \"D-101\"}"));
        DynamicObject withdraw = Data.fromJson("yem_ca_repairnote", JSON.parseObject(
                "{\"id\": 2, \"yem_entryid\": \"D-2\", \"yem_decmodtypename\": \"撤销申请\", \"yem_modcusno\": \"\"}"));
        assertTrue(Operations.execute("save", "yem_ca_repairnote", new DynamicObject[]{change, withdraw}, null).isSuccess());
        assertEquals("D-101", Store.get("yem_ca_cusdec", 9001L).getString("billno"));
        assertEquals("A", Store.get("yem_ca_cusdec", 9001L).getString("yem_isforbidden"));
        assertEquals("D-2", Store.get("yem_ca_cusdec", 9002L).getString("billno"));
        assertEquals("A", Store.get("yem_ca_cusdec", 9002L).getString("yem_isforbidden"));
    }
}
