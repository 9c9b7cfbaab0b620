/*
 * Holds one leg of a shipment's track as a plain mutable bean with no logic of its own. It keeps
 * the vessel name and voyage, a start and end time stored as plain strings, flags for whether the
 * leg starts or ends a relay, a status from ShippingStatusConstants and a container number.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic.dto;

import yem.wm.gs.trsnport.bill.seafreight.dynamic.enums.ShippingStatusConstants;

/**
 * 轨迹信息
 */
public class TrajectoryInfo {

    /**
     * 船名
     */
    private String shipName;

    /**
     * 开始时间
     */
    private String startTime;

    /**
     * 结束时间
     */
    private String endTime;

    /**
     * 船航次
     */
    private String voyage;

    /**
     * 是否中转起点
     */
    private Boolean isRelayStart;

    /**
     * 是否中转终点
     */
    private Boolean isRelayEnd;

    /**
     * 状态代码
     */
    private ShippingStatusConstants statusCd;

    /**
     * 箱号
     */
    private String boxNumber;

    public TrajectoryInfo() {

    }

    /**
     * Fills every field except boxNumber, which stays null until setBoxNumber is called. The relay
     * flags are boxed, so null is possible and is distinct from false.
     */
    public TrajectoryInfo(String shipName, String startTime, String endTime, String voyage, Boolean isRelayStart, Boolean isRelayEnd, ShippingStatusConstants statusCd) {
        this.shipName = shipName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.voyage = voyage;
        this.isRelayStart = isRelayStart;
        this.isRelayEnd = isRelayEnd;
        this.statusCd = statusCd;
    }

    public String getShipName() {
        return shipName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getVoyage() {
        return voyage;
    }

    public void setVoyage(String voyage) {
        this.voyage = voyage;
    }

    /**
     * The getter and setter for isRelayStart (and likewise isRelayEnd) drop the "is" prefix, so
     * bean-based tools that map by accessor name see properties called relayStart and relayEnd.
     */
    public Boolean getRelayStart() {
        return isRelayStart;
    }

    public void setRelayStart(Boolean relayStart) {
        isRelayStart = relayStart;
    }

    public Boolean getRelayEnd() {
        return isRelayEnd;
    }

    public void setRelayEnd(Boolean relayEnd) {
        isRelayEnd = relayEnd;
    }

    public ShippingStatusConstants getStatusCd() {
        return statusCd;
    }

    public void setStatusCd(ShippingStatusConstants statusCd) {
        this.statusCd = statusCd;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }
}
