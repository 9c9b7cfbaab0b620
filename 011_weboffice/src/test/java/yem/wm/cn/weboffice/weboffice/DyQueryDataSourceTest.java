/*
 * Tests the dynamic SQL data source form. The toolbar item runs the SQL in the editor and rewrites
 * the field entry from the query's output columns. A choice form opened with the source's id
 * returns the selected column. setUp stores source 1501 with one column, FNUMBER, and its Chinese
 * name, so the first test can check that known names survive the rewrite.
 */
package yem.wm.cn.weboffice.weboffice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 动态SQL数据源：执行SQL列出输出列（必须含FID，拒绝增删改），字段选择返回所选列。 */
public class DyQueryDataSourceTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Store.put(Data.fromJson("yem_dyquerydatasou", JSON.parseObject("{\"id\": 1501, \"yem_sqleditor\": \"\", \"yem_entryentity\": ["
                + "{\"yem_textfield\": \"FNUMBER\", \"yem_textfieldcn\": \"单据编码\"}]}")));
    }

    private static FormHost open() {
        return new FormHost("yem_dyquerydatasou").bill().plugins("yem.wm.cn.weboffice.weboffice.form.DyquerydatasouEdit")
                .data(Store.get("yem_dyquerydatasou", 1501L)).open();
    }

    @Test
    public void theSqlOutputColumnsBecomeTheFieldsKeepingTheirChineseNames() {
        FormHost source = open();
        // The output columns FID and FNUMBER become rows 0 and 1, and row 1 keeps the Chinese name
        // the stored FNUMBER row already had.
        source.setValue("yem_sqleditor", "select fid FID, fnumber FNUMBER from t_meta_entitydesign where fistemplate = ?");
        source.itemClick("tbmain", "yem_baritemap");
        assertEquals("FID", source.value("yem_textfield", 0));
        assertEquals("单据编码", source.value("yem_textfieldcn", 1));
        // Saving stores the new rows before the choice form is opened with nothing but the id
        // 1501.
        source.invokeOperation("save");

        FormHost choice = new FormHost("yem_dyquerydatasouchoice").plugins("yem.wm.cn.weboffice.weboffice.dynamic.DyquerydatasouchoiceEdit")
                .customParam("dyqueryId", 1501L).open();
        choice.selectRow("yem_entryentity", 1);
        choice.click("btnok");
        assertEquals(Map.of("yem_textfield", "FNUMBER", "yem_textfieldcn", "单据编码"), choice.returnData());
    }

    @Test
    public void changingSqlIsRefusedAndAQueryWithoutFidListsNothing() {
        FormHost source = open();
        source.setValue("yem_sqleditor", "update t_meta_entitydesign set fnumber = ?");
        source.itemClick("tbmain", "yem_baritemap");
        source.setValue("yem_sqleditor", "select fnumber FNUMBER from t_meta_entitydesign");
        source.itemClick("tbmain", "yem_baritemap");
        // The refused update is reported with ? shown as 1, and a select without FID only warns;
        // after both, the entry has no rows, not even the one from setUp.
        assertEquals(List.of("message: 未能通过过滤器：str=update t_meta_entitydesign set fnumber = 1，请检查！", "message: 当前查询未包含FID，请检查！ "),
                source.messages());
        assertEquals(0, source.getModel().getEntryRowCount("yem_entryentity"));
    }
}
