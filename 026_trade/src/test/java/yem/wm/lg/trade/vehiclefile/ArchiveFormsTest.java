/*
 * Tests two vehicle-file toolbar dialogs: returning information and deregistering manually. Setup
 * seeds two vehicle statuses, a deregistration reason, vehicle file 1 with status C on status 1,
 * and plate row 20 linked to that file. Each test opens the file's form, clicks a toolbar item,
 * and opens the newest shown form with its dialog plugin. Assertions then check the dialog's
 * fields, the saved or newly created rows in Store, and the messages on the parent form.
 */
package yem.wm.lg.trade.vehiclefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 车辆档案表单：信息退回（复制、回写并保存）、手动注销（注销记录与档案状态）。 */
public class ArchiveFormsTest {
    private static final String ARCHIVE = "yem.wm.lg.trade.vehiclefile.form.VehiclefileBillPlugin";
    /**
     * Toolbar key whose items open the dialogs.
     */
    private static final String TOOL = "yem_clzjjltool";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        EntityMetadataCache.clear();
        put("yem_lg_carstatus", "{\"id\": 1, \"name\": \"正常\"}");
        put("yem_lg_carstatus", "{\"id\": 3, \"name\": \"注销\"}");
        put("yem_lg_reasonoff", "{\"id\": 2, \"name\": \"事故报废\"}");
        put("yem_lg_vehiclefile", "{\"id\": 1, \"number\": \"VF-001\", \"status\": \"C\", \"yem_vehiclenumber\": \"B12345\","
                + " \"yem_color\": \"蓝\", \"yem_remark\": \"自有\", \"yem_vehiclestatus\": {\"_entity\": \"yem_lg_carstatus\", \"id\": 1}}");
        put("yem_lg_carno", "{\"id\": 20, \"number\": \"粤B12345\", \"yem_vehiclearchive\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost archive() {
        return new FormHost("yem_lg_vehiclefile").bill().plugins(ARCHIVE).data(Store.get("yem_lg_vehiclefile", 1L)).open();
    }

    /**
     * Opens the most recently shown form, at index size − 1, under the given plugin, so earlier
     * dialogs don't interfere.
     */
    private static FormHost dialog(FormHost archive, String item, String plugin) {
        archive.itemClick(TOOL, item);
        return archive.openShown(archive.shownForms().size() - 1, plugin).open();
    }

    @Test
    public void infoBackCopiesTheDialogsFieldsAndWritesTheEditsBack() {
        // The info-back entity declares only plate number and color, so only those two fields are
        // copied into the dialog and written back.
        BillEntityType type = new BillEntityType("yem_lg_vehicleinfoback");
        for (String key : new String[] {"yem_vehiclenumber", "yem_color"}) {
            TextProp p = new TextProp();
            p.setName(key);
            type.addProperty(p);
        }
        EntityMetadataCache.register(type);
        FormHost h = archive();
        FormHost d = dialog(h, "yem_infoback", "yem.wm.lg.trade.vehiclefile.form.VehicleinfobackFormPulgin");
        // The dialog receives the file's number as its "number" parameter.
        assertEquals("VF-001", h.lastShownForm().getCustomParam("number"));
        assertEquals("蓝", d.value("yem_color"));
        d.setValue("yem_color", "白");
        // OK closes the dialog and saves the edited color to the stored file, leaving the plate
        // number as it was.
        d.click("btnok");

        assertTrue(d.isClosed());
        DynamicObject saved = Store.get("yem_lg_vehiclefile", 1L);
        assertEquals("白", saved.getString("yem_color"));
        assertEquals("B12345", saved.getString("yem_vehiclenumber"));
        // 弹窗上没有的字段不动
        assertEquals("自有", saved.getString("yem_remark"));
    }

    @Test
    public void manualDeregistrationRecordsItAndMarksTheArchiveSoItIsNotDoneTwice() {
        FormHost h = archive();
        FormHost d = dialog(h, "yem_logout", "yem.wm.lg.trade.vehiclefile.form.VehicleCancelBackFormPulgin");
        // The dialog shows plate row 20, the plate row that refers to vehicle file 1.
        assertEquals("粤B12345", ((DynamicObject) d.value("yem_vehiclenumber")).getString("number"));
        d.setValue("yem_logoutreason", Store.get("yem_lg_reasonoff", 2L));
        d.setValue("yem_person", "张三");
        d.click("btnok");

        // OK creates one deregistration record carrying the reason, the person and status C, and
        // moves the file to status 3.
        List<DynamicObject> cms = Store.rows("yem_lg_vehiclecms");
        assertEquals(1, cms.size());
        assertEquals("手动注销", cms.get(0).getString("name"));
        assertEquals("事故报废", cms.get(0).getDynamicObject("yem_logoutreason").getString("name"));
        assertEquals("张三", cms.get(0).getString("yem_person"));
        assertEquals("C", cms.get(0).getString("status"));
        assertEquals("注销", ((DynamicObject) h.value("yem_vehiclestatus")).getString("name"));
        assertTrue(h.messages().contains("success: 车辆注销成功"));

        // A second click opens no new dialog and only shows a tip, because the file is already
        // deregistered.
        int shown = h.shownForms().size();
        h.itemClick(TOOL, "yem_logout");
        assertEquals(shown, h.shownForms().size());
        assertTrue(h.messages().contains("tip: 车辆已注销！"));
    }
}
