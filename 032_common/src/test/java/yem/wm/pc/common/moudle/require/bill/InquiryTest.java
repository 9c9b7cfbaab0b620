/*
 * Tests inquiry bill types. setUp declares the two bill-type fields in the entity metadata, stores
 * three bill types and two inquiries with different pairs of types. One test opens
 * PcInquiryListPlugin with different custom parameters and checks which inquiries are listed. The
 * other opens a new bill under a list form and checks whether PcInquiryBillPlugin copies the
 * list's bill type; this depends on the app id set on the list's show parameter.
 */
package yem.wm.pc.common.moudle.require.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BillTypeProp;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Store;
import yem.wm.pc.common.moudle.require.list.PcInquiryListPlugin;

/** 询价单据类型：列表按菜单传入的单据类型过滤，新单取列表的单据类型。 */
public class InquiryTest {
    private static final String INQ = "yem_pc_inquiry";

    @Before
    public void setUp() {
        // Store.clear runs first, so each test builds all of its rows here.
        Store.clear();
        // 询价单的单据类型字段（元数据）
        BillEntityType type = new BillEntityType(INQ);
        // Declares both fields as bill-type properties based on bos_billtype and registers the
        // type in the metadata cache.
        for (String f : new String[]{"yem_billtype", "yem_billtype_s"}) {
            BillTypeProp p = new BillTypeProp();
            p.setName(f);
            p.setBaseEntityId("bos_billtype");
            type.addProperty(p);
        }
        EntityMetadataCache.register(type);
        // Bill types 71, 72 and 73 are numbered yem_pc_inquiry_xj, yem_pc_inquiry_bj and
        // yem_pc_inquiry.
        put("bos_billtype", "{\"id\": 71, \"number\": \"yem_pc_inquiry_xj\"}");
        put("bos_billtype", "{\"id\": 72, \"number\": \"yem_pc_inquiry_bj\"}");
        put("bos_billtype", "{\"id\": 73, \"number\": \"yem_pc_inquiry\"}");
        // Inquiry 7101 has type 71 in yem_billtype and type 72 in yem_billtype_s.
        put(INQ, "{\"id\": 7101, \"yem_billtype\": " + ref("bos_billtype", 71) + ", \"yem_billtype_s\": " + ref("bos_billtype", 72) + "}");
        // Inquiry 7102 has type 73 in yem_billtype and type 71 in yem_billtype_s.
        put(INQ, "{\"id\": 7102, \"yem_billtype\": " + ref("bos_billtype", 73) + ", \"yem_billtype_s\": " + ref("bos_billtype", 71) + "}");
    }

    private static List<Object> ids(ListHost h) {
        return h.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void theListFiltersOnTheBillTypeItsMenuPasses() {
        ListHost own = new ListHost(INQ).plugins(PcInquiryListPlugin.class.getName()).customParam("yem_billtype_s", INQ).open();
        // Only 7102 is listed; it is the row whose yem_billtype is type 73, numbered
        // yem_pc_inquiry.
        assertEquals(List.of(7102L), ids(own));
        ListHost either = new ListHost(INQ).plugins(PcInquiryListPlugin.class.getName()).customParam("yem_billtype", INQ)
                .customParam("billtype", "yem_billtype_s").customParam("billtypes", "yem_pc_inquiry_bj").open();
        // billtype names the field yem_billtype_s and billtypes gives yem_pc_inquiry_bj, so only
        // 7101 matches: its yem_billtype_s is type 72.
        assertEquals(List.of(7101L), ids(either));
    }

    @Test
    public void aNewInquiryFromAnAppListTakesTheListsBillTypeInEveryBillTypeField() {
        FormHost list = new FormHost(INQ).customParam("yem_billtype", "yem_pc_inquiry_xj").customParam("yem_billtype_s", "yem_pc_inquiry_bj");
        // The list's show parameter gets app id yem_pc before the bill opens under it.
        list.open().getView().getFormShowParameter().setAppId("yem_pc");
        FormHost bill = new FormHost(INQ).bill().plugins(PcInquiryBillPlugin.class.getName()).parent(list).status(OperationStatus.ADDNEW).open();
        // Both fields get 71, the xj type passed as yem_billtype. yem_billtype_s also gets 71,
        // although the list passed bj for it.
        assertEquals(71L, ((DynamicObject) bill.value("yem_billtype")).getLong("id"));
        assertEquals(71L, ((DynamicObject) bill.value("yem_billtype_s")).getLong("id"));

        // With no app id on the parent, the same new bill leaves the field empty.
        list.getView().getFormShowParameter().setAppId(null);
        FormHost outside = new FormHost(INQ).bill().plugins(PcInquiryBillPlugin.class.getName()).parent(list).status(OperationStatus.ADDNEW).open();
        assertNull(outside.value("yem_billtype"));
    }
}
