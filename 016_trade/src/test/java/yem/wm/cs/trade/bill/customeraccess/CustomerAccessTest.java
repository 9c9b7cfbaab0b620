/*
 * Exercises the customer access bill from three sides. These are the submit validator
 * CustomerAccessSubOpPlugin, the audit plugin CustomerAccessAuditOpPlugin, and the edit form
 * plugin CustomerAccessBillPlugin. The audit plugin turns an approved bill into customer,
 * supplier, warehouse, location and affiliation data. Operation tests store the bill first and
 * then run the operation by id, so the plugins read the stored bill. setUp seeds an org tree, a
 * warehouse with one location, group and strategy records, an affiliation and an approval reason.
 * Submit collects every broken rule into its result, while audit throws when a new warehouse name
 * clashes.
 */
package yem.wm.cs.trade.bill.customeraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 客商准入：单据编辑、提交校验、审核生成客户/供应商、地址、仓库与库位。 */
public class CustomerAccessTest {
    private static final String ENTITY = "yem_cs_customeraccess";
    /**
     * Package prefix; the plugin class names are appended to it.
     */
    private static final String OP = "yem.wm.cs.trade.bill.customeraccess.opplugin.op.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        EntityMetadataCache.clear();
        Operations.register(ENTITY, "submit", OP + "CustomerAccessSubOpPlugin");
        Operations.register(ENTITY, "audit", OP + "CustomerAccessAuditOpPlugin");
        // Orgs 100 to 102 use pattern 1 and org 103 uses pattern 6; 101 and 102 hang under 100,
        // and 103 under 101.
        put("bos_org_pattern", "{'id': 1, 'number': 'Orgform01'}", "{'id': 6, 'number': 'Orgform06'}");
        put("bos_org", "{'id': 100, 'name': '集团', 'orgpattern': {'_entity': 'bos_org_pattern', 'id': 1}}",
                "{'id': 101, 'name': '宁波', 'parent': {'_entity': 'bos_org', 'id': 100}, 'orgpattern': {'_entity': 'bos_org_pattern', 'id': 1}}",
                "{'id': 102, 'name': '上海', 'parent': {'_entity': 'bos_org', 'id': 100}, 'orgpattern': {'_entity': 'bos_org_pattern', 'id': 1}}",
                "{'id': 103, 'name': '宁波业务部', 'parent': {'_entity': 'bos_org', 'id': 101}, 'orgpattern': {'_entity': 'bos_org_pattern', 'id': 6}}");
        put("bd_location", "{'id': 201, 'number': 'KW-A01', 'name': 'A区01位'}", "{'id': 202, 'number': 'KW-B01', 'name': 'B区01位'}");
        // Existing warehouse 301 of org 100 with location 201; later tests pick it on the form or
        // reuse its name.
        put("bd_warehouse", "{'id': 301, 'name': '北仑保税仓', 'address': '宁波市', 'detailaddress': '港口路18号', 'telephone': '0574-1',"
                + " 'createorg': {'_entity': 'bos_org', 'id': 100}, 'entryentity': [{'location': {'_entity': 'bd_location', 'id': 201}}]}");
        put("bd_currency", "{'id': 1, 'number': 'CNY'}");
        put("bd_customergroup", "{'id': 41, 'number': 'KH01'}");
        put("bd_suppliergroup", "{'id': 42, 'number': 'GYS01'}");
        put("bd_customerstatus", "{'id': 43, 'number': 'ZSKH'}");
        put("bd_customergroupstandard", "{'id': 45, 'number': 'JBFLBZ'}");
        // Control strategy 2 for customers at org 100; the first test expects it to assign the new
        // customer to the service-scope orgs.
        put("bd_ctrlstrategy", "{'id': 51, 'entity': 'bd_customer', 'org': {'_entity': 'bos_org', 'id': 100}, 'ctrlstrategy': '2'}");
        // Affiliation 31 already has one member row, so a new member is expected at index 1.
        put("yem_cs_affiliations", "{'id': 31, 'name': '关联公司', 'yem_cs_lsgx_gsmx': [{'yem_merchname': '旧公司', 'yem_merchantid': 9}]}");
        // Approval record whose description the form copies into the special-authorisation reason.
        put("yem_cs_approval", "{'id': 11, 'yem_causedescription': '战略客户特批'}");
    }

    private static void put(String entity, String... rows) {
        for (String r : rows) {
            Store.put(Data.fromJson(entity, JSON.parseObject(r)));
        }
    }

    /** A bill that passes the submit checks: customer and supplier, one new warehouse with two new locations. */
    private static JSONObject bill() {
        // The service scope lists 101 and 102 under header org 100. Contact 21 is the default and
        // has an address, while contact 22 has none. The warehouse row has no yem_warehouse yet,
        // so audit creates one.
        return JSON.parseObject("{'id': 1, 'billno': 'KSZR-1', 'billstatus': 'A', 'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'yem_merchantstname': '宁波远洋物流', 'yem_moreclienttype': 'A,B', 'yem_internal': false, 'yem_dangerous': false,"
                + " 'yem_enableposition': true, 'yem_classifycustomer': {'_entity': 'bd_customergroup', 'id': 41},"
                + " 'yem_affentry': {'_entity': 'yem_cs_affiliations', 'id': 31},"
                + " 'yem_kszr_ssfw': [{'yem_affiliationorg': {'_entity': 'bos_org', 'id': 101}}, {'yem_affiliationorg': {'_entity': 'bos_org', 'id': 102}}],"
                + " 'yem_cs_kszr_yhzhxx': [{'id': 11, 'yem_bankaccount': '6222-1', 'yem_isdefault_bank': true,"
                + " 'yem_currency': {'_entity': 'bd_currency', 'id': 1}}],"
                + " 'yem_cs_kszr_lxrxx': [{'id': 21, 'yem_name': '王敏', 'yem_phone': '138', 'yem_email': 'wm@x', 'yem_isdefault_linkman': true,"
                + " 'yem_addressac': '北仑区1号'}, {'id': 22, 'yem_name': '赵强', 'yem_phone': '139', 'yem_email': 'zq@x',"
                + " 'yem_isdefault_linkman': false, 'yem_addressac': ''}],"
                + " 'yem_cs_kszr_ckxx': [{'id': 31, 'yem_warehousename': '远洋自营仓', 'yem_cs_kszr_cwxx': ["
                + " {'id': 41, 'yem_positionname': 'Y区01位', 'yem_positioncode': 'KW-Y01'}, {'id': 42, 'yem_positionname': '冷库位', 'yem_positioncode': 'KW-Y02'}]}]}");
    }

    /**
     * Stores the bill before executing by id, so the operation loads this version; the option
     * argument is null.
     */
    private static OperationResult run(String op, JSONObject bill) {
        Store.put(Data.fromJson(ENTITY, bill));
        return Operations.execute(op, ENTITY, new Object[] {bill.getLong("id")}, null);
    }

    /**
     * Runs on the stored bill 1 without replacing it, keeping what the previous operation saved.
     */
    private static OperationResult run(String op) {
        return Operations.execute(op, ENTITY, new Object[] {1L}, null);
    }

    /**
     * Flattens every error or validation entry into its message text for compact asserts.
     */
    private static List<String> errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(i -> ((OperateErrorInfo) i).getMessage()).collect(Collectors.toList());
    }

    /**
     * Fails, with the entity name as the message, unless exactly one row exists.
     */
    private static DynamicObject only(String entity) {
        assertEquals(entity, 1, Store.rows(entity).size());
        return Store.rows(entity).get(0);
    }

    @Test
    public void submitAndAuditCreateTheCustomerSupplierWarehouseAndLocations() {
        OperationResult submit = run("submit", bill());
        assertTrue(errors(submit).toString(), submit.isSuccess());
        // Audit runs on the stored bill, which submit left in status B.
        OperationResult audit = run("audit");
        assertTrue(errors(audit).toString(), audit.isSuccess());

        DynamicObject customer = only("bd_customer");
        // The new customer carries the access bill's id, is audited (C), and takes its contact
        // person from the default contact.
        assertEquals(1L, customer.getLong("yem_customeraccessid"));
        assertEquals("C", customer.getString("status"));
        assertEquals("王敏", customer.getString("linkman"));
        DynamicObjectCollection linkmen = customer.getDynamicObjectCollection("entry_linkman");
        // Each customer contact keeps the id of the contact row it came from.
        assertEquals(Arrays.asList(21L, 22L), linkmen.stream().map(r -> r.getLong("yem_linkmaninfoid")).collect(Collectors.toList()));
        // A contact with an address gets a linked address record, and the one with an empty
        // address gets none.
        assertEquals("北仑区1号", linkmen.get(0).getDynamicObject("associatedaddress").getString("detailaddress"));
        assertNull(linkmen.get(1).getDynamicObject("associatedaddress"));
        assertEquals("6222-1", customer.getDynamicObjectCollection("entry_bank").get(0).getString("bankaccount"));
        // 控制策略 2：按服务范围分配给 101、102
        assertEquals(Arrays.asList(101L, 102L), BaseDataServiceHelper.assignQueryByData(
                Collections.singletonList((Long) customer.getPkValue()), "bd_customer", 100L, "basedata").getData().get(customer.getPkValue()));
        // A,B：同时生成供应商（无供应商分类也生成）
        assertEquals("宁波远洋物流", only("bd_supplier").getString("name"));

        // Index 1, because warehouse 301 was seeded first.
        DynamicObject warehouse = Store.rows("bd_warehouse").get(1);
        assertEquals("远洋自营仓", warehouse.getString("name"));
        assertEquals("C", warehouse.getString("status"));
        // The expected client type is bd_supplier for the A,B bill.
        assertEquals("bd_supplier", warehouse.getString("yem_typeofclient"));
        assertEquals(2, warehouse.getDynamicObjectCollection("entryentity").size());
        // Two seeded locations plus the bill's two new ones.
        assertEquals(4, Store.rows("bd_location").size());
        DynamicObject stored = Store.get(ENTITY, 1L);
        // The bill's warehouse row is linked back to the created warehouse; a later audit relies
        // on this link to update the warehouse instead of creating another.
        assertEquals(warehouse.getPkValue(), stored.getDynamicObjectCollection("yem_cs_kszr_ckxx").get(0).getDynamicObject("yem_warehouse").getPkValue());
        // The affiliation gets a member row carrying bill id 1, after its existing member.
        assertEquals(1L, only("yem_cs_affiliations").getDynamicObjectCollection("yem_cs_lsgx_gsmx").get(1).getLong("yem_merchantid"));
    }

    @Test
    public void submitReportsEveryBrokenRule() {
        // Each row seeded here breaks one rule: another access bill with the same name, a customer
        // of that name in org 100, a warehouse of that name in org 100, and a location with the
        // same number and name as the bill's second position.
        put(ENTITY, "{'id': 9, 'billno': 'KSZR-9', 'yem_merchantstname': '宁波远洋物流'}");
        put("bd_customer", "{'id': 61, 'name': '宁波远洋物流', 'org': {'_entity': 'bos_org', 'id': 100}, 'createorg': {'_entity': 'bos_org', 'id': 100}}");
        put("bd_warehouse", "{'id': 302, 'name': '远洋自营仓', 'createorg': {'_entity': 'bos_org', 'id': 100}}");
        put("bd_location", "{'id': 203, 'number': 'KW-Y02', 'name': '冷库位'}");
        JSONObject bill = bill();
        // The bill is also changed to break four more rules: dangerous goods without an
        // attachment, a second bank row repeating account 6222-1, no default bank row, and contact
        // 2's email equal to its phone once the spaces are trimmed.
        bill.put("yem_dangerous", true);
        bill.getJSONArray("yem_cs_kszr_yhzhxx").add(JSON.parseObject("{'yem_bankaccount': '6222-1', 'yem_isdefault_bank': false}"));
        bill.getJSONArray("yem_cs_kszr_yhzhxx").getJSONObject(0).put("yem_isdefault_bank", false);
        bill.getJSONArray("yem_cs_kszr_lxrxx").getJSONObject(1).put("yem_email", " 139 ");

        // All nine messages come back in one result, in this order, so the validator keeps
        // checking after the first failure.
        assertEquals(Arrays.asList("客商名称已存在,请修改客商姓名后重新提交",
                "组织下该客户已存在\t切换组织或者重新输入客商名称",
                "银行账号不能相同",
                "组织下已有这个仓库 ",
                "仓库信息的1行的仓位信息2名称重复\t重新编辑名称",
                "仓库信息的1行的仓位信息2编码重复\t重新编辑编码",
                "填写银行信息必须设置一行为默认行,请设置默认银行信息行\n",
                "联系人分录第2行联系电话和邮箱重复\t重新提交电话和邮箱",
                "危化品被选中必须要上传相应的附件"), errors(run("submit", bill)));
    }

    @Test
    public void dangerousGoodsPassWithTheirAttachmentAndOtherOperationsAreNotChecked() {
        JSONObject bill = bill();
        bill.put("yem_dangerous", true);
        // Attachment record tied to the bill type, bill id 1 and the attachment panel, which
        // satisfies the dangerous-goods rule for bill 1.
        put("bos_attachment", "{'id': 71, 'FBillType': 'yem_cs_customeraccess', 'FInterID': '1', 'fattachmentpanel': 'attachmentpanel',"
                + " 'FAttachmentName': '危化品经营许可证.pdf'}");
        OperationResult r = run("submit", bill);
        assertTrue(errors(r).toString(), r.isSuccess());
        // A successful submit leaves the stored bill in status B.
        assertEquals("B", Store.get(ENTITY, 1L).getString("billstatus"));

        // Binding the same plugin to save shows that its checks do not run for other operations: a
        // bill with no contacts, and dangerous goods without an attachment, still saves.
        Operations.register(ENTITY, "save", OP + "CustomerAccessSubOpPlugin");
        JSONObject broken = bill();
        broken.put("id", 2L);
        broken.getJSONArray("yem_cs_kszr_lxrxx").clear();
        broken.put("yem_dangerous", true);
        assertTrue(run("save", broken).isSuccess());
    }

    @Test
    public void aSecondAuditUpdatesTheSameBaseDataAndDropsRemovedContacts() {
        // The first round creates the base data; its customer id is kept for comparison after the
        // second audit.
        run("submit", bill());
        run("audit");
        Object customerId = only("bd_customer").getPkValue();
        // The changed bill drops contact 22, alters contact 21's phone, adds bank account 12,
        // links the warehouse row to the one already created, renames it and empties its
        // positions.
        JSONObject changed = bill();
        changed.put("billstatus", "B");
        changed.getJSONArray("yem_cs_kszr_lxrxx").remove(1);
        changed.getJSONArray("yem_cs_kszr_lxrxx").getJSONObject(0).put("yem_phone", "137");
        changed.getJSONArray("yem_cs_kszr_yhzhxx").add(JSON.parseObject("{'id': 12, 'yem_bankaccount': '6222-2', 'yem_isdefault_bank': false}"));
        DynamicObject stored = Store.get(ENTITY, 1L);
        changed.getJSONArray("yem_cs_kszr_ckxx").getJSONObject(0).put("yem_warehouse", JSON.parseObject("{'_entity': 'bd_warehouse', 'id': "
                + stored.getDynamicObjectCollection("yem_cs_kszr_ckxx").get(0).getDynamicObject("yem_warehouse").getPkValue() + "}"));
        changed.getJSONArray("yem_cs_kszr_ckxx").getJSONObject(0).put("yem_warehousename", "远洋自营仓（新）");
        changed.getJSONArray("yem_cs_kszr_ckxx").getJSONObject(0).getJSONArray("yem_cs_kszr_cwxx").clear();
        assertTrue(run("audit", changed).isSuccess());

        DynamicObject customer = only("bd_customer");
        // The same customer record is updated, with one contact holding the new phone and two bank
        // rows; the warehouse count stays at 2, and the created warehouse is renamed.
        assertEquals(customerId, customer.getPkValue());
        assertEquals(1, customer.getDynamicObjectCollection("entry_linkman").size());
        assertEquals("137", customer.getDynamicObjectCollection("entry_linkman").get(0).getString("phone"));
        assertEquals(2, customer.getDynamicObjectCollection("entry_bank").size());
        assertEquals(2, Store.rows("bd_warehouse").size());
        assertEquals("远洋自营仓（新）", Store.rows("bd_warehouse").get(1).getString("name"));
    }

    @Test
    public void auditRefusesANewWarehouseWhoseNameTheOrgAlreadyHas() {
        JSONObject bill = bill();
        bill.put("billstatus", "B");
        bill.getJSONArray("yem_cs_kszr_ckxx").getJSONObject(0).put("yem_warehousename", "北仑保税仓");
        try {
            // Auditing a new warehouse named like existing warehouse 301 in the same org throws a
            // KDBizException instead of reporting in the result.
            run("audit", bill);
            fail("no failure");
        } catch (KDBizException e) {
            assertEquals("创建组织已经有这个名称的仓库 请重新取名后创建", e.getMessage());
        }
    }

    @Test
    public void onlyTypeAWithACustomerClassificationMakesACustomerAndOtherTypesNeedASupplierClassification() {
        JSONObject bill = bill();
        bill.put("billstatus", "B");
        // Type A alone yields a customer and no supplier.
        bill.put("yem_moreclienttype", "A");
        run("audit", bill);
        assertEquals(1, Store.rows("bd_customer").size());
        assertTrue(Store.rows("bd_supplier").isEmpty());

        JSONObject supplierOnly = bill();
        supplierOnly.put("id", 2L);
        supplierOnly.put("billstatus", "B");
        // Type B alone, with only a customer classification on the bill, creates no supplier.
        supplierOnly.put("yem_moreclienttype", "B");
        supplierOnly.getJSONArray("yem_cs_kszr_ckxx").clear();
        run("audit", supplierOnly);
        assertTrue(Store.rows("bd_supplier").isEmpty());
    }

    /**
     * Registers the field and toolbar controls that the tests query or click, and preloads the
     * given bill data.
     */
    private static FormHost form(String data) {
        return new FormHost(ENTITY).bill().plugins("yem.wm.cs.trade.bill.customeraccess.from.CustomerAccessBillPlugin")
                .control("yem_affiliationorg", BasedataEdit.class).control("yem_affiliationdep", BasedataEdit.class)
                .control("yem_bdlocaiton", BasedataEdit.class).control("yem_reasonspeauthorizat", TextEdit.class)
                .control("yem_checkrisk", Toolbar.class).data(data).open();
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void billFormKeepsOneDefaultRowFillsTheWarehouseAndFiltersTheF7Lists() {
        FormHost h = form("{'org': {'_entity': 'bos_org', 'id': 100},"
                + " 'yem_kszr_ssfw': [{'yem_affiliationorg': {'_entity': 'bos_org', 'id': 101}, 'yem_affiliationdep': {'_entity': 'bos_org', 'id': 103}}],"
                + " 'yem_cs_kszr_yhzhxx': [{'yem_isdefault_bank': true}, {'yem_isdefault_bank': false}],"
                + " 'yem_cs_kszr_ckxx': [{'yem_warehousename': '', 'yem_cs_kszr_cwxx': [{'yem_positionname': '临时位'}]}]}");
        // Making row 1 the default clears row 0, so only one bank row stays the default.
        h.setValue("yem_isdefault_bank", true, 1);
        assertEquals(Arrays.asList(false, true), h.data().getDynamicObjectCollection("yem_cs_kszr_yhzhxx").stream()
                .map(r -> r.getBoolean("yem_isdefault_bank")).collect(Collectors.toList()));

        // The service-scope org F7 offers 101 and 102, the children of header org 100; org 100
        // itself and org 103 are left out.
        assertEquals(Arrays.asList(101L, 102L), ids(h.<BasedataEdit>control("yem_affiliationorg").f7Rows(0)));
        h.selectRow("yem_kszr_ssfw", 0);
        // The department F7 for the selected row offers 103, the org under that row's org 101.
        assertEquals(Arrays.asList(103L), ids(h.<BasedataEdit>control("yem_affiliationdep").f7Rows(0)));

        h.selectRow("yem_cs_kszr_ckxx", 0);
        // Choosing warehouse 301 copies its name and detail address into the row, and appends its
        // location 201 after the existing position, at index 1.
        h.setValue("yem_warehouse", Store.get("bd_warehouse", 301L), 0);
        DynamicObject row = h.data().getDynamicObjectCollection("yem_cs_kszr_ckxx").get(0);
        assertEquals("北仑保税仓", row.getString("yem_warehousename"));
        assertEquals("港口路18号", row.getString("yem_address"));
        assertEquals(201L, row.getDynamicObjectCollection("yem_cs_kszr_cwxx").get(1).getDynamicObject("yem_bdlocaiton").getPkValue());
        // The location F7 is limited to the chosen warehouse's locations.
        assertEquals(Arrays.asList(201L), ids(h.<BasedataEdit>control("yem_bdlocaiton").f7Rows(0)));
    }

    @Test
    public void reasonLookupTakesOneRowAndRiskViewNeedsPurposeAndName() {
        FormHost h = form("{'yem_merchantstname': '宁波远洋物流', 'yem_moreclienttype': ''}");
        // Clicking the reason field opens a list of approval records.
        h.click("yem_reasonspeauthorizat");
        assertEquals("yem_cs_approval", ((kd.bos.list.ListShowParameter) h.lastShownForm()).getBillFormId());
        ListSelectedRowCollection two = new ListSelectedRowCollection();
        two.add(new ListSelectedRow(11L));
        two.add(new ListSelectedRow(12L));
        // Two rows returned under action tpyy are refused with an error; one row fills the reason
        // from its description.
        h.closedCallBack("tpyy", two);
        assertEquals(Arrays.asList("error: 只能选择一条数据 禁止多选"), h.messages());
        ListSelectedRowCollection one = new ListSelectedRowCollection();
        one.add(new ListSelectedRow(11L));
        h.closedCallBack("tpyy", one);
        assertEquals("战略客户特批", h.value("yem_reasonspeauthorizat"));

        // A risk check with an empty purpose only shows a message.
        h.itemClick("yem_checkrisk", "yem_checkrisk");
        assertEquals("message: 客商用途不能为空", h.messages().get(1));
        // Blank items in the comma list are dropped, so the dynamic form receives A and C.
        h.setValue("yem_moreclienttype", "A, ,C");
        h.itemClick("yem_checkrisk", "yem_checkrisk");
        assertEquals("yem_cs_customerdynamic", h.lastShownForm().getFormId());
        assertEquals(Arrays.asList("A", "C"), Arrays.asList((String[]) h.lastShownForm().getCustomParam("purpose")));
        // The successful second click adds no further message.
        assertEquals(2, h.messages().size());
    }
}
