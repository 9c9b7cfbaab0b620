/*
 * Envelope for one message to the map frame: a MapMessageType, an Object payload and the page id.
 * Because the payload is untyped, readers cast it by message type, as the tests do with
 * TrajectoryData for DRAW_TRAJECTORY.
 */
package yem.wm.gs.service.map.dal;

import yem.wm.gs.service.map.enums.MapMessageType;

/**
 * 地图消息类（发送至地图IFrame的消息体）
 */
public class MapMessage {

    /**
     * 消息类型
     */
    private MapMessageType type;

    /**
     * 消息数据（轨迹、船舶、视图、视野、统计信息等）
     */
    private Object payload;

    /**
     * 页面ID
     */
    private String pageId;

    /**
     * 无参构造函数
     */
    public MapMessage() {
    }

    // Getters and Setters
    public MapMessageType getType() {
        return type;
    }

    public void setType(MapMessageType type) {
        this.type = type;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
