/*
 * Maps one-letter demand status codes to display names, and lets callers look a constant up by its
 * code.
 */
package yem.wm.pc.common.utils.Enum;

import kd.bos.dataentity.resource.ResManager;

public enum PcDemandStateEnum {

    /**
     * The first five names are loaded through ResManager.loadKDString with a resource key and
     * default text, once when the enum initialises. The constants after them use fixed text.
     */
    REQ_WAIT_DISTRIBUTED("A", ResManager.loadKDString("需求待分配", "PscDemandStateEnum_0", "yem-pur", new Object[0])),
    PLANNER_WAIT_DIS_PUR("C", ResManager.loadKDString("计划员待分配采购", "PscDemandStateEnum_2", "yem-pur", new Object[0])),
    PUR_WAIT_DIS_BUYER("E", ResManager.loadKDString("采购待分配采购员", "PscDemandStateEnum_4", "yem-pur", new Object[0])),
    PUR_WAIT_EXECU("G", ResManager.loadKDString("采购待处理", "PscDemandStateEnum_6", "yem-pur", new Object[0])),
    PUR_WAIT_HANDLE("N",ResManager.loadKDString("采购待执行", "PscDemandStateEnum_11", "yem-pur", new Object[0])),
    PUR_TASK_CANCELLATION("M","任务作废"),
    PUR_TASK_CANCEL_SCENE("O","任务关闭-现场发起"),
    PUR_TASK_CANCEL_PLAN("P","任务关闭-计划发起"),
    SRC_PENDING_TENDER("Q","待定标"),
    SRC_CALIBRATION("R","已定标"),
    ;

    private final String status;
    private final String name;

    PcDemandStateEnum(String status, String name){
        this.name=name;
        this.status = status;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument. It returns null when nothing matches, including for a null argument. Because it is
     * an instance method, it must be called on an existing constant.
     */
    public PcDemandStateEnum getStatus(String status) {
        for(PcDemandStateEnum value:PcDemandStateEnum.values()){
            if(value.getStatus().equals(status)){
                return value;
            }
        }
        return null;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }
}
