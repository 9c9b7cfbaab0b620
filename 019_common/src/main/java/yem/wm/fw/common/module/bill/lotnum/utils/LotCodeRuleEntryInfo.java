/*
 * Holds one line of a lot code rule: its sequence number, a separator string, the item type, the
 * item value and a flag. It is a plain data holder; the constructor and setters store values
 * without checking them.
 */
package yem.wm.fw.common.module.bill.lotnum.utils;

/**
 * 批号规则明细参数
 */
public class LotCodeRuleEntryInfo {

    /**
     * Leaves seq at 0, the strings and type null, and the flag false until setters run.
     */
    public LotCodeRuleEntryInfo() {

    }

    public LotCodeRuleEntryInfo(int seq, String splitsign, LotCodeItemTypeEnum propType, String propValue, boolean isNumAccord) {
        this.seq = seq;
        this.splitsign = splitsign;
        this.propType = propType;
        this.propValue = propValue;
        this.isNumAccord = isNumAccord;
    }

    /**
     * 序号
     */
    private int seq;

    /**
     * 分隔符
     */
    private String splitsign;

    /**
     * 字段类型
     */
    private LotCodeItemTypeEnum propType;

    /**
     * 字段值
     */
    private String propValue;

    /**
     * Set through the constructor or setNumAccord and read through isNumAccord; false by default.
     */
    private boolean isNumAccord;


    /**************
     * Get Set
     *****************/

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSplitsign() {
        return splitsign;
    }

    public void setSplitsign(String splitsign) {
        this.splitsign = splitsign;
    }

    public LotCodeItemTypeEnum getPropType() {
        return propType;
    }

    public void setPropType(LotCodeItemTypeEnum propType) {
        this.propType = propType;
    }

    public String getPropValue() {
        return propValue;
    }

    public void setPropValue(String propValue) {
        this.propValue = propValue;
    }

    public boolean isNumAccord() {
        return isNumAccord;
    }

    public void setNumAccord(boolean isNumAccord) {
        this.isNumAccord = isNumAccord;
    }


}
