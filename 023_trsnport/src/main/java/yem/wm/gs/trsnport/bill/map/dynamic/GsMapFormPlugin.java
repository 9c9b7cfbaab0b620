/*
 * Drives a map page hosted in the form's IFrame control: after data binding it points the IFrame
 * at the map URL, then one second later sends a view setting, a preset vessel trajectory and a
 * preset ship marker. Each drawing method fills a MapMessage with a type and a payload, and
 * sendPostMessage wraps it in an IFrameMessage posted to the same control. The MAP constant is
 * both the IFrame source and the origin of every posted message. The call order is fixed:
 * afterBindData loads the page, the "map-init" client callback draws on it, and the "load_data"
 * operation can redraw the trajectory later.
 */
package yem.wm.gs.trsnport.bill.map.dynamic;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.IFrameMessage;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.compress.utils.Lists;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.YEM;
import yem.wm.gs.service.map.dal.ArrowStyle;
import yem.wm.gs.service.map.dal.MapMessage;
import yem.wm.gs.service.map.dal.MarkData;
import yem.wm.gs.service.map.dal.MarkerStyle;
import yem.wm.gs.service.map.dal.SetViewData;
import yem.wm.gs.service.map.dal.TrajectoryData;
import yem.wm.gs.service.map.dal.TrajectoryPoint;
import yem.wm.gs.service.map.enums.MapMessageType;
import yem.wm.gs.service.map.enums.ShowTypeEnums;

/**
 * <h1>轨迹动图表单插件</h1>
 * <hr>
 * ——————————————————————
 * 配置环境
 * <ol>
 * <li>form表单上放置IFrame控件，标识为{@code "yem_iframe"}.</li>
 * </ol>
 */

public class GsMapFormPlugin extends AbstractFormPlugin {

    /**
     * Map page address, read in two places: loadEmptyMap sets it as the IFrame source and
     * sendPostMessage sets it as the message origin. Changing it here changes both together.
     */
    private final String MAP = "https://tiles.example?plugin=GsMapFormPlugin";

    /**
     * Loads the page first and only then schedules the "map-init" client callback 1000 ms later,
     * so the drawing messages are posted after the IFrame has had time to load. If the IFrame
     * control is missing, loadEmptyMap throws before the callback is registered, and no drawing is
     * attempted.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 地图iframe加载
        loadEmptyMap();

        // 延迟1000ms td trigger map-init
        getView().addClientCallBack("map-init", 1000);

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Client callbacks arrive here by name. Only "map-init", the name scheduled in
        // afterBindData, triggers drawing; other names fall through without any action.
        String name = e.getName();
        // Order inside this branch: the view is set before the trajectory and the ship are drawn.
        // The trajectory payload turns off auto-centering, so this view is the one the user first
        // sees.
        if ("map-init".equals(name)) {

            // 地图校正(地图在初始化时可能因为iframe异常而显示未对其片区)
            setMapCenter();

            // 初始化轨迹数据
            initPresetTrajectory();

            // 初始化船舶信息
            initPresetShip();

        }

    }

    /**
     * 设置地图显示范围
     */
    private void setMapCenter() {
        // Builds a SET_VIEW message with zoom 5 and a fixed latitude/longitude center. Because
        // sendPostMessage uses the enum name, the IFrame receives the type string "SET_VIEW".
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.SET_VIEW);

        SetViewData data = new SetViewData();
        data.setZoom(5);
        data.setLatitude(34.25721057315292);
        data.setLongitude(108.9467458659389);
        message.setPayload(data);

        sendPostMessage(message);
    }


    /**
     * 初始化默认轨迹（海上任意点）
     */
    private void initPresetTrajectory() {
        // Builds one DRAW_TRAJECTORY message. The trajectory is a fixed list of points in which
        // some points get special markers and hover popups before the list is attached to the
        // payload.
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.DRAW_TRAJECTORY);

        // Each call uses a new random UUID as the trajectory id. When "load_data" calls this
        // method again, the second trajectory therefore carries a different id from the one drawn
        // at startup.
        TrajectoryData payload = new TrajectoryData();

        // 轨迹id
        payload.setTrajectoryId(UUID.randomUUID().toString());

        // 轨迹名称
        payload.setName("XXX轨迹");

        // 轨迹颜色
        payload.setColor("red");

        // 轨迹粗细
        payload.setWeight(3);

        // 不透明度
        payload.setOpacity(100d);

        // 不自动调整地图视图至轨迹中心
        payload.setAutoAdjustCenter(Boolean.FALSE);

        // Points are kept in insertion order, which is the drawing order. Index 0 becomes the
        // start point and the last index becomes the end point below. The list built here has 200
        // entries, indices 0 to 199.
        List<TrajectoryPoint> data = new ArrayList<>();

        // 轨迹坐标
        data.add(new TrajectoryPoint("30.9588683", "123.2936117"));
        data.add(new TrajectoryPoint("30.9850283", "123.291855"));
        data.add(new TrajectoryPoint("31.0137967", "123.2910783"));
        data.add(new TrajectoryPoint("30.8988133", "123.2027583"));
        data.add(new TrajectoryPoint("30.8328883", "123.0018833"));
        data.add(new TrajectoryPoint("30.637465", "122.9884683"));
        data.add(new TrajectoryPoint("30.4903467", "122.882045"));
        data.add(new TrajectoryPoint("30.48384", "122.6627317"));
        data.add(new TrajectoryPoint("30.46968", "122.5015667"));
        data.add(new TrajectoryPoint("30.4689783", "122.5009383"));
        data.add(new TrajectoryPoint("30.4691533", "122.499105"));
        data.add(new TrajectoryPoint("30.468985", "122.499385"));
        data.add(new TrajectoryPoint("30.468925", "122.498865"));
        data.add(new TrajectoryPoint("30.468795", "122.4993717"));
        data.add(new TrajectoryPoint("30.4687667", "122.4996367"));
        data.add(new TrajectoryPoint("30.4688017", "122.500375"));
        data.add(new TrajectoryPoint("30.4691467", "122.5006517"));
        data.add(new TrajectoryPoint("30.5112667", "122.497325"));
        data.add(new TrajectoryPoint("30.546175", "122.35846"));
        data.add(new TrajectoryPoint("30.5633767", "122.2311367"));
        data.add(new TrajectoryPoint("30.628835", "122.0400367"));
        data.add(new TrajectoryPoint("30.653915", "122.0166467"));
        data.add(new TrajectoryPoint("30.654035", "122.016555"));
        data.add(new TrajectoryPoint("30.6540883", "122.0165667"));
        data.add(new TrajectoryPoint("30.65387", "122.0166283"));
        data.add(new TrajectoryPoint("30.6538983", "122.016605"));
        data.add(new TrajectoryPoint("30.654025", "122.0165483"));
        data.add(new TrajectoryPoint("30.6538983", "122.0165533"));
        data.add(new TrajectoryPoint("30.6539617", "122.01638"));
        data.add(new TrajectoryPoint("30.6539517", "122.0165533"));
        data.add(new TrajectoryPoint("30.6539333", "122.0166167"));
        data.add(new TrajectoryPoint("30.6539267", "122.0165483"));
        data.add(new TrajectoryPoint("30.653935", "122.0166467"));
        data.add(new TrajectoryPoint("30.6539717", "122.0165617"));
        data.add(new TrajectoryPoint("30.6540033", "122.0166533"));
        data.add(new TrajectoryPoint("30.653955", "122.016675"));
        data.add(new TrajectoryPoint("30.6539533", "122.0166467"));
        data.add(new TrajectoryPoint("30.6539183", "122.0165733"));
        data.add(new TrajectoryPoint("30.6539383", "122.0166817"));
        data.add(new TrajectoryPoint("30.6538833", "122.0166417"));
        data.add(new TrajectoryPoint("30.6538933", "122.0166083"));
        data.add(new TrajectoryPoint("30.653905", "122.01666"));
        data.add(new TrajectoryPoint("30.5855217", "122.1165567"));
        data.add(new TrajectoryPoint("30.5384067", "122.33779"));
        data.add(new TrajectoryPoint("30.46509", "122.54878"));
        data.add(new TrajectoryPoint("30.4601283", "122.4710683"));
        data.add(new TrajectoryPoint("30.4598533", "122.4706767"));
        data.add(new TrajectoryPoint("30.4596817", "122.4704167"));
        data.add(new TrajectoryPoint("30.4597467", "122.4699167"));
        data.add(new TrajectoryPoint("30.45971", "122.4700983"));
        data.add(new TrajectoryPoint("30.4597", "122.470095"));
        data.add(new TrajectoryPoint("30.4597633", "122.4703817"));
        data.add(new TrajectoryPoint("30.45994", "122.4707"));
        data.add(new TrajectoryPoint("30.4599367", "122.4707183"));
        data.add(new TrajectoryPoint("30.459905", "122.470655"));
        data.add(new TrajectoryPoint("30.4598467", "122.4706267"));
        data.add(new TrajectoryPoint("30.4598267", "122.4706283"));
        data.add(new TrajectoryPoint("30.4597383", "122.4704067"));
        data.add(new TrajectoryPoint("30.4596117", "122.470235"));
        data.add(new TrajectoryPoint("30.4595383", "122.469925"));
        data.add(new TrajectoryPoint("30.459555", "122.4699033"));
        data.add(new TrajectoryPoint("30.4595867", "122.4697667"));
        data.add(new TrajectoryPoint("30.459585", "122.4696767"));
        data.add(new TrajectoryPoint("30.45961", "122.4700033"));
        data.add(new TrajectoryPoint("30.4597467", "122.4704567"));
        data.add(new TrajectoryPoint("30.459775", "122.4704367"));
        data.add(new TrajectoryPoint("30.4599167", "122.470745"));
        data.add(new TrajectoryPoint("30.4599717", "122.470765"));
        data.add(new TrajectoryPoint("30.4598", "122.4704067"));
        data.add(new TrajectoryPoint("30.4597167", "122.4700767"));
        data.add(new TrajectoryPoint("30.46285", "122.4948817"));
        data.add(new TrajectoryPoint("30.4723133", "122.7092817"));
        data.add(new TrajectoryPoint("30.473105", "123.004575"));
        data.add(new TrajectoryPoint("30.8133133", "123.0137933"));
        data.add(new TrajectoryPoint("31.1400333", "123.00369"));
        data.add(new TrajectoryPoint("31.49396", "123.02069"));
        data.add(new TrajectoryPoint("31.923665", "123.0100217"));
        data.add(new TrajectoryPoint("35.6940567", "121.8339817"));
        data.add(new TrajectoryPoint("35.5717567", "122.0820583"));
        data.add(new TrajectoryPoint("34.317275", "124.43054"));
        data.add(new TrajectoryPoint("33.7919717", "125.7252483"));
        data.add(new TrajectoryPoint("33.7825483", "125.91881"));
        data.add(new TrajectoryPoint("33.77144", "126.1203133"));
        data.add(new TrajectoryPoint("33.7683517", "127.1342517"));
        data.add(new TrajectoryPoint("33.7694733", "127.41395"));
        data.add(new TrajectoryPoint("33.779455", "127.6467167"));
        data.add(new TrajectoryPoint("34.493435", "129.009305"));
        data.add(new TrajectoryPoint("34.5771567", "129.06045"));
        data.add(new TrajectoryPoint("34.577545", "129.0602733"));
        data.add(new TrajectoryPoint("34.5124117", "129.0389267"));
        data.add(new TrajectoryPoint("34.69322", "128.9992833"));
        data.add(new TrajectoryPoint("34.8730667", "128.8885467"));
        data.add(new TrajectoryPoint("35.0537867", "128.783255"));
        data.add(new TrajectoryPoint("35.0773433", "128.8265783"));
        data.add(new TrajectoryPoint("35.0773783", "128.8265933"));
        data.add(new TrajectoryPoint("35.0773817", "128.8264533"));
        data.add(new TrajectoryPoint("35.0773417", "128.826545"));
        data.add(new TrajectoryPoint("35.077335", "128.82665"));
        data.add(new TrajectoryPoint("35.0773367", "128.826605"));
        data.add(new TrajectoryPoint("35.0773617", "128.8265817"));
        data.add(new TrajectoryPoint("35.0773533", "128.8265917"));
        data.add(new TrajectoryPoint("35.0773217", "128.8265933"));
        data.add(new TrajectoryPoint("35.0772967", "128.8265967"));
        data.add(new TrajectoryPoint("35.077335", "128.8266033"));
        data.add(new TrajectoryPoint("35.0773067", "128.8266133"));
        data.add(new TrajectoryPoint("35.0773133", "128.8266283"));
        data.add(new TrajectoryPoint("35.07736", "128.8266167"));
        data.add(new TrajectoryPoint("35.0773517", "128.8266317"));
        data.add(new TrajectoryPoint("35.07736", "128.826595"));
        data.add(new TrajectoryPoint("35.0773717", "128.8266633"));
        data.add(new TrajectoryPoint("35.0773317", "128.826605"));
        data.add(new TrajectoryPoint("35.0773083", "128.826505"));
        data.add(new TrajectoryPoint("35.07734", "128.82662"));
        data.add(new TrajectoryPoint("35.0773117", "128.8267117"));
        data.add(new TrajectoryPoint("35.0773033", "128.8265817"));
        data.add(new TrajectoryPoint("35.077325", "128.826605"));
        data.add(new TrajectoryPoint("35.0773317", "128.826565"));
        data.add(new TrajectoryPoint("35.0772417", "128.8266317"));
        data.add(new TrajectoryPoint("35.0773233", "128.82634"));
        data.add(new TrajectoryPoint("35.0771317", "128.8262883"));
        data.add(new TrajectoryPoint("35.0762867", "128.8262183"));
        data.add(new TrajectoryPoint("34.9759233", "128.8021283"));
        data.add(new TrajectoryPoint("34.8144983", "128.9491683"));
        data.add(new TrajectoryPoint("34.5449717", "129.0197083"));
        data.add(new TrajectoryPoint("34.2522167", "128.9427983"));
        data.add(new TrajectoryPoint("33.9532867", "128.8713883"));
        data.add(new TrajectoryPoint("33.6679283", "128.7512767"));
        data.add(new TrajectoryPoint("33.3622817", "128.6715017"));
        data.add(new TrajectoryPoint("33.066985", "128.5836783"));
        data.add(new TrajectoryPoint("32.6304133", "128.4810667"));
        data.add(new TrajectoryPoint("32.3750733", "128.6442517"));
        data.add(new TrajectoryPoint("32.1317733", "128.8722883"));
        data.add(new TrajectoryPoint("31.8908467", "129.09494"));
        data.add(new TrajectoryPoint("31.64978", "129.31829"));
        data.add(new TrajectoryPoint("31.4043717", "129.5555667"));
        data.add(new TrajectoryPoint("31.2131867", "129.8164683"));
        data.add(new TrajectoryPoint("31.0551583", "130.105515"));
        data.add(new TrajectoryPoint("30.9294083", "130.4095267"));
        data.add(new TrajectoryPoint("30.90364", "130.75433"));
        data.add(new TrajectoryPoint("30.9121883", "131.1032017"));
        data.add(new TrajectoryPoint("30.9474417", "131.4604333"));
        data.add(new TrajectoryPoint("30.9687617", "131.8088967"));
        data.add(new TrajectoryPoint("31.0159633", "132.163715"));
        data.add(new TrajectoryPoint("31.247995", "132.671205"));
        data.add(new TrajectoryPoint("31.46554", "133.1500367"));
        data.add(new TrajectoryPoint("31.7626917", "133.74975"));
        data.add(new TrajectoryPoint("32.0144733", "134.23634"));
        data.add(new TrajectoryPoint("32.1628083", "134.5449033"));
        data.add(new TrajectoryPoint("32.3404033", "134.874545"));
        data.add(new TrajectoryPoint("32.69517", "135.52792"));
        data.add(new TrajectoryPoint("32.8760183", "135.842685"));
        data.add(new TrajectoryPoint("33.0448467", "136.165565"));
        data.add(new TrajectoryPoint("33.3025083", "136.6201433"));
        data.add(new TrajectoryPoint("33.4560617", "136.9071533"));
        data.add(new TrajectoryPoint("33.6133567", "137.2065783"));
        data.add(new TrajectoryPoint("33.7689033", "137.5212683"));
        data.add(new TrajectoryPoint("34.057055", "138.055975"));
        data.add(new TrajectoryPoint("34.1972517", "138.3300767"));
        data.add(new TrajectoryPoint("34.3205233", "138.6099717"));
        data.add(new TrajectoryPoint("34.4426983", "138.889265"));
        data.add(new TrajectoryPoint("34.6311267", "139.1406633"));
        data.add(new TrajectoryPoint("34.8455667", "139.3231083"));
        data.add(new TrajectoryPoint("34.9947317", "139.5530683"));
        data.add(new TrajectoryPoint("35.0312567", "139.6778133"));
        data.add(new TrajectoryPoint("35.16582", "139.777195"));
        data.add(new TrajectoryPoint("35.365755", "139.7015583"));
        data.add(new TrajectoryPoint("35.3979433", "139.679985"));
        data.add(new TrajectoryPoint("35.3978567", "139.6799017"));
        data.add(new TrajectoryPoint("35.3979833", "139.680055"));
        data.add(new TrajectoryPoint("35.3978933", "139.6799917"));
        data.add(new TrajectoryPoint("35.3979317", "139.68002"));
        data.add(new TrajectoryPoint("35.3979867", "139.680295"));
        data.add(new TrajectoryPoint("35.39808", "139.6800367"));
        data.add(new TrajectoryPoint("35.398015", "139.68004"));
        data.add(new TrajectoryPoint("35.398025", "139.68007"));
        data.add(new TrajectoryPoint("35.397825", "139.6800383"));
        data.add(new TrajectoryPoint("35.397935", "139.6799667"));
        data.add(new TrajectoryPoint("35.3979983", "139.6800233"));
        data.add(new TrajectoryPoint("35.3979267", "139.6799683"));
        data.add(new TrajectoryPoint("35.3167083", "139.7177317"));
        data.add(new TrajectoryPoint("35.1358767", "139.749375"));
        data.add(new TrajectoryPoint("34.878295", "139.7131867"));
        data.add(new TrajectoryPoint("34.824485", "140.1104267"));
        data.add(new TrajectoryPoint("34.83338", "140.5767"));
        data.add(new TrajectoryPoint("34.8403583", "141.0306133"));
        data.add(new TrajectoryPoint("34.8395167", "141.5114083"));
        data.add(new TrajectoryPoint("34.8396517", "141.968675"));
        data.add(new TrajectoryPoint("34.8457", "142.4158033"));
        data.add(new TrajectoryPoint("34.8596633", "142.8231917"));
        data.add(new TrajectoryPoint("34.8571483", "143.2248983"));
        data.add(new TrajectoryPoint("34.85771", "143.5928083"));
        data.add(new TrajectoryPoint("34.8698667", "143.9237333"));
        data.add(new TrajectoryPoint("34.8720683", "144.2927533"));
        data.add(new TrajectoryPoint("34.8756183", "144.6121383"));
        data.add(new TrajectoryPoint("34.8793167", "144.9472"));
        data.add(new TrajectoryPoint("34.8695117", "145.3330033"));
        data.add(new TrajectoryPoint("34.8690883", "145.7302483"));
        data.add(new TrajectoryPoint("34.8846167", "146.1008733"));
        data.add(new TrajectoryPoint("34.8402117", "146.4294633"));
        data.add(new TrajectoryPoint("34.79322", "146.7550933"));



        // 添加箭头样式
        payload.setArrowStyle(new ArrowStyle("red", 10, 3));

        // Marks every twentieth point, starting at index 10. With 200 points, i takes the values
        // 10, 30, …, 190, so ten points are styled; indices 0 and 199 are never reached. The start
        // and end styling runs after this loop, so it would still win even if the list length
        // changed and the two ranges overlapped.
        for (int i = 10; i < data.size(); i+=20) {
            TrajectoryPoint p = data.get(i);

            MarkerStyle markerStyle = new MarkerStyle();
            markerStyle.setColor("red");
            markerStyle.setSize(12);

            p.setMarkerStyle(markerStyle);

            // Waypoints get point type "waypoint_time". The start and end points use "start" and
            // "end" instead, so the map page can tell the three kinds apart.
            p.setPointType("waypoint_time");

            // Popup entries go into a HashMap, which does not keep insertion order. The order of
            // the keys in the popup is therefore not the order of these put calls.
            HashMap<String, String> popupData = Maps.newHashMap();
            popupData.put("船名", "XX");
            popupData.put("航次", "XX");
            // The loop index is appended to the ETA and port labels so that each waypoint popup
            // differs. For example, at i = 30 the ETA value becomes "XXXX.XX.30" and the port
            // becomes "XX港口30".
            popupData.put("预抵时间", "XXXX.XX." + i);
            popupData.put("预抵目的港", "XX港口"  + i);
            p.setPopupData(popupData);

            // Waypoint popups are set to show on hover.
            p.setShowType(ShowTypeEnums.HOVER);

            // Every waypoint receives the same current time, formatted by DateUtil, and not a time
            // of its own.
            p.setTimestamp(DateUtil.formatDate(new Date()));
        }



        // Styles the first point in the list as the start: it gets a popup, the "start" type, a
        // title and a green 18 marker.
        TrajectoryPoint startPoint = data.get(0);
        HashMap<String, String> startKVA = Maps.newHashMap();
        startKVA.put("轨迹", "TEST");
        startKVA.put("时间", "2024年12月1日");
        startKVA.put("坐标", "146.4294633, 34.8402117");
        startPoint.setPopupData(startKVA);
        startPoint.setPointType("start");
        startPoint.setPopupTitle("起点");


        MarkerStyle startPointMarker = new MarkerStyle("green", 18);
        startPoint.setMarkerStyle(startPointMarker);


        // Styles the last point (index 199 with the current list) as the end, using data.size() -
        // 1. This throws if the list is ever empty.
        TrajectoryPoint endPoint = data.get(data.size() - 1);
        HashMap<String, String> endKVB = Maps.newHashMap();
        endKVB.put("轨迹", "TEST");
        endKVB.put("速度", "10 节");
        endKVB.put("航向", "10");
        endPoint.setPopupData(endKVB);
        endPoint.setPointType("end");
        endPoint.setPopupTitle("终点");


        // 设置自定义终点样式
        MarkerStyle endPointMarker = new MarkerStyle("orange", 18);
        endPoint.setMarkerStyle(endPointMarker);


        // The points are attached only after all the styling is done. The list is passed to the
        // payload directly, so the points carry the styling set on them above.
        payload.setData(data);

        message.setPayload(payload);

        // 发送消息
        sendPostMessage(message);
    }

    /**
     * 初始化默认船（海上任意点）
     */
    private void initPresetShip() {
        // Builds one DRAW_SHIP message for a single ship marker with an icon and a grouped popup.
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.DRAW_SHIP);

        MarkData data = new MarkData();


        // 船舶PopUp数据
        List<Map<String, String>> fields = Lists.newArrayList();

        // The popup data is a list of four maps. Each map is one group of label/value pairs, and
        // the list order fixes the group order. The pair order inside a group follows HashMap
        // iteration and not the order of these put calls.
        Map<String, String> fieldGpA = Maps.newHashMap();
        fieldGpA.put("MMSI", "MMSI");
        fieldGpA.put("IMONO", "IMONO");
        fieldGpA.put("CALLNO", "呼号");
        fields.add(fieldGpA);

        Map<String, String> fieldGpB = Maps.newHashMap();
        fieldGpB.put("船舶类型", "集装箱货船");
        fieldGpB.put("船长", "500米");
        fieldGpB.put("船宽", "80米");
        fieldGpB.put("艏向", "108°");
        fieldGpB.put("吃水", "24米");
        fields.add(fieldGpB);

        Map<String, String> fieldGpC = Maps.newHashMap();
        fieldGpC.put("航速", "30节");
        fieldGpC.put("航行状态", "在行");
        fieldGpC.put("目的港", "香港-维多利亚港");
        fieldGpC.put("到港时间", "2025年8月1日");
        fields.add(fieldGpC);

        Map<String, String> fieldGpD = Maps.newHashMap();
        fieldGpD.put("数据更新时间", "2025年7月25日");
        fields.add(fieldGpD);

        // The ship gets a new random id on each call, the same way the trajectory does.
        data.setMarkId(UUID.randomUUID().toString());
        data.setMarkName("XX船名称");
        // This position matches the trajectory point at index 187 (34.8457, 142.4158033), so the
        // ship icon sits on the drawn track, near its eastern end.
        data.setLatitude("34.8457");
        data.setLongitude("142.4158033");
        data.setPopupData(fields);
        data.setIconUrl("/assets/image/cargo-ship.png");
        data.setIconWidth(50.0);
        data.setIconHeight(50.0);
        data.setIconScale(1.2);  // 1.2倍缩放
        // The 25 offsets are half of the 50 icon width and height, which puts the icon's center on
        // the coordinate and not its corner.
        data.setIconOffsetX(25.0); // 水平居中
        data.setIconOffsetY(25.0);
        data.setIconAngle(-20.0); // 图标旋转角度
        // Opens the ship popup without any user interaction. Trajectory popups, by contrast, show
        // only on hover.
        data.setDefaultOpenPopup(true);  // 默认弹出Popup

        message.setPayload(data);

        sendPostMessage(message);

    }


    /**
     * 加载空地图
     */
    private void loadEmptyMap() {
        // Checks the control before use: if no "yem_iframe" control is found, a KDBizException
        // stops afterBindData, which means the map-init callback is never scheduled.
        IFrame map = getMap();
        if (YEM.isEmpty(map)) {
            throw new KDBizException("未找到IFrame控件！");
        }

        // Setting the source loads the map page. Messages posted before the page has loaded may
        // not be received, which is why drawing waits for the delayed callback.
        map.setSrc(this.MAP);
    }


    /**
     * 获取IFrame控件
     * @return IFrame
     */
    private IFrame getMap() {
        // Looks up the IFrame control by the key "yem_iframe", the one the form must contain. Both
        // loading and every posted message go through this lookup.
        return this.getControl("yem_iframe");
    }


    /**
     * 发送消息
     * @param data 要发送的数据
     */
    private void sendPostMessage(MapMessage data) {
        // Adapts a MapMessage to the platform's IFrameMessage. The payload object itself becomes
        // the content, and its enum type travels separately as a string.
        IFrameMessage message = new IFrameMessage();

        MapMessageType type = data.getType();
        // The type string is the enum constant name, for example DRAW_TRAJECTORY becomes
        // "DRAW_TRAJECTORY", so renaming an enum constant changes what the map page receives.
        message.setType(type.name());
        message.setContent(data);
        // The origin is set to the same address the IFrame was loaded from.
        message.setOrigin(this.MAP);

        // Unlike loadEmptyMap, there is no null check here. On the map-init path the control has
        // already been checked during afterBindData.
        IFrame map = getMap();
        map.postMessage(message);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        e.getKey();
        e.getEventArgs();
        e.getEventName();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the "load_data" operation key reacts here; all other operations pass through to the
        // parent handling only.
        String operateKey = e.getOperateKey();
        // 点击操作按钮，加载数据
        if ("load_data".equals(operateKey)) {
            // Redraws only the trajectory, under a new random id. The view and the ship are not
            // sent again.
            initPresetTrajectory();
        }
    }
}
