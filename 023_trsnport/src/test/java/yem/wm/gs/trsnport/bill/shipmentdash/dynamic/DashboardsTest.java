/*
 * Exercises the shipment and car-ship dashboard plugins and the demo map plugin on a FormHost that
 * records chart refreshes, entry values and the messages posted to the embedded IFrame. Both
 * dashboards open on the same layout with five blank entry rows, and the plugin writes its preset
 * data into them. Ship drawing waits for a map-loaded custom event that carries the view's own
 * page id. The demo map draws only after its registered client callback fires.
 */
package yem.wm.gs.trsnport.bill.shipmentdash.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.IFrame;
import stubs.host.FormHost;

/** 运输看板与演示地图：预置数据的饼图、柱状图、明细行，地图加载后绘制船舶；演示地图绘制轨迹与船舶。 */
public class DashboardsTest {

    /**
     * Every chart and the IFrame are registered before open(), so the plugin finds typed controls
     * while loading; the car-ship test checks that the five seeded entry rows are still five
     * afterwards.
     */
    private static FormHost dashboard(String plugin) {
        return new FormHost("yem_gs_shipmentdash").plugins(plugin)
                .control("yem_barchartap", HistogramChart.class).control("yem_piechart1", PieChart.class)
                .control("yem_piechart2", PieChart.class).control("yem_piechart3", PieChart.class)
                .control("yem_iframe", IFrame.class)
                .data("{\"yem_entryentity\": [{}, {}, {}, {}, {}]}").open();
    }

    /**
     * Returns the message types in the order they were posted to the IFrame, so a test can check
     * that nothing is drawn early and that drawing follows an exact sequence.
     */
    private static List<String> types(FormHost h) {
        return h.<IFrame>control("yem_iframe").getMessages().stream().map(IFrameMessage::getType).collect(Collectors.toList());
    }

    @Test
    public void shipmentDashboardFillsChartsAndRowsThenDrawsShipsWhenTheMapHasLoaded() {
        FormHost h = dashboard(ShipmentDashboardFormPlugin.class.getName());
        // The map page receives the form's page id in its query string; the custom event below
        // must carry that same id to be acted on.
        assertTrue(h.<IFrame>control("yem_iframe").getSrc().endsWith("?pageId=" + h.getView().getPageId()));
        assertEquals(1, h.<HistogramChart>control("yem_barchartap").getRefreshCount());
        assertEquals("EVER GIVEN", h.value("yem_textfield4", 1));
        assertEquals("5", h.value("yem_textfield8", 0));
        assertTrue(types(h).isEmpty());

        h.customEvent(h.getView().getPageId(), "invokeCustomEvent", "{\"content\": {\"event\": \"map-loaded\"}}");
        assertTrue(types(h).contains("DRAW_SHIP"));
    }

    @Test
    public void carShipDashboardAndDemoMap() {
        FormHost car = dashboard("yem.wm.gs.trsnport.bill.catshipdash.dynamic.CarShipDashboardFormPlugin");
        assertEquals(5, car.getModel().getEntryRowCount("yem_entryentity"));
        // An event tagged with a different page id is ignored, so no drawing message is posted.
        car.customEvent("other-page", "invokeCustomEvent", "{\"content\": {\"event\": \"map-loaded\"}}");
        assertTrue(types(car).isEmpty());

        FormHost map = new FormHost("yem_gs_map").plugins("yem.wm.gs.trsnport.bill.map.dynamic.GsMapFormPlugin")
                .control("yem_iframe", IFrame.class).open();
        // Opening only registers the map-init callback; the three drawing messages follow once it
        // fires, with the view set first and the trajectory before the ship.
        assertEquals(List.of("map-init"), map.getView().clientCallBacks);
        map.clientCallBack("map-init");
        assertEquals(List.of("SET_VIEW", "DRAW_TRAJECTORY", "DRAW_SHIP"), types(map));
    }
}
