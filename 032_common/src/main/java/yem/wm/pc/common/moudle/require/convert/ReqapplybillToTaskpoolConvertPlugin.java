/*
 * Conversion plugin that auto-assigns each requirement-pool entry (yem_pc_reqpooltpl) produced
 * when requisitions are converted. Entries whose source bill type number is yem_pc_reqapplybill_xm
 * or yem_pc_purestiddemand always start at level "C". Other entries are assigned only if the
 * service-parameter record flagged yem_issingle enables auto allocation, and they start at its
 * yem_assignedto level. autoNormalBill walks down from that level to the first one that has
 * handlers, in the order C, B, A, then overall control. It sets demand states, handler texts and
 * team groups, saves the entry and writes a handling log, then stamps report data and the first
 * allocation time.
 */
package yem.wm.pc.common.moudle.require.convert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.Enum.PcDemandStateEnum;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * @description 申请单转采购需求池核心类
 */
public class ReqapplybillToTaskpoolConvertPlugin extends AbstractConvertPlugIn implements Plugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only target entities with the entity key yem_pc_reqpooltpl are processed.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("yem_pc_reqpooltpl");
        // Loaded on each conversion. A null here turns off auto-assignment for this conversion only.
        DynamicObject reqSet = BusinessDataServiceHelper.loadSingle("yem_pc_servicepara",
                "yem_isautoallocation,yem_assignedto",
                new QFilter[]{new QFilter("yem_issingle", "=", true)});
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject reqPoolData = extendedDataEntity.getDataEntity();
            DynamicObject billType = reqPoolData.getDynamicObject("yem_srcreqbilltype");
            // An entry without a source bill type skips the special case and is handled through
            // the service parameters.
            if (billType != null) {
                String billTypeName = billType.getString("number");
                if ("yem_pc_reqapplybill_xm".equals(billTypeName)
                        || "yem_pc_purestiddemand".equals(billTypeName)) {
                    autoNormalBill(reqPoolData, "C");
                    // continue stops these entries from being assigned a second time by the
                    // service-parameter path.
                    continue;
                }
            }
            //获取服务参数
            if (reqSet != null) {
                // When auto allocation is off, or no parameter record exists, the entry is left
                // unassigned.
                boolean yemDisMode = reqSet.getBoolean("yem_isautoallocation");
                if (yemDisMode) {
                    //获取分配坐席类型
                    String assignedto = reqSet.getString("yem_assignedto");
                    // The assigned-to value becomes the starting case in autoNormalBill; any value
                    // other than C, B or A goes straight to the default branch.
                    autoNormalBill(reqPoolData, assignedto);
                }
            }
        }
    }

    /**
     * 自动分配逻辑，当前级别无人员时顺延到下一级别
     *
     * @param reqPoolData
     * @param assignedto
     */
    private void autoNormalBill(DynamicObject reqPoolData, String assignedto) {
        //领域组
        DynamicObjectCollection yemPendingusern = reqPoolData.getDynamicObjectCollection("yem_pendingusern");
        //计划主管
        DynamicObjectCollection yemEntrygroupn = reqPoolData.getDynamicObjectCollection("yem_entrygroupn");
        //领域小组
        DynamicObjectCollection yemPurgroupn = reqPoolData.getDynamicObjectCollection("yem_purgroupn");
        //采购专员
        DynamicObjectCollection yemEntryoperatorn = reqPoolData.getDynamicObjectCollection("yem_entryoperatorn");
        //专员主管
        DynamicObjectCollection yemPurteamleadern = reqPoolData.getDynamicObjectCollection("yem_purteamleadern");
        //计划员
        DynamicObjectCollection yemPlanusern = reqPoolData.getDynamicObjectCollection("yem_planusern");
        //总控
        DynamicObjectCollection yemOverallcontroln = reqPoolData.getDynamicObjectCollection("yem_overallcontroln");
        // Each case breaks only when its handler collection is non-empty; otherwise control falls
        // through to the next lower level. Example: a start of "C" with no buyers but with buyer
        // leaders runs case "B" and sets PUR_WAIT_DIS_BUYER.
        switch (assignedto) {
            case "C":
                // Level C: buyers exist, so buyer, buyer-leader and planner texts are filled and
                // the state becomes PUR_WAIT_EXECU.
                if (yemEntryoperatorn != null && !yemEntryoperatorn.isEmpty()) {
                    //设置文本数据
                    this.setTextData(yemEntryoperatorn, reqPoolData, "yem_puruserntext");
                    this.setTextData(yemPurteamleadern, reqPoolData, "yem_purleaderntext");
                    this.setTextData(yemPlanusern, reqPoolData, "yem_planuserntext");
                    //设置需求状态
                    reqPoolData.set("yem_demandstate", PcDemandStateEnum.PUR_WAIT_EXECU.getStatus());
                    reqPoolData.set("yem_newdemandstate", PcDemandStateEnum.PUR_WAIT_EXECU.getStatus());
                    // Level C stamps the planner, overall-audit and buyer-leader dates together.
                    reqPoolData.set("yem_newplannerdate", new Date());
                    reqPoolData.set("yem_newoverauditdate", new Date());
                    reqPoolData.set("yem_newpurleaderdate", new Date());
                    //领域小组
                    this.setTeamMultipleData(yemEntryoperatorn, yemPurgroupn);
                    //计划主管
                    this.setTeamMultipleData(yemPlanusern, yemEntrygroupn);
                    //设置组织班组
                    PcRequestTaskUtil.setMultipleChoiceData(yemEntryoperatorn, yemPendingusern);
                    //保存任务池
                    SaveServiceHelper.save(new DynamicObject[]{reqPoolData});
                    //记录提交日志
                    this.recordOperationNote(reqPoolData, reqPoolData.getPkValue(), yemEntryoperatorn);
                    break;
                }
            // Level B fills only the buyer-leader and planner texts, and stamps the planner and
            // overall-audit dates but not the buyer-leader date.
            case "B":
                if (yemPurteamleadern != null && !yemPurteamleadern.isEmpty()) {
                    //设置文本数据
                    this.setTextData(yemPurteamleadern, reqPoolData, "yem_purleaderntext");
                    this.setTextData(yemPlanusern, reqPoolData, "yem_planuserntext");

                    //设置需求状态
                    reqPoolData.set("yem_demandstate", PcDemandStateEnum.PUR_WAIT_DIS_BUYER.getStatus());
                    reqPoolData.set("yem_newdemandstate", PcDemandStateEnum.PUR_WAIT_DIS_BUYER.getStatus());
                    reqPoolData.set("yem_newplannerdate", new Date());
                    reqPoolData.set("yem_newoverauditdate", new Date());

                    //领域小组
                    this.setTeamMultipleData(yemPurteamleadern, yemPurgroupn);
                    //计划主管
                    this.setTeamMultipleData(yemPlanusern, yemEntrygroupn);
                    //设置组织班组
                    PcRequestTaskUtil.setMultipleChoiceData(yemPurteamleadern, yemPendingusern);
                    //保存任务池
                    SaveServiceHelper.save(new DynamicObject[]{reqPoolData});
                    this.recordOperationNote(reqPoolData, reqPoolData.getPkValue(), yemPurteamleadern);
                    break;
                }
            // Level A fills only the planner text, sets PLANNER_WAIT_DIS_PUR and stamps only the
            // overall-audit date.
            case "A":
                if (yemPlanusern != null && !yemPlanusern.isEmpty()) {
                    //设置文本数据
                    this.setTextData(yemPlanusern, reqPoolData, "yem_planuserntext");

                    //设置需求状态
                    reqPoolData.set("yem_demandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                    reqPoolData.set("yem_newdemandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                    reqPoolData.set("yem_newoverauditdate", new Date());

                    //计划主管
                    this.setTeamMultipleData(yemPlanusern, yemEntrygroupn);
                    //设置组织班组
                    PcRequestTaskUtil.setMultipleChoiceData(yemPlanusern, yemPendingusern);
                    //保存任务池
                    SaveServiceHelper.save(new DynamicObject[]{reqPoolData});
                    this.recordOperationNote(reqPoolData, reqPoolData.getPkValue(), yemPlanusern);
                    break;
                }
            // The default branch sets no state, text or team fields; if overall control is also
            // empty, nothing is saved and no log is written.
            default:
                //默认分配给总控
                if (yemOverallcontroln != null && !yemOverallcontroln.isEmpty()) {
                    //保存任务池
                    SaveServiceHelper.save(new DynamicObject[]{reqPoolData});
                    this.recordOperationNote(reqPoolData, reqPoolData.getPkValue(), yemOverallcontroln);
                }
                break;
        }
        //设置上报数据
        PcRequestTaskUtil.setReportData(yemEntrygroupn, reqPoolData, "yem_planareagroup");
        // These report values are set after the save inside the switch, so that save does not
        // include them; they remain on the converted entity, and so does everything set below.
        PcRequestTaskUtil.setReportData(yemPurgroupn, reqPoolData, "yem_entryoperatorgroup");

        //设置首次自动分配时间
        reqPoolData.set("yem_firallocatedate", new Date());
        //记录工作日志
        reqPoolData.set("yem_curhandleadvice", ResManager.loadKDString("系统自动分配",
                "ReqapplybillToTaskpoolConvertPlugin_0", "yem-pur", new Object[0]));
    }

    /**
     * Joins the operatorname of each row's fbasedataid with ";" and drops the trailing separator,
     * so rows X and Y give "X;Y". An empty collection leaves textKey unchanged.
     */
    private void setTextData(DynamicObjectCollection orgPurteamleadern, DynamicObject selectData, String textKey) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dynamicObject : orgPurteamleadern) {
            DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
            sb.append(fbasedataid.getString("operatorname")).append(";");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            selectData.set(textKey, sb.toString());
        }
    }

    /**
     * 设置班组关联数据
     *
     * @param operatorn
     * @param teamMultipleData
     */
    private void setTeamMultipleData(DynamicObjectCollection operatorn, DynamicObjectCollection teamMultipleData) {
        // For each handler row, the handler's operator group is loaded by operatorgrpid, one query
        // per row. Rows with no fbasedataid and groups that are not found are skipped.
        if (YEM.isNotEmpty(operatorn)) {
            List<DynamicObject> planTeamObjects = new ArrayList<>();
            for (DynamicObject object : operatorn) {
                DynamicObject fbasedataid = object.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    long operatorgrpid = fbasedataid.getLong("operatorgrpid");
                    DynamicObject bdOperatorgroup = BusinessDataServiceHelper.loadSingle(operatorgrpid, "bd_operatorgroup");
                    if (bdOperatorgroup != null) {
                        planTeamObjects.add(bdOperatorgroup);
                    }
                }
            }
            // If no group was found, the target collection is left untouched.
            if (planTeamObjects.isEmpty()) {
                return;
            }
            // The group list is not de-duplicated here, so two handlers in the same group add that
            // group twice.
            PcRequestTaskUtil.setMultipleChoiceData(planTeamObjects, teamMultipleData);
        }
    }

    /**
     * 记录处理日志
     *
     * @param dynamic
     * @param yemSrcbillid
     * @param waitHandlern
     */
    private void recordOperationNote(DynamicObject dynamic, Object yemSrcbillid, DynamicObjectCollection waitHandlern) {
        // Builds one yem_pc_handlelog record for an automatic assignment. Each branch saves the
        // pool entry first and then passes in its primary key and the handlers now waiting on it.
        DynamicObject handlelog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
        handlelog.set("yem_optype", ResManager.loadKDString("系统自动分配",
                "ReqapplybillToTaskpoolConvertPlugin_0", "yem-pur", new Object[0]));
        handlelog.set("yem_operatortype", "H");
        // The handler is the user running the conversion.
        handlelog.set("yem_handler", YEM.getCurrentUserId());
        handlelog.set("yem_billid", yemSrcbillid);
        handlelog.set("yem_entitykey", "yem_pc_reqpooltpl");
        handlelog.set("yem_billno", dynamic.getString("yem_number"));
        DynamicObjectCollection yemWaithandlern = handlelog.getDynamicObjectCollection("yem_waithandlern");
        // The waiting handlers are copied into the log's multi-select yem_waithandlern.
        PcRequestTaskUtil.setMultipleChoiceData(waitHandlern, yemWaithandlern);
        handlelog.set("yem_isapprove", "C");
        handlelog.set("yem_operatortime", new Date());
        handlelog.set("yem_handledate", new Date());
        // The log is saved separately from the pool entry.
        SaveServiceHelper.save(new DynamicObject[]{handlelog});
    }
}
