/*
 * Tests for the recognition template operation plugin, registered for save and audit. On save it
 * builds the recognition JSON from containers and their fields: type A containers are flattened
 * into the top object, type B containers become arrays of objects, and batch templates give one
 * object per container. With special rules on, the rule text is stored as is, and audit rejects an
 * empty rule text. The save helper runs the operation on a fresh object with key 1 and reads
 * yem_json_tag back from the store.
 */
package yem.wm.ocr.intel.recognize.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;

/** 识别模板：保存/审核时按容器与字段拼接识别JSON（A 平铺、B 数组、批量为数组），特殊规则直接取描述。 */
public class RecognizeTemplateTest {
    private static final String ENTITY = "yem_ocr_recognize";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Operations.register(ENTITY, "save", RecognizeFormAuditOpPlugIn.class.getName());
        Operations.register(ENTITY, "audit", RecognizeFormAuditOpPlugIn.class.getName());
    }

    /**
     * Builds three containers: A 报关单 with three fields (申报日期 deleted), B 商品明细 with 商品名称 and an
     * unspliced 数量, and a deleted A 备注.
     */
    private static String template(boolean batch) {
        return "{\"id\": 1, \"yem_idbatch\": " + batch + ", \"yem_specialrules\": false, \"yem_special_tag\": \"\", \"yem_ocr_sbmb_strq\": ["
                + "{\"yem_entitytype\": \"A\", \"yem_isdelete\": false, \"yem_splice\": true, \"yem_entityformname\": \"报关单\", \"yem_ocr_sbmb_shzd\": ["
                + field("海关编号", "海关编号", "text", "", false, true) + "," + field("", "贸易方式", "enum", "0110:一般贸易", false, true) + ","
                + field("申报日期", "申报日期", "date", "", true, true) + "]},"
                + "{\"yem_entitytype\": \"B\", \"yem_isdelete\": false, \"yem_splice\": true, \"yem_entityformname\": \"商品明细\", \"yem_ocr_sbmb_shzd\": ["
                + field("商品名称", "商品名称", "text", "默认", false, true) + "," + field("数量", "数量", "text", "", false, false) + "]},"
                + "{\"yem_entitytype\": \"A\", \"yem_isdelete\": true, \"yem_splice\": true, \"yem_entityformname\": \"备注\", \"yem_ocr_sbmb_shzd\": ["
                + field("备注", "备注", "text", "", false, true) + "]}]}";
    }

    /**
     * Builds one field row; the second 报关单 field has an empty recognition name, so its key can
     * only come from the ERP name.
     */
    private static String field(String name, String erpName, String type, String def, boolean deleted, boolean splice) {
        return "{\"yem_identifyname\": \"" + name + "\", \"yem_erpfiledformname\": \"" + erpName + "\", \"yem_filedtype\": \"" + type
                + "\", \"yem_defaultvalue\": \"" + def + "\", \"yem_subisdelete\": " + deleted + ", \"yem_subsplice\": " + splice + "}";
    }

    /**
     * Reading the tag from the store instead of the passed object confirms that save persisted the
     * JSON.
     */
    private static String save(String json) {
        Operations.execute("save", ENTITY, new DynamicObject[] {Data.fromJson(ENTITY, JSON.parseObject(json))}, null);
        return Store.get(ENTITY, 1L).getString("yem_json_tag");
    }

    @Test
    public void saveBuildsTheTemplateFromContainersAndFields() {
        // 枚举默认值取冒号前的值；已删除或不拼接的字段与容器不出现；B 容器的字段不带默认值
        assertEquals("{\"海关编号\":\"\",\"贸易方式\":\"0110\",\"商品明细\":[{\"商品名称\":\"\"}]}", save(template(false)));
    }

    @Test
    public void batchTemplateIsOneObjectPerContainer() {
        // The three containers give three entries, and the entry for the deleted 备注 container is
        // the empty {}.
        assertEquals("[{\"海关编号\":\"\",\"贸易方式\":\"0110\"},{\"商品明细\":[{\"商品名称\":\"\"}]},{}]", save(template(true)));
    }

    @Test
    public void specialRulesAreCopiedAndMustNotBeEmpty() {
        // With special rules on, the stored JSON is exactly the description text.
        assertEquals("只识别发票号码", save("{\"id\": 1, \"yem_specialrules\": true, \"yem_special_tag\": \"只识别发票号码\"}"));

        // A stored template with status B and an empty description is audited by key.
        Store.put(Data.fromJson(ENTITY, JSON.parseObject("{\"id\": 1, \"billstatus\": \"B\", \"yem_specialrules\": true, \"yem_special_tag\": \"\"}")));
        try {
            Operations.execute("audit", ENTITY, new Object[] {1L}, null);
            fail("audit passed");
        } catch (KDBizException e) {
            assertEquals("请维护特殊规则描述！", e.getMessage());
        }
        // The failed audit leaves the status at B and writes no JSON.
        assertEquals("B", Store.get(ENTITY, 1L).getString("billstatus"));
        assertEquals("", Store.get(ENTITY, 1L).getString("yem_json_tag"));
    }
}
