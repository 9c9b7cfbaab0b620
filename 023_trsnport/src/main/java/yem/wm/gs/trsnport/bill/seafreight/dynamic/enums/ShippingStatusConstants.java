/*
 * Enumerates shipment tracking milestones, each carrying a two-digit code, a short code equal to
 * its constant name, and English and Chinese labels. fromShortCode maps an incoming short code
 * back to a constant. getSeaInTransitCodes and isInShipping together decide whether a status falls
 * in the ocean leg, from loading on board to arrival at the discharge port.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic.enums;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 船运状态
 *
 */
public enum ShippingStatusConstants {
    /**
     * The two-digit codes run from 01 to 42 in declaration order, so sorting by code gives the
     * same order as ordinal(); a constant inserted mid-list needs both kept in step.
     */
    BKCF("01", "BKCF", "Booked", "订舱"),
    STSP("02", "STSP", "Empty Pickup", "提空箱"),
    FDLB("03", "FDLB", "Feeder Vessel Loaded on board", "支线装船"),
    FDDP("04", "FDDP", "Feeder Deprtured", "支线开航"),
    FDBA("05", "FDBA", "Feeder Arrived", "支线抵港"),
    FDDC("06", "FDDC", "Discharged from Feeder", "支线卸船"),
    CGGI("07", "CGGI", "Cargo Loaded", "装箱"),
    CLOD("08", "CLOD", "Container Sealed", "封箱"),
    ERDP("09", "ERDP", "OB INTERMODAL DEPARTED", "铁运发车"),
    ERAR("10", "ERAR", "OB INTERMODAL ARRIVED", "铁运到达"),
    FCGI("11", "FCGI", "Cargo Received from Yard", "重箱返场/入货"),
    CYTC("12", "CYTC", "Gate out from Yard", "集港"),
    GITM("13", "GITM", "Gate In to POL Terminal", "起运港进场"),
    PASS("14", "PASS", "Customs Release", "海关放行"),
    CUIP("15", "CUIP", "Customs Inspection", "查验"),
    SUOT("16", "SUOT", "Outbound Customs Shut Out", "退关"),
    TMPS("17", "TMPS", "Terminal Release", "码头放行"),
    TMUT("18", "TMUT", "Outbound Cancelled", "退载"),
    LOBD("19", "LOBD", "Loaded on Board at Port of Loading", "装船"),
    DLPT("20", "DLPT", "Departure from Port of Loading", "离港"),
    TSBA("21", "TSBA", "Arrived at Transhipment Port", "中转抵港"),
    TSDC("22", "TSDC", "Discharged from Transhipment Port", "中转卸船"),
    TRDP("23", "TRDP", "TRUCK DEPARTURE", "卡车离开"),
    TRAR("24", "TRAR", "TRUCK ARRIVAL", "卡车抵达"),
    TSLB("25", "TSLB", "Loaded on Board at Transhipment Port", "中转装船"),
    TSDP("26", "TSDP", "Departured from Transhipment Port", "中转开航"),
    BDAR("27", "BDAR", "Arrived at Port of Discharge", "目的港抵港"),
    DSCH("28", "DSCH", "Discharged at Port of Discharge", "目的港卸船"),
    DGOT("29", "DGOT", "Gate out from POD", "目的港码头出场"),
    DCRL("30", "DCRL", "Destination Customs Released", "目的港海关放行"),
    IRLB("31", "IRLB", "Loaded on Rail at Inbound Rail Origin", "进口铁运装箱"),
    IRDP("32", "IRDP", "Inbound Rail Departured", "进口铁运发车"),
    IRAR("33", "IRAR", "Inbound Rail Arrived", "进口铁运到站"),
    IRDS("34", "IRDS", "Unloaded From Rail at Inbound Rail Destination", "进口铁运卸箱"),
    PDAR("35", "PDAR", "Arrived on Place of Delivery", "抵达交货地"),
    PDDS("36", "PDDS", "Discharged on Place of Delivery", "交货地卸箱"),
    PDRC("37", "PDRC", "RECEIVED FOR IMPORT TRANSFER", "交货地收货"),
    CGRL("38", "CGRL", "Carrier Cargo Release", "船东放货"),
    CTUP("39", "CTUP", "Container Unpacking", "目的港集装箱拆箱"),
    STCS("40", "STCS", "Gate Out from Inbound CY for Delivery to Consignee", "货主提柜/货"),
    RCVE("41", "RCVE", "Empty Container Returned", "还空箱"),
    END("42", "END", "Tracking Finished", "结束跟踪"),
    ;

    ShippingStatusConstants(String code, String shortCode, String enName, String cnName) {
        this.code = code;
        this.shortCode = shortCode;
        this.enName = enName;
        this.cnName = cnName;
    }

    private final String code;
    private final String shortCode;
    private final String enName;
    private final String cnName;

    public String getCode() {
        return code;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getEnName() {
        return enName;
    }

    public String getCnName() {
        return cnName;
    }

    /**
     * 根据短code获取
     *
     * @param shortCode
     * @return
     */
    public static ShippingStatusConstants fromShortCode(String shortCode) {
        // Scans values() linearly and compares case-insensitively, so "lobd" returns LOBD. An
        // unknown code or a null argument matches nothing and yields null, so callers must handle
        // null.
        for (ShippingStatusConstants status : ShippingStatusConstants.values()) {
            if (status.getShortCode().equalsIgnoreCase(shortCode)) {
                return status;
            }
        }
        return null;
    }

    public static Set<String> getSeaInTransitCodes() {
        // Builds a fresh mutable HashSet on each call holding the seven short codes from LOBD
        // through BDAR, including the transhipment steps. Changes a caller makes to it do not
        // affect later calls.
        return Sets.newHashSet(LOBD.getShortCode(),
                DLPT.getShortCode(),
                TSBA.getShortCode(),
                TSDC.getShortCode(),
                TSLB.getShortCode(),
                TSDP.getShortCode(),
                BDAR.getShortCode());
    }

    public static Boolean isInShipping(ShippingStatusConstants status) {
        Set<String> sea = ShippingStatusConstants.getSeaInTransitCodes();
        // Matches by short code against that set: TSDC gives true, while DSCH (discharged at
        // destination) gives false. status must be non-null because getShortCode is called on it.
        return sea.contains(status.getShortCode());
    }

}
