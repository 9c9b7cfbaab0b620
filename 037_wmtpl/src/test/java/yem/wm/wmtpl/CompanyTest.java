/*
 * Tests the company-info plugins on the bill header. A new bill fills its company panel from the
 * org and operator, the bank pickers write back through their callbacks, and an app parameter
 * switches the company source to company cards. A last test covers the card's own rule that only
 * one bank may be the default. setUp stores two org patterns, an org, a user, two banks, an
 * account, a customer, company card 71 and bill 902; Settings.clear keeps one test's yem_iscompany
 * flag from reaching another. open() registers containers and text controls and adds child
 * controls to the containers before the host opens, so the plugin finds them when it runs.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 公司信息与双方单据头：默认银行唯一，新单按组织/操作员带出公司信息，公司银行按许可模式选列表（许可被拒：普通账户列表），客户带出默认银行联系人，银行选择窗口回填。 */
public class CompanyTest {
    private static final String BILL = "yem_cnb_expcontract";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Settings.clear();
        // Org 1 below refers to pattern 201.
        put("bos_org_pattern", "{\"id\": 201, \"number\": \"Orgform01\"}");
        put("bos_org_pattern", "{\"id\": 206, \"number\": \"Orgform06\"}");
        put("bos_org", "{\"id\": 1, \"name\": \"宁波外贸公司\", \"orgpattern\": {\"_entity\": \"bos_org_pattern\", \"id\": 201}, \"contactaddress\": \"宁波市北仑区\"}");
        put("bos_user", "{\"id\": 1, \"name\": \"管理员\", \"phone\": \"0574-1\"}");
        put("bd_finorginfo", "{\"id\": 41, \"name\": \"中国银行\"}");
        put("bd_finorginfo", "{\"id\": 42, \"name\": \"工商银行\"}");
        put("am_accountbank", "{\"id\": 43, \"bankaccountnumber\": \"3901\", \"bank\": {\"_entity\": \"bd_finorginfo\", \"id\": 41}}");
        // Customer 101 lists bank 41 first and flags 42 as isdefault_bank; the customer test
        // expects 工商银行 and 6222, so the flag wins over row order.
        put("bd_customer", "{\"id\": 101, \"entry_bank\": [{\"bank\": {\"_entity\": \"bd_finorginfo\", \"id\": 41}, \"bankaccount\": \"6217\"},"
                + " {\"bank\": {\"_entity\": \"bd_finorginfo\", \"id\": 42}, \"bankaccount\": \"6222\", \"isdefault_bank\": true}],"
                + " \"entry_linkman\": [{\"contactperson\": \"王经理\", \"phone\": \"138\"}]}");
        // Card 71 belongs to org 1; only its second bank row is the default, with account 8888,
        // and its one contact 张三 is the default contact.
        put("yem_bd_companyinfo", "{\"id\": 71, \"yem_org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_addresscn\": \"宁波公司地址\","
                + " \"yem_banksentry\": [{\"yem_isdefaultbank\": false}, {\"yem_isdefaultbank\": true, \"yem_companyacct\": \"8888\"}],"
                + " \"yem_linkmanentry\": [{\"yem_contactperson\": \"张三\", \"yem_phonenum\": \"139\", \"yem_isdefaultlinkman\": true}]}");
        // a stored bill: its org, customer and operator fields are basedata
        put(BILL, "{\"id\": 902, \"yem_org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 101},"
                + " \"yem_operator\": {\"_entity\": \"bos_user\", \"id\": 1}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        // Header of a new bill: org 1 and operator user 1.
        return open("{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_operator\": {\"_entity\": \"bos_user\", \"id\": 1}}");
    }

    private static FormHost open(String json) {
        DynamicObject data = Data.fromJson(BILL, JSON.parseObject(json));
        Store.fillRefs(data);
        // Declares the header fields the plugin reads and writes; the first argument is null here,
        // while FieldMapTest passes an entry key.
        FormHost h = new FormHost(BILL).bill().plugins("yem.wm.wmtpl.company.form.CompanyInfoBillPlugin")
                .control("yem_companyinfo", Container.class).control("yem_flex_cus_info", Container.class)
                .fields(null, "yem_orgtype", "yem_org", "yem_companyaddr", "yem_companylinkman", "yem_companytel", "yem_companybank",
                        "yem_companyacct", "yem_customer", "yem_customerbank", "yem_customeracct", "yem_customerlinkman");
        // These five are text edits, so the callbacks write names and numbers such as "中国银行" and
        // "3901", not bank records.
        for (String key : new String[] {"yem_companybank", "yem_companyacct", "yem_customerbank", "yem_customeracct", "yem_customerlinkman"}) {
            h.control(key, TextEdit.class);
        }
        // The containers exist only after control() registered them, so children are added here,
        // after the builder chain and before open; yem_customerbank goes into both.
        Container info = h.getView().getControl("yem_companyinfo");
        info.addItem(new Control("yem_companyacct"));
        info.addItem(new Control("yem_customerbank"));
        Container cus = h.getView().getControl("yem_flex_cus_info");
        cus.addItem(new Control("yem_customerbank"));
        cus.addItem(new Control("yem_customerlinkman"));
        return h.data(data).open();
    }

    @Test
    public void aNewBillFillsTheCompanyPanelAndTheBankButtonOpensThePlainAccountList() {
        // yem_iscompany is unset, so the org type stays bos_org and the address and contact come
        // from the org and the user.
        FormHost h = open();
        assertEquals("bos_org", h.value("yem_orgtype"));
        assertEquals("宁波市北仑区", h.value("yem_companyaddr"));
        assertEquals("管理员", h.value("yem_companylinkman"));
        h.click("yem_companybank");
        // the licence service refuses every mode, so the plain bank account list opens
        assertEquals("am_accountbank", ((ListShowParameter) h.lastShownForm()).getBillFormId());
        // Simulates picking account 43 in the list; the callback keyed by am_accountbank must
        // resolve the account's bank 41 and its account number.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(43L));
        h.closedCallBack("am_accountbank", rows);
        assertEquals("中国银行", h.value("yem_companybank"));
        assertEquals("3901", h.value("yem_companyacct"));
    }

    @Test
    public void aCustomerFillsItsDefaultBankAndContactAndClearingItClearsThem() {
        FormHost h = open();
        h.setValue("yem_customer", Store.get("bd_customer", 101L));
        assertEquals("工商银行", h.value("yem_customerbank"));
        assertEquals("6222", h.value("yem_customeracct"));
        assertEquals("王经理", h.value("yem_customerlinkman"));
        // Clearing the customer must empty the bank and contact, while the account keeps 6222.
        h.setValue("yem_customer", null);
        assertNull(h.value("yem_customerbank"));
        assertNull(h.value("yem_customerlinkman"));
        assertEquals("6222", h.value("yem_customeracct"));
    }

    @Test
    public void theCustomerBankPickerReturnsTheChosenBank() {
        FormHost h = open();
        h.setValue("yem_customer", Store.get("bd_customer", 101L));
        h.click("yem_customerbank");
        // Opens the first form the click showed, using the picker plugin with an entry grid.
        FormHost p = h.openShown(0, "yem.wm.wmtpl.company.dynamic.CusBankFormPlugin").control("yem_entryentity", EntryGrid.class).open();
        DynamicObjectCollection banks = p.data().getDynamicObjectCollection("yem_entryentity");
        // One row for each of the customer's two bank rows.
        assertEquals(2, banks.size());
        // The client callback on the entry must put customer 101 on each row; row 1 is checked.
        p.clientCallBack("yem_entryentity");
        assertEquals(101L, banks.get(1).getDynamicObject("yem_customer").getLong("id"));
        // Selects row 0, bank 41, so OK must return 中国银行 to the parent bill.
        p.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0}, 0);
        p.click("btnok");
        assertEquals("中国银行", h.value("yem_customerbank"));
    }

    @Test
    public void inCompanyCardModeTheCardGivesTheDefaultsAndItsPickerOpens() {
        // With yem_iscompany on, the header opens empty and the org type is the company card.
        Settings.appParam("yem_com", "yem_iscompany", true);
        FormHost h = open("{}");
        assertEquals("yem_bd_companyinfo", h.value("yem_orgtype"));
        // Choosing card 71 copies its org 1 into the bill org and fills the address, default
        // account 8888 and default contact 张三.
        h.setValue("yem_org", Store.get("yem_bd_companyinfo", 71L));
        assertEquals(1L, ((DynamicObject) h.value("org")).getLong("id"));
        assertEquals("宁波公司地址", h.value("yem_companyaddr"));
        assertEquals("8888", h.value("yem_companyacct"));
        assertEquals("张三", h.value("yem_companylinkman"));
        h.click("yem_companybank");
        // In card mode the bank button opens the company bank info form instead of the account
        // list.
        assertEquals("yem_bd_companybankinfor", h.lastShownForm().getFormId());
    }

    @Test
    public void tickingADefaultBankUnticksTheOthers() {
        // Opens card 71 itself with the company bill plugin; yem_org must be a basedata edit for
        // the F7 check below.
        FormHost h = new FormHost("yem_bd_companyinfo").bill().plugins("yem.wm.wmtpl.company.form.CompanyBillPlugin")
                .control("yem_org", BasedataEdit.class).data(Store.get("yem_bd_companyinfo", 71L)).open();
        // Ticking row 0 must untick row 1, the former default, so at most one row stays default.
        h.setValue("yem_isdefaultbank", true, 0);
        DynamicObjectCollection banks = h.data().getDynamicObjectCollection("yem_banksentry");
        assertTrue(banks.get(0).getBoolean("yem_isdefaultbank"));
        assertFalse(banks.get(1).getBoolean("yem_isdefaultbank"));
        // The org picker must offer exactly one row; org 1 is the only org stored.
        assertEquals(1, h.<BasedataEdit>control("yem_org").f7Rows(-1).size());
    }
}
