/*
 * Covers three pieces that share the same seeded metadata. The first is the data dictionary
 * report: type '1' lists forms and type '2' lists the fields of one entity. The second is the
 * scheduled task that rebuilds the yem_base_fieldkeystore library for one cloud and a set of app
 * keys. The third is the diff report, which lists fields sharing a number but having different
 * keys. setUp seeds one cloud, two apps with different dbroute values, four form metas (one
 * pointing at app 99, which is never seeded), and bill data. The first test runs report, then
 * task, then diff, because the diff reads the rows the task wrote.
 */
package yem.base.common.de.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Store;
import stubs.host.TaskHost;

/**
 * 数据字典与字段标识库：数据字典报表、字段标识库定时更新、字段标识差异报表。
 */
public class DataDictionaryTest {

    /**
     * Plugin class names handed to the hosts, which load them by name.
     */
    private static final String DICT = "yem.base.common.de.meta.report.DataDictionaryRptListPlugin";
    private static final String DIFF = "yem.base.common.de.meta.report.FileKeyDiffRptListPlugin";
    private static final String TASK = "yem.base.common.de.meta.task.FieldKeyStoreUpdateTask";

    @Before
    public void setUp() {
        Store.clear();
        // Operations.clear drops the validator that failedSaveKeepsTheOldRecords registers for
        // saves.
        Operations.clear();
        EntityMetadataCache.clear();
        put("bos_devportal_bizcloud", "{id:1,number:'yem_cloud',name:'YEM云'}");
        put("bos_devportal_bizapp", "{id:11,number:'yem_base',name:'基础应用',bizcloud:{_entity:'bos_devportal_bizcloud',id:1},dbroute:'sys'}");
        put("bos_devportal_bizapp", "{id:12,number:'yem_trade',name:'贸易应用',bizcloud:{_entity:'bos_devportal_bizcloud',id:1},dbroute:'trade'}");
        put("bos_formmeta", "{id:101,number:'yem_demo_bill',name:'演示单',bizappid:11,modeltype:'BillFormModel',isv:'yem'}");
        put("bos_formmeta", "{id:102,number:'yem_demo_bill_ext',name:'演示单扩展',bizappid:11,modeltype:'BillFormModel',isv:'yem'}");
        put("bos_formmeta", "{id:103,number:'yem_trade_order',name:'贸易订单',bizappid:12,modeltype:'BaseFormModel',isv:'yem'}");
        // Form 104 refers to app 99, which has no record, so the form list is expected to leave it
        // out.
        put("bos_formmeta", "{id:104,number:'yem_lost_form',name:'无应用表单',bizappid:99,modeltype:'BillFormModel',isv:'yem'}");
        put("bd_customer", "{id:1,number:'C-01',name:'客户一'}");
        put("yem_demo_bill", "{id:1,billno:'D-1',yem_qty:2.0,yem_customer:{_entity:'bd_customer',id:1},yem_entry:[{yem_price:3.5}]}");
        // The extension bill carries a field of its own, yem_note, besides id and billno.
        put("yem_demo_bill_ext", "{id:1,billno:'E-1',yem_note:'ext'}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static ReportHost report(String listPlugin, String filter) {
        ReportHost host = new ReportHost("yem_de_datadictionary").listPlugin(listPlugin).filter(filter).open();
        // Asserting that search returned true lets every caller rely on the query having run.
        assertTrue(host.search());
        return host;
    }

    private static List<String> column(List<Map<String, Object>> rows, String key) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            out.add(String.valueOf(r.get(key)));
        }
        return out;
    }

    /** 实体字段清单 → 定时任务重建字段标识库 → 差异报表找出同名字段的不同标识。 */
    @Test
    public void fieldsOfOneEntityRebuildTheKeyLibraryAndClashesAreReported() {
        ReportHost fields = report(DICT, "{yem_type:'2',yem_fentityobj:{_entity:'bos_formmeta',id:101,number:'yem_demo_bill'}}");
        assertEquals("[yem_qty, yem_customer, id, billno, yem_entry.yem_price, yem_entry.id]",
                column(fields.rows(), "yem_fullnumber2").toString());
        Map<String, Object> customer = fields.rows().get(1);
        // Header fields report the header caption as their entity, while entry fields report the
        // entry key, as row 4 shows.
        assertEquals("单据头", customer.get("yem_entity2"));
        assertEquals("yem_demo_bill", customer.get("yem_parent2"));
        // A basedata field shows a key followed by a key in full-width parentheses; here both are
        // bd_customer.
        assertEquals("bd_customer（bd_customer）", customer.get("yem_basedatakey2"));
        assertEquals("yem_entry", fields.rows().get(4).get("yem_entity2"));

        // 一条旧记录属于将被重建的实体，一条属于别的应用（保留，且与新记录同名异标识）
        put("yem_base_fieldkeystore", "{id:900,yem_entityid:'101',yem_fieldnumber:'yem_old',yem_fieldnames:'yem_old'}");
        // Record 901 belongs to form 103 in app yem_trade, which is outside appkeys, so the task
        // keeps it. Its yem_qty with alias fqty clashes with the rebuilt demo bill's yem_qty.
        put("yem_base_fieldkeystore", "{id:901,yem_entityid:'103',yem_entitykey:'yem_trade_order',yem_fieldnumber:'yem_qty',"
                + "yem_aliasname:'fqty',yem_fieldname:'yem_qty',yem_fieldnames:'yem_qty'}");
        Map<String, Object> params = new HashMap<>();
        params.put("bizcloudkey", "yem_cloud");
        params.put("appkeys", "yem_base");
        // Only app yem_base is rebuilt, which means forms 101 and 102.
        TaskHost.run(TASK, params);
        List<DynamicObject> library = Store.rows("yem_base_fieldkeystore");
        // The sum is 2 old records, plus 6 fields of form 101 as listed above, plus 3 of form 102
        // (id, billno, yem_note), minus record 900, which is deleted because its entity 101 is
        // rebuilt: 10 rows.
        assertEquals(2 + 6 + 3 - 1, library.size());
        assertTrue(Store.get("yem_base_fieldkeystore", 900) == null);
        // The kept record 901 stays at index 0, and the new rows follow in field order, so index 1
        // is the demo bill's yem_qty.
        DynamicObject qty = library.get(1);
        // The name is the entity key joined directly to the field number.
        assertEquals("yem_demo_billyem_qty", qty.getString("name"));
        assertEquals("yem_cloud", qty.getString("yem_bizcloudkey"));
        assertEquals("基础应用", qty.getString("yem_appname"));
        assertEquals("101", qty.getString("yem_entityid"));
        assertEquals("DecimalProp", qty.getString("yem_fieldtype"));

        ReportHost diff = report(DIFF, "{}");
        // The diff lists both sides of the clash, with the other app's row first.
        assertEquals("[yem_qty, yem_qty]", column(diff.rows(), "yem_fieldnumber").toString());
        assertEquals("[fqty, yem_qty]", column(diff.rows(), "yem_aliasname").toString());
        assertEquals("[yem_trade_order, yem_demo_bill]", column(diff.rows(), "yem_entitykey").toString());
    }

    /** 表单清单：只含有应用的表单，按云/应用/模型过滤，B 排除扩展、C 只要扩展，引号不破坏条件。 */
    @Test
    public void formListJoinsAppsAndAppliesTheFilters() {
        ReportHost all = report(DICT, "{yem_type:'1'}");
        assertEquals("[yem_demo_bill, yem_demo_bill_ext, yem_trade_order]", column(all.rows(), "yem_entitykey").toString());
        // yem_fext 'C' keeps only the extension form, 'B' drops it, and yem_fapp matches part of
        // an app name.
        assertEquals("[yem_demo_bill_ext]",
                column(report(DICT, "{yem_type:'1',yem_fext:'C'}").rows(), "yem_entitykey").toString());
        assertEquals("[yem_demo_bill]",
                column(report(DICT, "{yem_type:'1',yem_fext:'B',yem_fapp:'基础'}").rows(), "yem_entitykey").toString());
        assertEquals("[yem_trade_order]",
                column(report(DICT, "{yem_type:'1',yem_fmodeltype:'BaseFormModel',yem_fbizcloud:'YEM'}").rows(), "yem_entitykey").toString());
        // A name filter containing a single quote must give zero rows rather than break the query.
        assertEquals(0, report(DICT, "{yem_type:'1',yem_fentity:\"演示'单\"}").rows().size());
    }

    /** 只显示本类型的列：类型2保留字段列，其他类型保留表单清单的列。 */
    @Test
    public void columnsFollowTheReportType() {
        ReportHost fields = new ReportHost("yem_de_datadictionary").listPlugin(DICT)
                .columns("yem_number2", "yem_entitykey").filter("{yem_type:'2'}").open();
        fields.search();
        // Of the two requested columns, type '2' keeps only yem_number2; no entity is picked, so
        // there are no rows.
        assertEquals(1, fields.columns().size());
        assertEquals(0, fields.rows().size());
        ReportHost forms = new ReportHost("yem_de_datadictionary").listPlugin(DICT)
                .columns("yem_number2", "yem_entitykey").filter("{yem_type:'1'}").open();
        forms.search();
        assertEquals(1, forms.columns().size());
        assertEquals("yem_entitykey", forms.getView().leafColumns().get(0).getFieldKey());
    }

    /** 保存新记录失败：任务报错，旧记录不被删掉。 */
    @Test
    public void failedSaveKeepsTheOldRecords() {
        put("yem_base_fieldkeystore", "{id:900,yem_entityid:'101',yem_fieldnumber:'yem_old'}");
        // Every save of the library is refused, so the task's save of the new records fails.
        Operations.register("yem_base_fieldkeystore", "save", RefuseAll.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("bizcloudkey", "yem_cloud");
        params.put("appkeys", "yem_base");
        try {
            TaskHost.run(TASK, params);
            // Reaching this line would mean the task swallowed the save failure.
            fail();
        } catch (KDException e) {
            // Old record 900 is still there, so the task must not have removed old records before
            // a save that failed.
            assertEquals(1, Store.rows("yem_base_fieldkeystore").size());
        }
    }

    /** 字段标识库保存时的校验器：每条都不通过。 */
    public static class RefuseAll extends AbstractValidator {
        @Override
        public void validate() {
            // Adds an error to every data entity, so no row in a save batch passes.
            for (ExtendedDataEntity row : getDataEntities()) {
                addErrorMessage(row, "不允许保存");
            }
        }
    }

    /** 云标识或应用标识为空时任务什么也不做。 */
    @Test
    public void taskWithoutCloudOrAppChangesNothing() {
        put("yem_base_fieldkeystore", "{id:900,yem_entityid:'101',yem_fieldnumber:'yem_old'}");
        Map<String, Object> params = new HashMap<>();
        // appkeys is left out, so the task must leave record 900 untouched.
        params.put("bizcloudkey", "yem_cloud");
        TaskHost.run(TASK, params);
        assertEquals(1, Store.rows("yem_base_fieldkeystore").size());
    }
}
