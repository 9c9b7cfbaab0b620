/*
 * Covers the template bill plugin and the template audit operation. Opening a saved template
 * embeds the edit form of its bookmark record in a tab page; a new template embeds nothing.
 * Auditing a template copies its display type to the other templates of the same bill and leaves
 * templates of other bills alone. setUp clears the Store and registered operations before seeding.
 */
package yem.wm.cn.weboffice.weboffice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** WebOffice模板：打开时在页签中嵌入书签单据；审核后同步显示方式到同一单据的模板。 */
public class WebOfficeModelTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        put("bos_entityobject", "{\"id\": \"yem_cng_expcontract\", \"number\": \"yem_cng_expcontract\"}");
        put("bos_entityobject", "{\"id\": \"yem_cng_impcontract\", \"number\": \"yem_cng_impcontract\"}");
        put("yem_webofficemodel2", "{\"id\": 701, \"status\": \"C\", \"yem_displaytype\": \"A\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cng_expcontract\"}}");
        // Template 702 shares 701's bill but has display type B, so auditing 702 should turn 701
        // into B.
        put("yem_webofficemodel2", "{\"id\": 702, \"status\": \"B\", \"yem_displaytype\": \"B\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cng_expcontract\"}}");
        // Template 703 belongs to the import contract and must keep display type A.
        put("yem_webofficemodel2", "{\"id\": 703, \"status\": \"C\", \"yem_displaytype\": \"A\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cng_impcontract\"}}");
        // Bookmark record 801 is linked to template 701, so its id is the pk of the embedded form.
        put("yem_webofficemarks2", "{\"id\": 801, \"yem_webofficemodel2\": {\"_entity\": \"yem_webofficemodel2\", \"id\": 701}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    @Test
    public void aSavedTemplateEmbedsItsBookmarkBillAndANewOneNothing() {
        FormHost model = new FormHost("yem_webofficemodel2").bill().plugins("yem.wm.cn.weboffice.weboffice2.bill.WebOfficeModelBillPlugin")
                .data(Store.get("yem_webofficemodel2", 701L)).open();
        BillShowParameter shown = (BillShowParameter) model.lastShownForm();
        assertEquals("yem_webofficemarks2_edit", shown.getFormId());
        assertEquals(801L, shown.getPkId());
        // The embedded form is shown in-container in tab page yem_tabpageap1, not as a separate
        // window.
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("yem_tabpageap1", shown.getOpenStyle().getTargetKey());

        // Opened without data, this template has no bookmark record to find, so no form is shown.
        FormHost fresh = new FormHost("yem_webofficemodel2").bill().plugins("yem.wm.cn.weboffice.weboffice2.bill.WebOfficeModelBillPlugin").open();
        assertTrue(fresh.shownForms().isEmpty());
    }

    @Test
    public void auditCopiesTheDisplayTypeToTheTemplatesOfTheSameBill() {
        Operations.register("yem_webofficemodel2", "audit", "yem.wm.cn.weboffice.weboffice2.opplugin.WebOfficeAuditOp");
        // Audit runs on template 702 with no operate option and must succeed.
        assertTrue(Operations.execute("audit", "yem_webofficemodel2", new Object[] {702L}, null).isSuccess());
        assertEquals("B", Store.get("yem_webofficemodel2", 701L).getString("yem_displaytype"));
        assertEquals("A", Store.get("yem_webofficemodel2", 703L).getString("yem_displaytype"));
    }
}
