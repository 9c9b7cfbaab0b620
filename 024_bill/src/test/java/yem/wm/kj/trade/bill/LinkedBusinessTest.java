/*
 * Covers the yem_kj_linkedbusiness bill end to end. Contract forms start a linked business
 * prefilled from the contract, and the bill's plugin derives each row's direction from
 * internal-company flags and fills labels along a trade path. Node buttons open the linked bills
 * in panels, and the save, audit and unaudit operations write back to contracts and internal
 * pricing. setUp stores a fixed set of orgs, bill types, customers, suppliers, settlement types,
 * contracts and contract-info rows, plus an audited HT linked business 2001.
 */
package yem.wm.kj.trade.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 联动业务：合同发起、带出与关联路径、节点按钮、保存回写合同、审核/反审核回写内部定价。 */
public class LinkedBusinessTest {
    private static final String PKG = "yem.wm.kj.trade.bill.ldyw.";
    private static final String CB = PKG + "form.CBContractBillPlugin";
    private static final String LB = PKG + "form.LinkedBusinessBillPlugin";
    private static final String LDYW = "yem_kj_linkedbusiness";

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Builds a base-data reference fragment for JSON; for example, ref("bos_org", 201) gives
     * {"_entity": "bos_org", "id": 201}.
     */
    private static String ref(String entity, long id) {
        return "{\"_entity\": \"" + entity + "\", \"id\": " + id + "}";
    }

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // Orgs 202 and 203 are the internal companies behind customer 401 and supplier 502; 204 is
        // used only as a profit centre.
        put("bos_org", "{\"id\": 201, \"name\": \"杭州跨境贸易有限公司\"}");
        put("bos_org", "{\"id\": 202, \"name\": \"香港子公司\"}");
        put("bos_org", "{\"id\": 203, \"name\": \"新加坡子公司\"}");
        put("bos_org", "{\"id\": 204, \"name\": \"跨境利润中心\"}");
        // The HT number marks contract linked businesses and the DD number marks order ones; the
        // F7 filter and the order copy rely on these numbers.
        put("bos_billtype", "{\"id\": 301, \"number\": \"yem_kj_linkedbusiness_HT\"}");
        put("bos_billtype", "{\"id\": 302, \"number\": \"yem_kj_linkedbusiness_DD\"}");
        // Customer 401 and supplier 502 are internal (chkisinternalcompany true), while 402 and
        // 501 are external; each row's direction code is derived from these flags.
        put("bd_customer", "{\"id\": 401, \"name\": \"香港远洋有限公司\", \"simplename\": \"香港远洋\", \"chkisinternalcompany\": true,"
                + " \"internal_company\": " + ref("bos_org", 202) + "}");
        put("bd_customer", "{\"id\": 402, \"name\": \"德国汉堡客户\", \"chkisinternalcompany\": false}");
        put("bd_supplier", "{\"id\": 501, \"name\": \"宁波制造厂\", \"chkisinternalcompany\": false}");
        put("bd_supplier", "{\"id\": 502, \"name\": \"新加坡子公司(供)\", \"chkisinternalcompany\": true,"
                + " \"internal_company\": " + ref("bos_org", 203) + "}");
        put("bd_currency", "{\"id\": 601, \"number\": \"USD\"}");
        put("yem_bd_priceclause", "{\"id\": 701, \"number\": \"FOB\"}");
        put("bd_settlementtype", "{\"id\": 801, \"number\": \"TT\"}");
        put("bd_settlementtype", "{\"id\": 802, \"number\": \"LC\"}");
        // Sale agreement 1001 has two payment plan rows, TT then LC, which become the row's
        // settlement types in that order.
        put("yem_cnb_saleagreement", "{\"id\": 1001, \"billno\": \"XSHT-001\", \"org\": " + ref("bos_org", 201)
                + ", \"yem_customer\": " + ref("bd_customer", 401) + ", \"yem_priceitemid\": " + ref("yem_bd_priceclause", 701)
                + ", \"yem_fromcurr\": " + ref("bd_currency", 601) + ", \"yem_cng_paycollplan\": [{\"yem_rapstyleid\": "
                + ref("bd_settlementtype", 801) + "}, {\"yem_rapstyleid\": " + ref("bd_settlementtype", 802) + "}]}");
        // The material quantities 3.0 and 4.5 add up to the 7.5 that audit writes to internal
        // pricing.
        put("yem_cnb_salorder", "{\"id\": 1002, \"billno\": \"XSDD-002\", \"org\": " + ref("bos_org", 201)
                + ", \"yem_customer\": " + ref("bd_customer", 402) + ", \"yem_fromcurr\": " + ref("bd_currency", 601)
                + ", \"yem_cng_paycollplan\": [{\"yem_rapstyleid\": " + ref("bd_settlementtype", 801) + "}],"
                + " \"yem_materialentry\": [{\"yem_qty\": 3.0}, {\"yem_qty\": 4.5}]}");
        put("yem_cnb_puragreement", "{\"id\": 1004, \"billno\": \"CGHT-004\"}");
        // Linked-bill fields in rows refer to these contract-info rows, and each row points at the
        // bill named by yem_billkey with id yem_billid.
        put("yem_bd_contractinfor", "{\"id\": 3001, \"yem_billid\": 1001, \"yem_billkey\": \"yem_cnb_saleagreement\"}");
        put("yem_bd_contractinfor", "{\"id\": 3002, \"yem_billid\": 1002, \"yem_billkey\": \"yem_cnb_salorder\"}");
        put("yem_bd_contractinfor", "{\"id\": 3004, \"yem_billid\": 1004, \"yem_billkey\": \"yem_cnb_puragreement\"}");
        // 已审核的关联业务合同
        put(LDYW, "{\"id\": 2001, \"billno\": \"LDYW-HT-001\", \"billstatus\": \"C\", \"yem_billtype\": " + ref("bos_billtype", 301)
                + ", \"yem_particulars\": \"旧描述\", \"yem_kj_ldyw_mylt\": ["
                + "{\"yem_cxfx\": \"1\", \"yem_supplier\": " + ref("bd_supplier", 502) + ", \"yem_customer\": " + ref("bd_customer", 401)
                + ", \"yem_settlementtype\": [{\"fbasedataid\": " + ref("bd_settlementtype", 802) + "}]},"
                + "{\"yem_cxfx\": \"3\", \"yem_customer\": " + ref("bd_customer", 402) + ", \"yem_traderorg\": " + ref("bos_org", 202) + "}]}");
    }

    /** 关联路径的标签控件（表单上为 Label）。 */
    private static FormHost labels(FormHost h) {
        // Seven nodes, each with two path labels and two node labels, give 28 Label controls; they
        // are registered before open() so that texts set while loading can be read back.
        for (int i = 1; i <= 7; i++) {
            for (String k : new String[] {"yem_flex_ljx" + i + "_1", "yem_flex_ljx" + i + "_2", "yem_label_jd" + i + "_1", "yem_label_jd" + i + "_2"}) {
                h.control(k, Label.class);
            }
        }
        return h;
    }

    /**
     * Opens a stored contract-type bill with the contract plugin, which handles the initiate
     * operations.
     */
    private static FormHost contract(String entity, long id) {
        return new FormHost(entity).bill().plugins(CB).data(Store.get(entity, id)).open();
    }

    private static String label(FormHost h, String key) {
        return h.<Label>control(key).getText();
    }

    private static long id(Object basedata) {
        return ((DynamicObject) basedata).getLong("id");
    }

    /**
     * Joins the settlement numbers of a multi-select collection in order, for example "TT LC", so
     * both content and order are checked.
     */
    private static String numbers(Object settlements) {
        List<String> out = new ArrayList<>();
        for (DynamicObject s : (DynamicObjectCollection) settlements) {
            out.add(s.getDynamicObject("fbasedataid").getString("number"));
        }
        return String.join(" ", out);
    }

    @Test
    public void contractStartsALinkedBusinessPrefilledFromItWithItsPath() {
        FormHost c = contract("yem_cnb_saleagreement", 1001);
        c.invokeOperation("initiateldyw");
        BillShowParameter p = (BillShowParameter) c.lastShownForm();
        assertEquals(LDYW, p.getFormId());
        // Contract 1001 has no linked business yet, so a new bill opens, told the source bill's
        // entity and id through parameters.
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        assertEquals("yem_cnb_saleagreement", p.getCustomParam("bill_type"));
        assertEquals(1001L, (long) p.getCustomParam("bill_id"));

        // The child opens with the linked-business plugin and prefills itself from the contract
        // named by bill_type and bill_id.
        FormHost h = labels(c.openShown(0, LB)).open();
        assertEquals(201L, id(h.value("org")));
        assertEquals(401L, id(h.value("yem_customer", 0)));
        // The trading org comes from the contract's org, 201.
        assertEquals(201L, id(h.value("yem_traderorg", 0)));
        // Both payment plan rows contribute settlement types, TT then LC.
        assertEquals("TT LC", numbers(h.value("yem_settlementtype", 0)));
        // With no supplier set yet, the particulars hold only the org name.
        assertEquals("杭州跨境贸易有限公司", String.valueOf(h.value("yem_particulars")));
        // 供应商为空：按集团内部规则算成"集团外部采购"
        assertEquals("2", h.value("yem_cxfx", 0));
        // Node 2's path shows the price clause, then the settlements followed by the currency: "TT
        // LC (USD)". Node 2's label uses the customer's short name.
        assertEquals("FOB", label(h, "yem_flex_ljx2_1"));
        assertEquals("TT LC (USD)", label(h, "yem_flex_ljx2_2"));
        assertEquals("香港远洋", label(h, "yem_label_jd2_1"));

        h.setValue("yem_supplier", Store.get("bd_supplier", 502L), 0);
        // Supplier 502 and customer 401 are both internal, which gives direction 1.
        assertEquals("1", h.value("yem_cxfx", 0));
        // The particulars become the chain supplier --> customer, each given by full name.
        assertEquals("新加坡子公司(供) --> 香港远洋有限公司", String.valueOf(h.value("yem_particulars")));
        assertEquals("新加坡子公司(供)", label(h, "yem_label_jd1_1"));
        // Node 2's second part is visible once the supplier is set.
        assertEquals(Boolean.TRUE, h.visible("yem_flex_jd2_2"));
    }

    @Test
    public void internalCompanyFlagsSetDirectionOrgsAndProfitCentresOfHtBillsOnly() {
        // Opened blank, with the HT type and profit centre 204 set before the row is added.
        FormHost h = labels(new FormHost(LDYW).bill().plugins(LB)).open();
        h.setValue("yem_billtype", Store.get("bos_billtype", 301L));
        h.setValue("yem_profitcenter", Store.get("bos_org", 204L));
        h.addRow("yem_kj_ldyw_mylt");
        h.setValue("yem_supplier", Store.get("bd_supplier", 502L), 0);
        h.setValue("yem_customer", Store.get("bd_customer", 402L), 0);
        // An internal supplier with an external customer gives direction 3. The linkage org is the
        // supplier's internal company, 203, and the purchase profit centre takes the header's 204,
        // leaving the sale one empty.
        assertEquals("3", h.value("yem_cxfx", 0));
        assertEquals(203L, id(h.value("yem_linkageorg", 0)));
        assertEquals(204L, id(h.value("yem_profitcenter_pur", 0)));
        assertNull(h.value("yem_profitcenter_sale", 0));

        h.setValue("yem_supplier", Store.get("bd_supplier", 501L), 0);
        h.setValue("yem_customer", Store.get("bd_customer", 401L), 0);
        // An external supplier with an internal customer gives direction 2, and the trading org
        // becomes the customer's internal company, 202. Taken together: both internal gives 1; an
        // internal customer with an empty or external supplier gives 2; an internal supplier with
        // an external customer gives 3.
        assertEquals("2", h.value("yem_cxfx", 0));
        assertEquals(202L, id(h.value("yem_traderorg", 0)));

        // With the row now at direction 2, the new header profit centre 203 lands in the sale
        // profit centre.
        h.setValue("yem_profitcenter", Store.get("bos_org", 203L));
        assertEquals(203L, id(h.value("yem_profitcenter_sale", 0)));
        // After the switch to DD, the new header profit centre 201 is not pushed down, so the sale
        // profit centre stays 203.
        h.setValue("yem_billtype", Store.get("bos_billtype", 302L));
        h.setValue("yem_profitcenter", Store.get("bos_org", 201L));
        assertEquals(203L, id(h.value("yem_profitcenter_sale", 0)));
    }

    @Test
    public void nodeButtonsViewLinkedBillsOrCreateNewOnesInTheirPanels() {
        // Row 0 is direction 1 with sale bill contract-info 3001; row 1 is direction 3 and has no
        // bills.
        FormHost h = labels(new FormHost(LDYW).bill().plugins(LB)).data("{\"yem_billtype\": {\"_entity\": \"bos_billtype\", \"id\": 301,"
                + " \"number\": \"yem_kj_linkedbusiness_HT\"}, \"yem_kj_ldyw_mylt\": ["
                + "{\"yem_cxfx\": \"1\", \"yem_salebilltype\": \"yem_bd_contractinfor\", \"yem_salebill\": " + ref("yem_bd_contractinfor", 3001) + "},"
                + "{\"yem_cxfx\": \"3\"}]}").open();
        // Node 1's button shows sale agreement 1001 for viewing in the sale panel, also shows a
        // purchase agreement form, and hides the content panel.
        h.click("yem_flex_jd1_11");
        BillShowParameter sale = (BillShowParameter) h.shownForms().get(0);
        assertEquals("yem_cnb_saleagreement", sale.getFormId());
        assertEquals(OperationStatus.VIEW, sale.getStatus());
        assertEquals(1001L, sale.getPkId());
        assertEquals("yem_flexpanelap_sale", sale.getOpenStyle().getTargetKey());
        assertEquals("yem_cnb_puragreement", h.shownForms().get(1).getFormId());
        assertEquals(Boolean.FALSE, h.visible("contentpanel"));

        // 节点5超出行数：取最后一行（只有销售方向）
        h.click("yem_flex_jd5_22");
        // The last row has no sale bill, so a new sale agreement opens. Only one form is added,
        // three in all, and the purchase tab is hidden.
        assertEquals("yem_cnb_saleagreement", h.lastShownForm().getFormId());
        assertEquals(OperationStatus.ADDNEW, h.lastShownForm().getStatus());
        assertEquals(3, h.shownForms().size());
        assertEquals(Boolean.FALSE, h.visible("yem_tabpageap_pur"));

        // Clicking the path panel hides panel 7 and brings the content panel back.
        h.click("yem_flexpanelap_ldlj");
        assertEquals(Boolean.FALSE, h.visible("yem_flexpanelap7"));
        assertEquals(Boolean.TRUE, h.visible("contentpanel"));
    }

    @Test
    public void pickingAnAuditedLinkedBusinessStartsAnOrderCopiedFromIt() {
        FormHost c = contract("yem_cnb_salorder", 1002);
        // Starting an order from a sale order first asks, through a single-select F7 list, for an
        // audited HT linked business.
        c.invokeOperation("initiateldywdd");
        ListShowParameter f7 = (ListShowParameter) c.lastShownForm();
        assertEquals("bos_listf7", f7.getFormId());
        assertEquals(LDYW, f7.getBillFormId());
        assertTrue(f7.isLookUp());
        assertFalse(f7.isMultiSelect());
        assertEquals("[billstatus = 'C', yem_billtype.number = 'yem_kj_linkedbusiness_HT']",
                f7.getListFilterParameter().getQFilters().toString());

        // An empty selection opens nothing more; the F7 stays the only shown form.
        c.closedCallBack("initiateldywdd", new ListSelectedRowCollection());
        assertEquals(1, c.shownForms().size());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(2001L));
        // Picking 2001 opens a new linked business and passes 2001 as ywldid.
        c.closedCallBack("initiateldywdd", picked);
        assertEquals(2001L, (long) c.lastShownForm().getCustomParam("ywldid"));

        FormHost h = labels(c.openShown(1, LB)).open();
        // The copy takes the DD type and records 2001 as its source contract.
        assertEquals("yem_kj_linkedbusiness_DD", ((DynamicObject) h.value("yem_billtype")).getString("number"));
        assertEquals(2001L, id(h.value("yem_ldyw_ysht")));
        assertEquals(2, h.data().getDynamicObjectCollection("yem_kj_ldyw_mylt").size());
        // 第1行被订单覆盖（客户、结算方式追加），第2行保持复制的值
        assertEquals(402L, id(h.value("yem_customer", 0)));
        assertEquals(502L, id(h.value("yem_supplier", 0)));
        // The copied LC comes first and the order's TT is appended after it.
        assertEquals("LC TT", numbers(h.value("yem_settlementtype", 0)));
        assertEquals(202L, id(h.value("yem_traderorg", 1)));
        // The particulars chain row 0's supplier 502 and then each row's customer: 402 from row 0
        // and 402 from row 1.
        assertEquals("新加坡子公司(供) --> 德国汉堡客户 --> 德国汉堡客户", String.valueOf(h.value("yem_particulars")));
    }

    @Test
    public void linkedContractOpensForViewWhileInternalPricingAlwaysStartsNew() {
        // Setting yem_linked on contract 1001 gives it an existing linked business.
        DynamicObject linked = Store.get("yem_cnb_saleagreement", 1001L);
        linked.set("yem_linked", Store.get(LDYW, 2001L));
        Store.put(linked);
        FormHost c = contract("yem_cnb_saleagreement", 1001);
        c.invokeOperation("initiateldyw");
        // So initiateldyw opens 2001 for viewing instead of a new bill.
        assertEquals(OperationStatus.VIEW, c.lastShownForm().getStatus());
        assertEquals(2001L, ((BillShowParameter) c.lastShownForm()).getPkId());

        put("xgl_internalpricing", "{\"id\": 4001, \"billno\": \"NBDJ-001\", \"yem_linked\": " + ref(LDYW, 2001) + "}");
        FormHost pricing = contract("xgl_internalpricing", 4001);
        // Pricing 4001 also has yem_linked set, yet initiateldyw still opens a new bill for it.
        pricing.invokeOperation("initiateldyw");
        assertEquals(OperationStatus.ADDNEW, pricing.lastShownForm().getStatus());
        FormHost h = labels(pricing.openShown(0, LB)).open();
        // The new bill refers back to pricing 4001 and starts with no rows.
        assertEquals(4001L, id(h.value("xgl_internalpricing")));
        assertEquals(0, h.data().getDynamicObjectCollection("yem_kj_ldyw_mylt").size());
    }

    @Test
    public void saveMarksTheSaleAndPurchaseBillsOfEveryRowAsLinked() {
        // Only the save operation plugin is registered, so execute runs just that plugin.
        Operations.register(LDYW, "save", PKG + "op.LinkedBusinessSaveOpPlugin");
        // Row 0 links sale info 3001 and purchase info 3004; row 1 links neither, and the save
        // must still succeed.
        DynamicObject bill = Data.fromJson(LDYW, JSON.parseObject("{\"billno\": \"LDYW-9\", \"yem_kj_ldyw_mylt\": [{\"yem_salebill\": "
                + ref("yem_bd_contractinfor", 3001) + ", \"yem_purbill\": " + ref("yem_bd_contractinfor", 3004) + "}, {\"yem_cxfx\": \"3\"}]}"));
        assertTrue(Operations.execute("save", LDYW, new DynamicObject[] {bill}, null).isSuccess());
        // Each info row resolves to its bill, so 1001 and 1004 get yem_islinkage true and point
        // back at the saved bill.
        for (String[] target : new String[][] {{"yem_cnb_saleagreement", "1001"}, {"yem_cnb_puragreement", "1004"}}) {
            DynamicObject saved = Store.get(target[0], Long.valueOf(target[1]));
            assertTrue(saved.getBoolean("yem_islinkage"));
            assertEquals(bill.getPkValue(), saved.getDynamicObject("yem_linked").getPkValue());
        }
        // Sale order 1002 is reached only through info 3002, which no row uses, so it stays
        // unmarked.
        assertFalse(Store.get("yem_cnb_salorder", 1002L).getBoolean("yem_islinkage"));
    }

    @Test
    public void auditAddsATransactionRowToThePricingAndUnauditRemovesTheLastOneOfThisBill() {
        Operations.register(LDYW, "audit", PKG + "op.LinkedBusinessAuditOpPlugin");
        Operations.register(LDYW, "unaudit", PKG + "op.LinkedBusinessUnAuditOpPlugin");
        // Pricing 4001 already has two rows, and the second carries ldywddid 7001 with an old-row
        // mark; this lets the test show that unaudit removes only the newest row of this bill.
        put("xgl_internalpricing", "{\"id\": 4001, \"billno\": \"NBDJ-001\", \"xgl_transactionentry\": ["
                + "{\"xgl_ldywddid\": 999}, {\"xgl_ldywddid\": 7001, \"xgl_ldywdd\": \"旧行\"}]}");
        // Order 7001 names source contract 2001 and has one row whose sale bill resolves through
        // info 3002 to sale order 1002.
        put(LDYW, "{\"id\": 7001, \"billno\": \"LDYW-DJ-7\", \"billstatus\": \"B\", \"createtime\": \"2025-03-01\","
                + " \"yem_particulars\": \"宁波制造厂 --> 德国汉堡客户\", \"xgl_internalpricing\": " + ref("xgl_internalpricing", 4001)
                + ", \"yem_ldyw_ysht\": " + ref(LDYW, 2001) + ", \"yem_kj_ldyw_mylt\": [{\"yem_salebilltype\": \"yem_bd_contractinfor\","
                + " \"yem_salebill\": " + ref("yem_bd_contractinfor", 3002) + "}]}");

        assertTrue(Operations.execute("audit", LDYW, new Object[] {7001L}, null).isSuccess());
        DynamicObjectCollection rows = Store.get("xgl_internalpricing", 4001L).getDynamicObjectCollection("xgl_transactionentry");
        // Audit appends a third row to the pricing named by xgl_internalpricing.
        assertEquals(3, rows.size());
        DynamicObject added = rows.get(2);
        assertEquals("XSDD-002", added.getString("xgl_salesorder"));
        // The quantity is the sum of the order's material rows: 3.0 + 4.5 = 7.5.
        assertEquals(0, new java.math.BigDecimal("7.5").compareTo(added.getBigDecimal("xgl_qty1")));
        // The trade route copies the particulars; the HT bill number and id come from
        // yem_ldyw_ysht 2001.
        assertEquals("宁波制造厂 --> 德国汉堡客户", added.getString("xgl_traderoute"));
        assertEquals("LDYW-DJ-7", added.getString("xgl_ldywdd"));
        assertEquals("LDYW-HT-001", added.getString("xgl_ldywht"));
        assertEquals(2001L, added.getLong("xgl_ldywhtid"));
        assertEquals(7001L, added.getLong("xgl_ldywddid"));
        assertTrue(added.getDate("xgl_date") != null);

        assertTrue(Operations.execute("unaudit", LDYW, new Object[] {7001L}, null).isSuccess());
        rows = Store.get("xgl_internalpricing", 4001L).getDynamicObjectCollection("xgl_transactionentry");
        // Unaudit drops only the appended row; the older row with the same ldywddid 7001 stays at
        // index 1.
        assertEquals(2, rows.size());
        assertEquals("旧行", rows.get(1).getString("xgl_ldywdd"));
    }
}
