/*
 * Drives a sale contract bill through ComponentBillPlugin. The plug-in reads the enabled component
 * config for the bill, shows each configured component bill in its target container, and passes
 * the parent's save, submit and delete on to those component bills. setUp seeds the config, the
 * parent bill 7100 and an existing bank component bill. open() then opens every shown component
 * form with CompTplBillPlugIn, and the tests check the shown forms, container visibility and the
 * component records in the Store.
 */
package yem.wm.base.com.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 组件单据：按组件配置在容器中显示组件，父单保存/提交时对组件执行同一操作（提交前先 validate_legal），删除父单时删除组件。 */
public class ComponentTest {
    /**
     * Parent bill entity, which config 600 points at through yem_bizobject.
     */
    private static final String BILL = "yem_fwb_salecontract";
    private static final String PKG = "yem.wm.base.com.component.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bos_org", "{'id': 1, 'number': '100'}");
        put("bos_entityobject", "{'id': 'yem_fwb_salecontract', 'number': 'yem_fwb_salecontract'}");
        // Component 501 is enabled and 502 is not; both config rows below set yem_isshowcomp to
        // true.
        put("yem_com_component", "{'id': 501, 'number': 'yem_com_comp_bank', 'enable': true}");
        put("yem_com_component", "{'id': 502, 'number': 'yem_com_comp_mark', 'enable': false}");
        put("yem_com_billcompconfig", "{'id': 600, 'enable': '1', 'yem_bizobject': {'_entity': 'bos_entityobject', 'id': 'yem_fwb_salecontract'},"
                + "'yem_com_djzj_zjxx': [{'yem_component': {'_entity': 'yem_com_component', 'id': 501}, 'yem_targetcontainer': 'yem_flex_bank', 'yem_isshowcomp': true},"
                + "{'yem_component': {'_entity': 'yem_com_component', 'id': 502}, 'yem_targetcontainer': 'yem_flex_mark', 'yem_isshowcomp': true}]}");
        put(BILL, "{'id': 7100, 'billno': 'HT-100', 'billstatus': 'A', 'org': {'_entity': 'bos_org', 'id': 1}}");
        // The existing bank component is linked to the parent by yem_parentid "7100", stored as a
        // string; the mark component has no record yet.
        put("yem_com_comp_bank", "{'id': 7201, 'billstatus': 'A', 'yem_parentid': '7100', 'yem_bankname': '中国银行'}");
        Operations.register(BILL, "save");
        Operations.register(BILL, "submit");
        // Among these registrations, only the parent's delete carries a plug-in, and the mark bill
        // has no submit registered.
        Operations.register(BILL, "delete", PKG + "op.CompBillDelOpPlugin");
        Operations.register("yem_com_comp_bank", "save");
        Operations.register("yem_com_comp_bank", "submit");
        Operations.register("yem_com_comp_bank", "validate_legal");
        Operations.register("yem_com_comp_mark", "save");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        FormHost h = new FormHost(BILL).bill().plugins(PKG + "form.ComponentBillPlugin").data(Store.get(BILL, 7100L)).open();
        // The size is read on each pass, so any form added to shownForms while opening a component
        // is opened too.
        for (int i = 0; i < h.shownForms().size(); i++) {
            h.openShown(i, PKG + "form.CompTplBillPlugIn").open();
        }
        return h;
    }

    private static BillShowParameter shown(FormHost h, String formId) {
        for (FormShowParameter p : h.shownForms()) {
            if (p.getFormId().equals(formId)) {
                return (BillShowParameter) p;
            }
        }
        // Returns null when no shown form has that id.
        return null;
    }

    @Test
    public void componentsAreShownAndFollowTheParentsOperations() {
        FormHost h = open();
        // The bank form opens on the stored record 7201, the record whose yem_parentid is 7100.
        assertEquals(7201L, shown(h, "yem_com_comp_bank").getPkId());
        assertEquals(Boolean.TRUE, h.visible("yem_flex_bank"));
        // The mark container is hidden; its config row differs from the bank's only in referencing
        // the disabled component.
        assertEquals(Boolean.FALSE, h.visible("yem_flex_mark"));
        assertEquals(600L, ((DynamicObject) h.value("yem_billcompconfig")).getPkValue());

        // Saving the parent creates the mark component record with the parent id, the parent
        // entity key and the parent's org 1 as main org.
        assertTrue(h.invokeOperation("save").isSuccess());
        DynamicObject mark = Store.rows("yem_com_comp_mark").get(0);
        assertEquals("7100", mark.getString("yem_parentid"));
        assertEquals(BILL, mark.getString("yem_pentitykey"));
        assertEquals(1L, mark.get("yem_mainorg"));
        assertTrue(h.invokeOperation("submit").isSuccess());
        // After the parent's submit, the bank component's status moves from A to B.
        assertEquals("B", Store.get("yem_com_comp_bank", 7201L).getString("billstatus"));

        // The stored parent is replaced with one that references config 600 before the delete;
        // afterwards no records of either component remain.
        put(BILL, "{'id': 7100, 'billno': 'HT-100', 'billstatus': 'A', 'yem_billcompconfig': {'_entity': 'yem_com_billcompconfig', 'id': 600}}");
        assertTrue(Operations.execute("delete", BILL, new Object[] {7100L}, OperateOption.create()).isSuccess());
        assertTrue(Store.rows("yem_com_comp_bank").isEmpty());
        assertTrue(Store.rows("yem_com_comp_mark").isEmpty());
    }

    @Test
    public void aConfigRowWithoutAComponentIsSkipped() {
        put("yem_com_billcompconfig", "{'id': 600, 'enable': '1', 'yem_bizobject': {'_entity': 'bos_entityobject', 'id': 'yem_fwb_salecontract'},"
                + "'yem_com_djzj_zjxx': [{'yem_component': {'_entity': 'yem_com_component', 'id': 501}, 'yem_targetcontainer': 'yem_flex_bank', 'yem_isshowcomp': true},"
                + "{'yem_targetcontainer': 'yem_flex_mark', 'yem_isshowcomp': true}]}");
        FormHost h = open();
        assertEquals(7201L, shown(h, "yem_com_comp_bank").getPkId());
        // The config row without yem_component yields no shown form and no error, which leaves
        // only the bank form.
        assertEquals(1, h.shownForms().size());
    }

    @Test
    public void aComponentThatFailsItsOperationFailsTheParentsSubmit() {
        // Registers validate_legal on the bank bill again, this time with a plug-in that requires
        // yem_account, which record 7201 lacks.
        Operations.register("yem_com_comp_bank", "validate_legal", AccountRequired.class.getName());
        FormHost h = open();
        assertFalse(h.invokeOperation("submit").isSuccess());
        // The parent remains unsubmitted, with status A.
        assertEquals("A", Store.get(BILL, 7100L).getString("billstatus"));
        assertTrue(h.log().toString(), h.log().contains("operation submit cancelled"));
    }

    /** The bank component's own check (its bill's validate_legal plug-in). */
    public static class AccountRequired extends AbstractOperationServicePlugIn {
        /**
         * Adds one validator that reports an error for each data entity whose yem_account is null
         * or empty.
         */
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity d : getDataEntities()) {
                        String account = d.getDataEntity().getString("yem_account");
                        if (account == null || account.isEmpty()) {
                            addErrorMessage(d, "收款银行账号必填。");
                        }
                    }
                }
            });
        }
    }
}
