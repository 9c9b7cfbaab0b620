/*
 * Mutable state for one lot code rule: the rule id and its lines, the material, serial-number
 * settings (target field, length, step, last value) and the outcome. isRight starts true and msg
 * starts as an empty builder, so a new object reads as successful with no message until something
 * changes it. The entry list and the message builder are handed out and replaced by reference, so
 * changes made through them affect this object.
 */
package yem.wm.fw.common.module.bill.lotnum.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 批号规则对象
 */
public class LotCodeRuleInfo {
    /**
     * 是否运行成功
     */
    private boolean isRight = true;
    /**
     * 规则id
     */
    private Object ruleId;
    /**
     * 规则设置序号
     */
    private int seq;
    /**
     * 规则明细
     */
    private List<LotCodeRuleEntryInfo> entry = new ArrayList<>();
    /**
     * 流水号写入属性字段
     */
    private String propCol;
    /**
     * 是否有流水号字段
     */
    private boolean isHaveSerial;
    /**
     * 是否仅按物料数字作为流水号
     */
    private boolean isMatNumOnly;
    /**
     * 物料id
     */
    private Object materialId;
    /**
     * 规则设置值
     */
    private String settingValue;
    /**
     * 流水号长度
     */
    private int lenth;
    /**
     * 流水号增量步伐
     */
    private int step;
    /**
     * 最后的流水号
     */
    private String serialNum;
    /**
     * 提示消息
     */
    private StringBuilder msg = new StringBuilder();


    /**************
     * Get Set
     *****************/

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Replaces the builder itself, and later appendMsg calls write into the new one.
     */
    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg.toString();
    }

    /**
     * Appends with no separator: appending "a" and then "b" makes getMsg() return "ab".
     */
    public void appendMsg(String msg) {
        this.msg.append(msg);
    }

    public boolean isRight() {
        return isRight;
    }

    public void setRight(boolean isRight) {
        this.isRight = isRight;
    }

    public Object getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Object materialId) {
        this.materialId = materialId;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Returns the live list, so lines added through it become part of the rule.
     */
    public List<LotCodeRuleEntryInfo> getEntry() {
        return entry;
    }

    public void setEntry(List<LotCodeRuleEntryInfo> entry) {
        this.entry = entry;
    }

    public String getPropCol() {
        return propCol;
    }

    public void setPropCol(String propCol) {
        this.propCol = propCol;
    }

    public boolean isHaveSerial() {
        return isHaveSerial;
    }

    public void setHaveSerial(boolean isHaveSerial) {
        this.isHaveSerial = isHaveSerial;
    }

    public boolean isMatNumOnly() {
        return isMatNumOnly;
    }

    public void setMatNumOnly(boolean isMatNumOnly) {
        this.isMatNumOnly = isMatNumOnly;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    /**
     * A plain int, 0 until set.
     */
    public int getLenth() {
        return lenth;
    }

    public void setLenth(int lenth) {
        this.lenth = lenth;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Stored as text rather than a number, so it is returned exactly as it was set.
     */
    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }
}
