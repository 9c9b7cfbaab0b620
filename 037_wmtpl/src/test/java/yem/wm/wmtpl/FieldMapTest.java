/*
 * Covers the field-map bill and the operations that read it. A map from a source bill to a target
 * entity is built in the form and saved; auditing the source bill then creates or updates one
 * target record per bill, and deleting the bill removes that record. mapped() builds the standard
 * map in a fixed order: source entity, target entity, each row mapped by selecting it and
 * answering the picker callback, the id row deleted, then save. The audit plugin only sees the map
 * after that save. The data view test sets the yem_dataview parameter between two opens of the
 * same record.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 字段映射：选目标实体生成映射行，源字段/公式映射，更新补回删掉的行；审核按映射生成/更新合同信息，删除单据删除信息，数据视图嵌入源单。 */
public class FieldMapTest {
    private static final String BILL = "yem_cnb_expcontract";
    /**
     * Target entity of the map; audits write its records.
     */
    private static final String INFO = "yem_bd_contractinfor";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Settings.clear();
        // The entity objects use the entity key as id, so Store.get can find them by the string
        // key.
        put("bos_entityobject", "{\"id\": \"" + BILL + "\", \"number\": \"" + BILL + "\"}");
        put("bos_entityobject", "{\"id\": \"" + INFO + "\", \"number\": \"" + INFO + "\"}");
        // Record 500 belongs to no real bill, so a count of 2 after an audit means it plus exactly
        // one new record.
        put(INFO, "{\"id\": 500, \"number\": \"OLD\", \"name\": \"OLD\", \"yem_billkey\": \"x\", \"yem_billid\": 1, \"yem_amount\": 1.0}");
        // Amount 1000 at rate 7.1, which the amount formula turns into 7100.
        put(BILL, "{\"id\": 901, \"billno\": \"CK-901\", \"billstatus\": \"B\", \"yem_amount\": 1000.0, \"yem_exrate\": 7.1}");
        // Both op plugins are registered for the bill here; the change-bill test registers audit
        // for its own entity.
        Operations.register(BILL, "audit", "yem.wm.wmtpl.fieldmap.op.CreateContractAuditOpPlugin");
        Operations.register(BILL, "delete", "yem.wm.wmtpl.fieldmap.op.DeleteInsuranceOpPlugin");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost openMap() {
        return new FormHost("yem_bd_fieldmap").bill().plugins("yem.wm.wmtpl.fieldmap.form.FieldMapBillPlugin")
                .fields(null, "yem_sourceentity", "yem_targetentity")
                .fields("yem_fieldcontrast_e", "yem_targetkey", "yem_targetfield", "yem_sourcekey", "yem_sourcefield", "yem_math", "yem_formulas")
                .data("{\"number\": \"FM-01\"}").open();
    }

    private static List<String> targets(FormHost h) {
        // Target keys in row order; indexOf on this list gives the row index used by selectRow and
        // deleteRow.
        return h.data().getDynamicObjectCollection("yem_fieldcontrast_e").stream().map(r -> r.getString("yem_targetkey")).collect(Collectors.toList());
    }

    /** The user maps one target row: picks it, then the picker (source field or formula) answers. */
    private static void map(FormHost h, String target, String actionId, String returned) {
        // The index is looked up again on each call because deleted rows shift the later ones.
        h.selectRow("yem_fieldcontrast_e", targets(h).indexOf(target));
        h.closedCallBack(actionId, returned);
    }

    private static FormHost mapped() {
        FormHost h = openMap();
        // Source entity first, then target; choosing the target fills the entry with target field
        // rows that the lookups below rely on.
        h.setValue("yem_sourceentity", Store.get("bos_entityobject", BILL));
        h.setValue("yem_targetentity", Store.get("bos_entityobject", INFO));
        // The picker answers with id and text; the id billno ends up in yem_sourcekey, as a later
        // test checks.
        map(h, "number", "yem_sourcefield", "{\"id\": \"billno\", \"text\": \"单据编号\"}");
        map(h, "yem_billid", "yem_sourcefield", "{\"id\": \"id\", \"text\": \"ID\"}");
        // A formula of a quoted constant, so yem_billkey always receives the bill's entity key.
        map(h, "yem_billkey", "yem_formulas", "{\"expression\": \"'" + BILL + "'\", \"exprDesc\": \"出口合同\"}");
        // With the stored bill this gives 1000 * 7.1 = 7100.
        map(h, "yem_amount", "yem_formulas", "{\"expression\": \"yem_amount * yem_exrate\", \"exprDesc\": \"金额*汇率\"}");
        // Drops the id row so the target record's own id is not mapped.
        h.deleteRow("yem_fieldcontrast_e", targets(h).indexOf("id"));
        // Save stores the map; the audit plugin reads it back from the Store.
        h.invokeOperation("save");
        return h;
    }

    @Test
    public void auditCreatesTheInfoRecordFromTheMapAndReauditUpdatesIt() {
        mapped();
        Operations.execute("audit", BILL, new Object[] {901L}, null);
        // Filtering on yem_billid 901 leaves record 500 out.
        List<DynamicObject> made = Store.rows(INFO).stream().filter(r -> r.getLong("yem_billid") == 901L).collect(Collectors.toList());
        assertEquals(1, made.size());
        assertEquals("CK-901", made.get(0).getString("number"));
        assertEquals(BILL, made.get(0).getString("yem_billkey"));
        assertEquals(0, new BigDecimal("7100").compareTo(made.get(0).getBigDecimal("yem_amount")));

        // The bill is replaced with amount 1200 at rate 7.0: the second audit must update the same
        // record to 8400, so the total stays 2.
        put(BILL, "{\"id\": 901, \"billno\": \"CK-901\", \"billstatus\": \"B\", \"yem_amount\": 1200.0, \"yem_exrate\": 7.0}");
        Operations.execute("audit", BILL, new Object[] {901L}, null);
        DynamicObject again = Store.get(INFO, made.get(0).getPkValue());
        assertEquals(0, new BigDecimal("8400").compareTo(again.getBigDecimal("yem_amount")));
        assertEquals(2, Store.rows(INFO).size());

        // Status A is set before delete; the delete must remove the created record and leave only
        // record 500.
        put(BILL, "{\"id\": 901, \"billstatus\": \"A\"}");
        Operations.execute("delete", BILL, new Object[] {901L}, null);
        assertNull(Store.get(INFO, made.get(0).getPkValue()));
        assertEquals(1, Store.rows(INFO).size());
    }

    @Test
    public void aMapWithoutTheBillLinkRowsStillKeepsOneRecordPerBill() {
        FormHost h = openMap();
        h.setValue("yem_sourceentity", Store.get("bos_entityobject", BILL));
        h.setValue("yem_targetentity", Store.get("bos_entityobject", INFO));
        map(h, "number", "yem_sourcefield", "{\"id\": \"billno\", \"text\": \"单据编号\"}");
        // The link rows are deleted, yet two audits must still leave one record carrying billid
        // 901 and billkey BILL, so the link fields get filled without a mapping.
        h.deleteRow("yem_fieldcontrast_e", targets(h).indexOf("yem_billkey"));
        h.deleteRow("yem_fieldcontrast_e", targets(h).indexOf("yem_billid"));
        h.invokeOperation("save");
        Operations.execute("audit", BILL, new Object[] {901L}, null);
        Operations.execute("audit", BILL, new Object[] {901L}, null);
        assertEquals(1, Store.rows(INFO).stream().filter(r -> r.getLong("yem_billid") == 901L && BILL.equals(r.getString("yem_billkey"))).count());
        assertEquals(2, Store.rows(INFO).size());

        put(BILL, "{\"id\": 901, \"billstatus\": \"A\"}");
        Operations.execute("delete", BILL, new Object[] {901L}, null);
        assertEquals(1, Store.rows(INFO).size());
    }

    @Test
    public void theMapListsTargetFieldsAndUpdateAddsBackOnlyMissingRows() {
        FormHost h = mapped();
        assertTrue(targets(h).contains("name"));
        assertTrue(!targets(h).contains("id"));
        int rows = targets(h).size();
        h.deleteRow("yem_fieldcontrast_e", targets(h).indexOf("name"));
        // Started with n rows, one deleted gives n−1; yem_update must add back name and id, giving
        // n+1, while mapped rows keep their sources and number stays single.
        h.itemClick("yem_advcontoolbarap", "yem_update");
        assertEquals(rows + 1, targets(h).size());
        assertTrue(targets(h).contains("name") && targets(h).contains("id"));
        assertEquals(1, targets(h).stream().filter("number"::equals).count());
        assertEquals("billno", h.data().getDynamicObjectCollection("yem_fieldcontrast_e").get(targets(h).indexOf("number")).getString("yem_sourcekey"));
        assertEquals("金额*汇率", h.data().getDynamicObjectCollection("yem_fieldcontrast_e").get(targets(h).indexOf("yem_amount")).getString("yem_formulas"));
    }

    @Test
    public void anAuditedChangeBillFillsTheRecordOfItsSourceBill() {
        mapped();
        // Change model for the change bill entity; change bill 951 names source bill 901 through
        // yem_sourcebillentity and yem_xsourcebillid.
        put("yem_changemodel", "{\"id\": 41, \"xbill\": \"yem_cnb_expcontract_x\", \"enable\": \"1\"}");
        put("yem_cnb_expcontract_x", "{\"id\": 951, \"billstatus\": \"B\", \"yem_sourcebillentity\": \"" + BILL + "\", \"yem_xsourcebillid\": 901}");
        Operations.register("yem_cnb_expcontract_x", "audit", "yem.wm.wmtpl.fieldmap.op.CreateContractAuditOpPlugin");
        Operations.execute("audit", "yem_cnb_expcontract_x", new Object[] {951L}, null);
        // The record is keyed by source bill 901, not by change bill 951.
        assertEquals(1, Store.rows(INFO).stream().filter(r -> r.getLong("yem_billid") == 901L).count());
    }

    @Test
    public void theDataViewEmbedsTheSourceBillOnlyWithTheParameter() {
        // Info record 600 links to bill 901 through yem_billkey and yem_billid.
        put(INFO, "{\"id\": 600, \"yem_billkey\": \"" + BILL + "\", \"yem_billid\": 901}");
        FormHost off = new FormHost(INFO).bill().plugins("yem.wm.wmtpl.fieldmap.form.DataBillPlugin").data(Store.get(INFO, 600L)).open();
        // Without yem_dataview the container stays hidden and no bill is embedded.
        assertEquals(Boolean.FALSE, off.visible("yem_incontainer"));
        assertTrue(off.shownForms().isEmpty());
        // Set between the two opens, so each open reads the parameter anew.
        Settings.appParam("yem_com", "yem_dataview", true);
        FormHost on = new FormHost(INFO).bill().plugins("yem.wm.wmtpl.fieldmap.form.DataBillPlugin").data(Store.get(INFO, 600L)).open();
        assertEquals(BILL, on.lastShownForm().getFormId());
        // The embedded bill is opened by pk 901, taken from the record's yem_billid.
        assertEquals(901L, ((kd.bos.bill.BillShowParameter) on.lastShownForm()).getPkId());
    }
}
