/*
 * Tests the driver blacklist dialog plugin when it is opened from the driver bill and from the
 * driver list. From the bill, the dialog requires a reason and then writes status B, the reason
 * and the date back to the open bill. From the list, it receives the selected driver ids and saves
 * status C with the cancel reason on each one. Closing the dialog with cancel changes no stored
 * driver. The three seeded drivers, status A for 1 and B for 2 and 3, are shared by all tests
 * through Store.
 */
package yem.wm.lg.trade.drivermanagea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 司机黑名单：单据上记录黑名单（原因必填），列表上批量取消黑名单并保存。 */
public class DriverBlacklistTest {
    private static final String DIALOG = "yem.wm.lg.trade.dynamic.blacklist.DriBlackListFormPlugin";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("{\"id\": 1, \"billno\": \"DR-001\", \"yem_status\": \"A\"}");
        put("{\"id\": 2, \"billno\": \"DR-002\", \"yem_status\": \"B\", \"yem_recordblacklist\": \"酒驾\"}");
        put("{\"id\": 3, \"billno\": \"DR-003\", \"yem_status\": \"B\", \"yem_recordblacklist\": \"改道\"}");
    }

    private static void put(String json) {
        Store.put(Data.fromJson("yem_lg_drivermanagea", JSON.parseObject(json)));
    }

    /**
     * Parses the date through Data, so the expected value has the same type that the form fields
     * hold.
     */
    private static Object date(String d) {
        return Data.fromJson("v", JSON.parseObject("{\"d\": \"" + d + "\"}")).get("d");
    }

    @Test
    public void theBillsBlacklistOperationAsksTheReasonAndMarksTheDriver() {
        FormHost h = new FormHost("yem_lg_drivermanagea").bill().plugins("yem.wm.lg.trade.drivermanagea.from.DriverManageaBillPlugin")
                .data(Store.get("yem_lg_drivermanagea", 1L)).open();
        h.invokeOperation("yem_blacklist");
        // The bill passes the clicked operation key as the custom param "button", which puts the
        // dialog into record mode.
        assertEquals("yem_blacklist", h.lastShownForm().getCustomParam("button"));
        FormHost d = h.openShown(0, DIALOG).open();
        // Record mode hides the cancel-reason field and prefills the record date.
        assertFalse(d.visible("yem_cancelblacklist"));
        assertTrue(d.value("yem_recordblacklistdate") != null);

        // 原因必填：不填时不返回、不关闭
        d.click("btnok");
        assertEquals("[error: 请先填写记录黑名单原因]", d.messages().toString());
        assertFalse(d.isClosed());

        d.setValue("yem_recordblacklist", "超速四次");
        d.setValue("yem_recordblacklistdate", date("2024-06-20"));
        d.click("btnok");
        assertTrue(d.isClosed());
        // Confirming writes status B, the reason and the chosen date back to the open bill, not
        // only to the dialog.
        assertEquals("B", h.value("yem_status"));
        assertEquals("超速四次", h.value("yem_recordblacklist"));
        assertEquals(date("2024-06-20"), h.value("yem_recordblackdate"));
    }

    @Test
    public void theListCancelsTheBlacklistOfTheSelectedDriversAndSavesThem() {
        ListHost list = new ListHost("yem_lg_drivermanagea").plugins("yem.wm.lg.trade.drivermanagea.list.DriverManageaListPlugin").open();
        list.selectIds(2L, 3L);
        list.itemClick("toolbarap", "yem_cancelblack", "yem_cancelblack");
        FormHost d = list.form().openShown(0, DIALOG).open();
        // The list passes the selected ids in order as the custom param "data".
        assertEquals(Arrays.asList(2L, 3L), d.getView().getFormShowParameter().getCustomParam("data"));
        // Cancel mode hides the record-reason field.
        assertFalse(d.visible("yem_recordblacklist"));
        d.setValue("yem_cancelblacklist", "申诉通过");
        d.click("btnok");

        for (long id : new long[] {2L, 3L}) {
            // Each selected driver is saved with status C and the same cancel reason.
            assertEquals("C", Store.get("yem_lg_drivermanagea", id).getString("yem_status"));
            assertEquals("申诉通过", Store.get("yem_lg_drivermanagea", id).getString("yem_cancelblacklist"));
        }
        // Driver 1 was not selected and keeps status A.
        assertEquals("A", Store.get("yem_lg_drivermanagea", 1L).getString("yem_status"));
        // The list shows one success message for each driver, two in all.
        assertEquals(2, list.messages().stream().filter("success: 取消黑名单成功！"::equals).count());
    }

    @Test
    public void aDialogClosedWithoutConfirmingChangesNothing() {
        ListHost list = new ListHost("yem_lg_drivermanagea").plugins("yem.wm.lg.trade.drivermanagea.list.DriverManageaListPlugin").open();
        list.selectIds(1L);
        list.itemClick("toolbarap", "yem_blacklist", "yem_blacklist");
        FormHost d = list.form().openShown(0, DIALOG).open();
        // The dialog was opened for blacklisting driver 1 and closed without OK.
        d.click("btncancel");
        assertTrue(d.isClosed());
        assertEquals("A", Store.get("yem_lg_drivermanagea", 1L).getString("yem_status"));
        // The driver's reason stays empty and its status stays A, so nothing was written.
        assertEquals("", Store.get("yem_lg_drivermanagea", 1L).getString("yem_recordblacklist"));
    }
}
