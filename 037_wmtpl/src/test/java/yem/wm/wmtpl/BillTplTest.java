/*
 * Exercises the bill template plugins on a form or list host whose basedata, bills and operation
 * plugins are registered in a shared Store before anything opens. setUp seeds one org, three
 * departments, two users with department rows, an enabled and a disabled operator group, and
 * stored bill 901. Each form test goes through open(), which resolves the JSON references against
 * the Store before the plugins see the data. Each assertion reads values back from the host or the
 * Store, so what a test stores and registers before opening decides what the plugins can find.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 单据模板：新单默认部门/业务组，操作员与部门联动，变更模型插件与字段，智能识别，保存回写语音数据，列表作废原因弹窗。 */
public class BillTplTest {
    /**
     * Entity key shared by the form host, the stored bills and the operation registration; every
     * test here works on this one bill type.
     */
    private static final String BILL = "yem_cnb_expcontract";

    /**
     * Clears records, metadata and registered operation plugins first, so a save plugin or an
     * extra bill from one test cannot reach the next.
     */
    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        put("bos_org", "{\"id\": 1, \"name\": \"宁波外贸公司\"}");
        put("bos_org_pattern", "{\"id\": 206, \"number\": \"Orgform06\"}");
        // Each entry is "id,fullname", split on the comma into p[0] and p[1]; "11,宁波外贸公司_业务一部"
        // becomes department 11 with that structure fullname.
        for (String d : new String[] {"11,宁波外贸公司_业务一部", "12,宁波外贸公司_业务二部", "19,上海分公司_财务部"}) {
            String[] p = d.split(",");
            put("bos_adminorg", "{\"id\": " + p[0] + ", \"enable\": \"1\", \"status\": \"C\", \"orgpattern\": {\"_entity\": \"bos_org_pattern\", \"id\": 206},"
                    + " \"structure\": [{\"fullname\": \"" + p[1] + "\"}]}");
        }
        // User 1 has department 11 as main job and 12 and 19 as part-time jobs; the new-bill test
        // expects department 12 as the default.
        put("bos_user", "{\"id\": 1, \"entryentity\": [{\"dpt\": {\"_entity\": \"bos_adminorg\", \"id\": 11}, \"ispartjob\": false},"
                + " {\"dpt\": {\"_entity\": \"bos_adminorg\", \"id\": 12}, \"ispartjob\": true}, {\"dpt\": {\"_entity\": \"bos_adminorg\", \"id\": 19}, \"ispartjob\": true}]}");
        // User 3 lists department 19 before 11, both as main jobs; choosing user 3 under org 1 is
        // expected to give department 11, so 19 is passed over.
        put("bos_user", "{\"id\": 3, \"entryentity\": [{\"dpt\": {\"_entity\": \"bos_adminorg\", \"id\": 19}, \"ispartjob\": false},"
                + " {\"dpt\": {\"_entity\": \"bos_adminorg\", \"id\": 11}, \"ispartjob\": false}]}");
        // Groups 21 and 22 both list user 1, but only 21 is enabled, and the new-bill test expects
        // 21 as the default group.
        put("bd_operatorgroup", "{\"id\": 21, \"enable\": \"1\", \"status\": \"C\", \"entryentity\": [{\"operator\": {\"_entity\": \"bos_user\", \"id\": 1}}]}");
        put("bd_operatorgroup", "{\"id\": 22, \"enable\": \"0\", \"status\": \"C\", \"entryentity\": [{\"operator\": {\"_entity\": \"bos_user\", \"id\": 1}}]}");
        // a stored bill: its department, group and operator fields are basedata
        put(BILL, "{\"id\": 901, \"billstatus\": \"C\", \"yem_department\": {\"_entity\": \"bos_adminorg\", \"id\": 11},"
                + " \"yem_bizgroup\": {\"_entity\": \"bd_operatorgroup\", \"id\": 21}, \"yem_operator\": {\"_entity\": \"bos_user\", \"id\": 3}}");
    }

    /**
     * Parses the JSON into a record of the given entity and stores it; nested "_entity" keys mark
     * references that fillRefs resolves later.
     */
    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * fillRefs runs before the host receives the data, so reference fields carry the stored
     * records rather than bare ids when the plugins run.
     */
    private static FormHost open(String json) {
        DynamicObject data = Data.fromJson(BILL, JSON.parseObject(json));
        Store.fillRefs(data);
        FormHost h = new FormHost(BILL).bill()
                .plugins("yem.wm.wmtpl.billtpl.form.BillTplBillPlugin", "yem.wm.wmtpl.billtpl.form.BillTplBillYemPlugin");
        // Registers these keys as basedata edit controls so setValue and the plugins can handle
        // them as F7 fields.
        for (String key : new String[] {"org", "yem_department", "yem_bizgroup", "yem_operator", "yem_org"}) {
            h.control(key, BasedataEdit.class);
        }
        return h.data(data).open();
    }

    /**
     * Casts the value to DynamicObject, so it fails on null; tests that expect an empty field use
     * assertNull on the value instead.
     */
    private static long id(Object basedata) {
        return ((DynamicObject) basedata).getLong("id");
    }

    @Test
    public void aNewBillDefaultsDepartmentAndGroupAndSaveLinksTheVoiceData() {
        // Voice record 801 starts with yem_srcid 0; after save it must hold the new bill's pk.
        put("yem_ocr_voicedata", "{\"id\": 801, \"yem_srcid\": 0}");
        // Registered before the form opens so invokeOperation("save") reaches this op plugin.
        Operations.register(BILL, "save", "yem.wm.wmtpl.billtpl.op.BillTplSaveOpPlugin");
        FormHost h = open("{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_voicedataid\": 801, \"yem_voicedatafrom\": \"yem_ocr_voicedata\"}");
        assertEquals(12L, id(h.value("yem_department")));
        assertEquals(21L, id(h.value("yem_bizgroup")));
        h.invokeOperation("save");
        assertEquals(h.data().getPkValue(), Store.get("yem_ocr_voicedata", 801L).get("yem_srcid"));
    }

    @Test
    public void operatorAndDepartmentFollowEachOther() {
        FormHost h = open("{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}}");
        // Choosing user 3 must fill department 11; getLong reads the reference id straight from
        // the bill data.
        h.setValue("yem_operator", Store.get("bos_user", 3L));
        assertEquals(11L, h.data().getLong("yem_department"));
        // Department 12 is not among user 3's rows, so the operator is expected to be cleared.
        h.setValue("yem_department", Store.get("bos_adminorg", 12L));
        assertNull(h.value("yem_operator"));
    }

    @Test
    public void anOperatorChosenBeforeTheOrgLeavesTheDepartmentEmpty() {
        // No org in the header, so the operator is kept but no department is filled.
        FormHost h = open("{}");
        h.setValue("yem_operator", Store.get("bos_user", 3L));
        assertEquals(3L, id(h.value("yem_operator")));
        assertNull(h.value("yem_department"));
    }

    @Test
    public void theChangeModelAddsItsPluginAndShowsItsFields() {
        // An enabled change model whose srcbill is this bill; opening must add the change plugin
        // to the show parameter and switch the two fields.
        put("yem_changemodel", "{\"id\": 41, \"srcbill\": \"" + BILL + "\", \"enable\": \"1\"}");
        FormHost h = open("{}");
        assertEquals(List.of("yem.wm.base.com.change.from.SrcBillChangeBillPlugIn"), h.getView().getFormShowParameter().getCustPlugins());
        assertTrue(h.visible("yem_change"));
        // Compared with FALSE rather than null, so the field must have been hidden explicitly, not
        // merely left unset.
        assertEquals(Boolean.FALSE, h.visible("yem_bizvalid"));
    }

    @Test
    public void recognitionWithOneTemplateSlidesItInAndWithoutOneReportsIt() {
        FormHost h = open("{}");
        // No recognition template is stored yet, so this first call must produce the error
        // message.
        h.invokeOperation("yem_recognition");
        assertTrue(h.messages().get(0).startsWith("error: 未获取到当前单据对应的《识别模板》"));
        // Stored after the first call and before the second, so the template is looked up on each
        // invocation, not once at open.
        put("yem_ocr_recognize", "{\"id\": 51, \"enable\": \"1\", \"status\": \"C\", \"yem_associated\": {\"_entity\": \"bos_entityobject\", \"id\": 1, \"number\": \"" + BILL + "\"}}");
        h.invokeOperation("yem_recognition");
        // No new form is shown; the host report must instead record a showSlideBill call.
        assertTrue(h.shownForms().isEmpty());
        assertTrue(h.report().contains("showSlideBill"));
    }

    @Test
    public void theListAsksTheCancelReasonOnlyForSelectedBills() {
        // A second bill so that two ids can be selected.
        put(BILL, "{\"id\": 902, \"billstatus\": \"C\"}");
        ListHost l = new ListHost(BILL).plugins("yem.wm.wmtpl.billtpl.list.BillTplListPlugin").open();
        // Nothing is selected yet, so only the tip is expected.
        l.invokeOperation("yem_bizcanceledit");
        assertTrue(l.messages().contains("tip: 请选择数据后再点击"));
        l.selectIds(901L, 902L);
        l.invokeOperation("yem_bizcanceledit");
        // The selected ids reach the reason form comma-joined in selection order, here "901,902".
        assertEquals("901,902", l.form().lastShownForm().getCustomParam("formids"));
    }

    @Test
    public void theEasyListOpensRecognitionForOneSelectedBillByItsFormTemplate() {
        // This template is linked through yem_formid, not yem_associated as in the form test.
        put("yem_ocr_recognize", "{\"id\": 52, \"enable\": \"1\", \"status\": \"C\", \"yem_formid\": {\"_entity\": \"bos_formmeta\", \"id\": 1, \"number\": \"" + BILL + "\"}}");
        put(BILL, "{\"id\": 902, \"billstatus\": \"C\"}");
        ListHost l = new ListHost(BILL).plugins("yem.wm.wmtpl.billtpl.list.EasyBaseListPlugin").open();
        // Two rows are selected, and recognition takes exactly one bill, so this call must stop
        // with a tip.
        l.selectIds(901L, 902L);
        l.invokeOperation("yem_recognition");
        assertTrue(l.messages().contains("tip: 请选择一条数据后再点击"));
        l.selectIds(902L);
        l.invokeOperation("yem_recognition");
        // The recognition form receives a params map carrying the selected pk and ShowType "list".
        java.util.Map<?, ?> params = (java.util.Map<?, ?>) l.form().lastShownForm().getCustomParam("params");
        assertEquals(902L, params.get("id"));
        assertEquals("list", params.get("ShowType"));
    }
}
