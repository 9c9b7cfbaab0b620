/*
 * Field description for an entry table, adding the table's cell fields and the bill marks, both
 * held as lists set from outside.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.io.Serializable;
import java.util.List;

import kd.bos.form.control.model.WebOfficeMark;

/**
 * @className: EntryWO
 * @description: 分录字段参数
 */
public class EntryWO extends EntityWO implements Serializable{

    /**
     * Neither list is initialised here, so both stay null until set.
     */
    private List<EntityWO> cells;//table cell
    private List<WebOfficeMark> billMarks;//bill marks

    public List<EntityWO> getCells() {
        return cells;
    }

    public void setCells(List<EntityWO> cells) {
        this.cells = cells;
    }

    public List<WebOfficeMark> getBillMarks() {
        return billMarks;
    }

    public void setBillMarks(List<WebOfficeMark> billMarks) {
        this.billMarks = billMarks;
    }
}
