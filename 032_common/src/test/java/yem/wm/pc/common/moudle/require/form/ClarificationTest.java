/*
 * Drives the clarification features through the stub form host: saving a message on the chat
 * details form, the dynamic panel that embeds one bubble form per message, the single bubble's
 * mark icons, the transmit detail bill, and the slide chat form. Each test starts from the store
 * seeded in setUp. It holds two users, pool tasks C-1 and C-2 with clarification counts 0 and 2,
 * and three chat rows on C-2, of which only 9401 and 9402 have type A. A test opens a FormHost
 * with a plugin class, sets values or fires clicks and events, then checks rows read back from
 * Store or the forms the host recorded as shown.
 */
package yem.wm.pc.common.moudle.require.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.mul;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pc.common.moudle.require.bill.PcTramitdetaisBillPlugin;

/** 澄清说明：留言保存与复制、聊天面板、消息气泡、转交明细。 */
public class ClarificationTest {
    /**
     * Entity id used both for the chat form under test and for the chat rows seeded into and read
     * back from Store.
     */
    private static final String CHAT = "yem_pc_chatdetails";

    @Before
    public void setUp() {
        // Store and Operations are cleared before seeding, so rows and operation registrations
        // from an earlier test cannot leak into this one.
        Store.clear();
        Operations.clear();
        put("bos_user", "{\"id\": 1, \"name\": \"张三\"}");
        put("bos_user", "{\"id\": 11, \"name\": \"李四\"}");
        // The counts start at 0 and 2 so the save test can check that each task's
        // yem_clarifyrecordnum rises by exactly one (0 to 1, 2 to 3).
        put("yem_pc_reqpooltpl", "{\"id\": 5401, \"yem_number\": \"C-1\", \"yem_clarifyrecordnum\": 0}");
        put("yem_pc_reqpooltpl", "{\"id\": 5402, \"yem_number\": \"C-2\", \"yem_clarifyrecordnum\": 2}");
        // 9401 is written by user 11 and unmarked, and 9402 by user 1 and marked important; both
        // are type A, while 9403 is type B and is expected never to appear as a bubble.
        put(CHAT, "{\"id\": 9401, \"yem_purchasecode\": \"C-2\", \"yem_specifics\": \"材质?\", \"yem_user\": " + ref("bos_user", 11)
                + ", \"createtime\": \"2024-06-04 10:00:00\", \"yem_isimport\": false, \"yem_chatdetailtype\": \"A\", \"yem_linkmessage\": \"\"}");
        put(CHAT, "{\"id\": 9402, \"yem_purchasecode\": \"C-2\", \"yem_specifics\": \"Q235B\", \"yem_user\": " + ref("bos_user", 1)
                + ", \"createtime\": \"2024-06-04 11:00:00\", \"yem_isimport\": true, \"yem_chatdetailtype\": \"A\", \"yem_linkmessage\": \"\"}");
        put(CHAT, "{\"id\": 9403, \"yem_purchasecode\": \"C-2\", \"yem_specifics\": \"驳回\", \"yem_user\": " + ref("bos_user", 1)
                + ", \"createtime\": \"2024-06-04 12:00:00\", \"yem_isimport\": false, \"yem_chatdetailtype\": \"B\", \"yem_linkmessage\": \"\"}");
    }

    /**
     * Reads a pool task's stored clarification count by id, so assertions see what the plugin
     * wrote back rather than the form's own value.
     */
    private static int clarifications(long poolId) {
        return Store.get("yem_pc_reqpooltpl", poolId).getInt("yem_clarifyrecordnum");
    }

    @Test
    public void aSavedMessageIsCopiedToTheOtherCodesAndCountedOnEachTask() {
        // purCodeIds maps each purchase code to its pool task id, and the save is expected to
        // write one copy of the message per entry; Map.of is copied into a HashMap so the
        // parameter is a mutable map.
        Map<String, Object> codes = new HashMap<>(Map.of("C-1", 5401L, "C-2", 5402L));
        FormHost h = new FormHost(CHAT).plugins(PcChatdetailsFormPlugin.class.getName())
                .customParam("yemPurchasecode", "C-1").customParam("purCodeIds", codes).open();
        // The yemPurchasecode custom parameter is expected to fill the form's purchase code when
        // it opens.
        assertEquals("C-1", h.value("yem_purchasecode"));
        h.setValue("yem_specifics", "统一改为2RS");
        assertTrue(h.invokeOperation("save").isSuccess());

        // Collects the codes of every stored row carrying the new text and sorts them, so the
        // check does not depend on store order; one row for C-1 and one for C-2 are expected.
        List<String> copies = Store.rows(CHAT).stream().filter(c -> "统一改为2RS".equals(c.getString("yem_specifics")))
                .map(c -> c.getString("yem_purchasecode")).sorted().collect(Collectors.toList());
        assertEquals(List.of("C-1", "C-2"), copies);
        // Each task in the map is counted once: 5401 goes from 0 to 1 and 5402 from 2 to 3.
        assertEquals(1, clarifications(5401));
        assertEquals(3, clarifications(5402));
    }

    /**
     * Builds the panel under test: a plan chat parent whose yem_timespent is set first, then the
     * dynamic flex child with a Container for yem_dataembed that receives the bubbles. Each entry
     * of params becomes a custom parameter of the child before it opens.
     */
    private static FormHost chatPanel(Map<String, Object> params, Integer timeSpent) {
        FormHost parent = new FormHost("yem_pc_planchat").open();
        parent.setValue("yem_timespent", timeSpent);
        FormHost flex = new FormHost("yem_pc_dynamicflex").plugins(PcDynamicFlexFormPlugin.class.getName())
                .control("yem_dataembed", Container.class).parent(parent);
        params.forEach(flex::customParam);
        return flex.open();
    }

    /**
     * Returns the id custom parameter of every form the host recorded as shown, in show order.
     */
    private static List<Object> shownIds(FormHost h) {
        return h.shownForms().stream().map(p -> p.getCustomParams().get("id")).collect(Collectors.toList());
    }

    @Test
    public void theChatPanelShowsOneBubblePerMessageAndTheImportantTabOnlyMarkedOnes() {
        // Only the two type A rows of C-2 become bubbles, in time order; 9403 (type B) is skipped.
        // Each bubble's flag follows the row's yem_isimport (false for 9401, true for 9402), both
        // bubbles are added to the container, and a yem_focus client callback reaches the parent
        // view.
        FormHost all = chatPanel(Map.of("billno", JSONArray.parseArray("[\"C-2\"]")), 5);
        assertEquals(List.of(9401L, 9402L), shownIds(all));
        assertEquals(List.of(false, true), all.shownForms().stream().map(p -> p.getCustomParams().get("flag")).collect(Collectors.toList()));
        assertEquals(2, ((Container) all.control("yem_dataembed")).getAddedControls().size());
        assertTrue(((stubs.host.FormView) all.getView().getParentView()).clientCallBacks.contains("yem_focus"));

        // With istrue set, only marked messages are shown: among the C-2 rows that is 9402 alone,
        // and C-9 has no rows, so it adds nothing.
        FormHost important = chatPanel(Map.of("billno", JSONArray.parseArray("[\"C-2\", \"C-9\"]"), "istrue", true), 5);
        assertEquals(List.of(9402L), shownIds(important));
    }

    /**
     * Opens a single bubble for one chat row id, declaring the attachment panels, hyperlink and
     * label controls the plugin works with.
     */
    private static FormHost bubble(long id) {
        return new FormHost("yem_pc_chat").plugins(PcChatFormPlugin.class.getName()).control("yem_attachmentleft", AttachmentPanel.class)
                .control("yem_attachmentright", AttachmentPanel.class).control("yem_hyperlinkap", Hyperlink.class)
                .control("yem_labelap", Label.class).customParam("id", id).open();
    }

    @Test
    public void anothersMessageShowsLeftAndItsMarkIconSavesTheImportantFlag() {
        // 9401 belongs to user 11, not to the user who owns 9402, so it renders on the left: the
        // right-hand message is hidden and the unmarked icon yem_vectorap1 is visible.
        FormHost left = bubble(9401);
        assertEquals(Boolean.FALSE, left.visible("yem_messageright"));
        assertEquals(Boolean.TRUE, left.visible("yem_vectorap1"));
        // Clicking the unmarked icon must persist yem_isimport = true to the stored row and switch
        // the bubble to the marked icon yem_vectorap2.
        left.click("yem_vectorap1");
        assertTrue(Store.get(CHAT, 9401L).getBoolean("yem_isimport"));
        assertEquals(Boolean.TRUE, left.visible("yem_vectorap2"));

        // 9402 is the viewer's own, already marked message, so the left side is hidden. Clicking
        // its marked icon yem_vectorap11 clears the stored flag and swaps in the unmarked icon
        // yem_vectorap.
        FormHost own = bubble(9402);
        assertEquals(Boolean.FALSE, own.visible("yem_messageleft"));
        own.click("yem_vectorap11");
        assertFalse(Store.get(CHAT, 9402L).getBoolean("yem_isimport"));
        assertEquals(Boolean.FALSE, own.visible("yem_vectorap11"));
        assertEquals(Boolean.TRUE, own.visible("yem_vectorap"));
    }

    @Test
    public void openingATransmitRecordMarksItsNumberReadAndTransmitAddsOneUnreadPerUser() {
        // Two unread (B) transmit rows share number LZ-1. Opening 9501 is expected to mark 9502
        // read (A) as well, so reading applies to every row with the same number.
        put("yem_pc_tramitdetais", "{\"id\": 9501, \"billno\": \"LZ-1\", \"yem_pruniqecode\": \"C-2\", \"yem_isread\": \"B\"}");
        put("yem_pc_tramitdetais", "{\"id\": 9502, \"billno\": \"LZ-1\", \"yem_pruniqecode\": \"C-2\", \"yem_isread\": \"B\"}");
        FormHost h = new FormHost("yem_pc_tramitdetais").bill().plugins(PcTramitdetaisBillPlugin.class.getName())
                .data(Store.get("yem_pc_tramitdetais", 9501L)).open();
        assertEquals("A", Store.get("yem_pc_tramitdetais", 9502L).getString("yem_isread"));

        // The transmit dialog's close callback returns two users and a description. After opening,
        // both seeded rows are already A, so the rows still at B are exactly the new ones: one per
        // chosen user, each carrying C-2.
        h.itemClick("tbmain", "yem_transmit");
        h.closedCallBack("yem_pc_transmit", Map.of("yem_tramituser", mul("yem_tramituser", "bos_user", 1, 11), "yem_tramitdesc", "请确认"));
        List<DynamicObject> added = Store.rows("yem_pc_tramitdetais").stream().filter(r -> "B".equals(r.getString("yem_isread"))).collect(Collectors.toList());
        assertEquals(2, added.size());
        assertEquals("C-2", added.get(0).getString("yem_pruniqecode"));
    }

    @Test
    public void theSlideChatOpensThePanelForTheCodesAndRefreshesTheCallerOnClose() {
        // A plain form whose page id is passed later to sideslippingFlex; the refresh is expected
        // to land on its view.
        FormHost caller = new FormHost("yem_pc_tramitdetais").open();
        FormHost slide = new FormHost("yem_pc_planchat").plugins(PcPlantChatFormPlugin.class.getName())
                .control("yem_tabap", kd.bos.form.container.Tab.class).open();
        // afterShowSlideBill with a billno list opens the dynamic flex panel and forwards the list
        // unchanged as its billno parameter.
        slide.customEvent("afterShowSlideBill", "afterShowSlideBill", "{\"params\": {\"billno\": [\"C-2\"]}}");
        FormShowParameter shown = slide.lastShownForm();
        assertEquals("yem_pc_dynamicflex", shown.getFormId());
        assertEquals("[\"C-2\"]", String.valueOf(shown.getCustomParams().get("billno")));

        // sideslippingFlex replaces the panel with the blank flex form and refreshes the view
        // whose page id it receives.
        slide.customEvent("sideslippingFlex", "sideslippingFlex", "{\"params\": {\"pageId\": \"" + caller.getView().getPageId() + "\"}}");
        assertEquals("yem_pc_blankflex", slide.lastShownForm().getFormId());
        assertTrue(caller.getView().operations.contains("refresh: success"));
    }
}
