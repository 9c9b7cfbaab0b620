/*
 * Mutable holder for one tracked shipment: six text header values and the list of StepsOption
 * entries that make up its step bar. It has only a no-argument constructor and plain accessors, so
 * callers fill it field by field, and every field starts as null.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.util.List;

import kd.bos.form.control.StepsOption;

/**
 * 货物跟踪信息（跟踪向导表单的表头数据及步骤）
 */
public class Trackinform {
    /**
     * 箱型
     */
    private String container;
    /**
     * 订单号
     */
    private String ordernumber;
    /**
     * 提货时间
     */
    private String pickupgood;
    /**
     * 船名
     */
    private String shipname;
    /**
     * 船公司
     */
    private String shippcompanies;
    /**
     * 备注
     */
    private String remarks;
    /**
     * 跟踪步骤
     */
    private List<StepsOption> stepsOptionParent;

    public Trackinform() {
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public String getPickupgood() {
        return pickupgood;
    }

    /**
     * The pickup time is kept as a String, so its format is whatever the caller stores.
     */
    public void setPickupgood(String pickupgood) {
        this.pickupgood = pickupgood;
    }

    public String getShipname() {
        return shipname;
    }

    public void setShipname(String shipname) {
        this.shipname = shipname;
    }

    public String getShippcompanies() {
        return shippcompanies;
    }

    public void setShippcompanies(String shippcompanies) {
        this.shippcompanies = shippcompanies;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public List<StepsOption> getStepsOptionParent() {
        return stepsOptionParent;
    }

    public void setStepsOptionParent(List<StepsOption> stepsOptionParent) {
        // Stores the caller's list reference itself, so later changes to that list are seen
        // through getStepsOptionParent.
        this.stepsOptionParent = stepsOptionParent;
    }
}
