/*
 * Runs a pop-up form, opened from a list of demand-pool records, in which one role (A, B, C or D,
 * worked out from the parent list's entity type) distributes or forwards each selected record to
 * new handlers. afterCreateNewData builds one entry row per selected record and pre-fills its
 * handlers and groups. beforeF7Select narrows each row's handler and group pickers by role and
 * operation, and propertyChanged keeps the pending-user, handler and group fields in step as the
 * user edits. After the btnok operation succeeds, afterDoOperation either runs the approval path
 * or writes state, handlers and dates back onto the matching parent records through
 * changeOrgStatus, then mails the processors and logs each row. Each row's yem_srcbillid carries
 * its parent record's primary key, and it is the only link between the two.
 */
package yem.wm.pc.common.moudle.task.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.Enum.PcDemandStateEnum;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * @description PcAllocateFormPlugin 分配任务表单插件
 */
public class PcAllocateFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {

    /**
     * Entity key of the material purchase-control table; planToPurLeader queries the same key as a
     * literal.
     */
    private static final String PUROPERMATER_LABOR = "yem_pc_puropermater";

    /**
     * Registers this plugin as the pre-selection listener on the two multi-select and two
     * single-select handler/group pickers, so beforeF7Select can restrict their lists, and listens
     * for clicks on btnok.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit mEdit = this.getView().getControl("yem_processorn");
        mEdit.addBeforeF7SelectListener(this);
        MulBasedataEdit yem_busgroupn = this.getView().getControl("yem_busgroupn");
        yem_busgroupn.addBeforeF7SelectListener(this);
        BasedataEdit busgroup = this.getView().getControl("yem_busgroup");
        busgroup.addBeforeF7SelectListener(this);
        BasedataEdit yemProcessor = this.getView().getControl("yem_processor");
        yemProcessor.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
    }

    /**
     * Works on the entry row that has the cursor. That row's operator type (role) and statistical
     * class (reqtype) decide which record ids the opening list may show. Every branch ends in
     * setFilter, which replaces the list's filters with that id set. A property not matched by any
     * branch opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The picker belongs to the current row, so its index is used to read that row's role,
        // reqtype and already-chosen handlers.
        int rowIndex = model.getEntryCurrentRowIndex("yem_entryentity");
        DynamicObject rowEntity = model.getEntryRowEntity("yem_entryentity", rowIndex);
        String role = rowEntity.getString("yem_operatortype");//操作类型
        String reqtype = rowEntity.getString("yem_reqtype");//统计分类
        //小组过滤
        if("yem_busgroup".equals(name)){
            // Role B sees only purchasing teams for the row's reqtype, and role C sees all
            // purchasing teams. For roles A and D the list stays empty, so setFilter takes its
            // id-equals-null branch.
            List<Object> operatorIds = new ArrayList<>();
            if("B".equals(role)){
                operatorIds = PcRequestTaskUtil.getTeamsIds("CGZ",reqtype);
            }
            if("C".equals(role)){
                operatorIds = PcRequestTaskUtil.getTeamsIds("CGZ"); //采购小组
            }
            setFilter(e, operatorIds);
        }

        // Candidates are purchaser members of enabled purchasing groups for this reqtype. The
        // purchasers already listed in the row's yem_entryoperatorn are passed as the exclusion
        // list.
        if("yem_processor".equals(name)){
            List<Object> operatorIds = new ArrayList<>();
            // This field was copied from the parent record when the form opened, so it holds the
            // current purchasers.
            DynamicObjectCollection yemEntryoperatorn = rowEntity.getDynamicObjectCollection("yem_entryoperatorn");
            List<Object> userIds = getRepeatUserIds(yemEntryoperatorn);
            SetOperatorDataFilter(reqtype, userIds, operatorIds, "CGZ");
            setFilter(e, operatorIds);
        }

        // The candidate set depends on the pair (role, operation). For distribution, roles A and B
        // pick from planner groups (JHZ) and role C from purchasing groups (CGZ), all for the
        // row's reqtype. For forward, each role picks among its own kind of handler, minus those
        // already assigned. Role D has no distribution case and gets an empty set.
        if("yem_processorn".equals(name)){
            DynamicObject leader = null;
            String opKey = rowEntity.getString("yem_operate");//操作类型
            List<Object> operatorIds = new ArrayList<>();
            // The switch needs a non-null role, which afterCreateNewData stores on every row.
            switch (role) {
                case "A":
                    if("distribution".equals(opKey)) { //分配
                        operatorIds = PcRequestTaskUtil.getOperatorIds("JHZ",reqtype);
                    } else if("forward".equals(opKey)){ //转交
                        // 根据多选框总控经理ID，取状态为生效且用户启用的总控经理
                        DynamicObjectCollection overallControln = rowEntity.getDynamicObjectCollection("yem_overallcontroln");
                        // User ids of the overall-control managers already on the row; these are
                        // excluded from the candidates.
                        List<Object> userIds = getRepeatUserIds(overallControln);
                        //总控经理剔除已选择的
                        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
                        QFilter enable = new QFilter("enable", QCP.equals, "1");
                        QFilter userFilter = new QFilter("yem_overallcontrol.operatorid.id", QCP.not_in, userIds);
                        DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_rqtaskmapping", "yem_overallcontrol"
                                , new QFilter[]{statusFilter,enable, userFilter});
                        if(load!=null){
                            for (DynamicObject rqtaskmapping : load) {
                                DynamicObject yemOverallcontrol = rqtaskmapping.getDynamicObject("yem_overallcontrol");
                                if(yemOverallcontrol!=null){
                                    DynamicObject operatorid = yemOverallcontrol.getDynamicObject("operatorid");
                                    if(operatorid!=null){
                                        long id = operatorid.getLong("id");
                                        // Each manager's user is loaded on its own from bos_user
                                        // to read its enable flag, so this costs one query per
                                        // mapping found.
                                        DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(id, "bos_user");
                                        if(bosUser!=null){
                                            String userEnable = bosUser.getString("enable");
                                            if("1".equals(userEnable)){
                                                // The overall-control record's own key is added, not
                                                // the user id, because that is what this picker
                                                // lists.
                                                operatorIds.add(yemOverallcontrol.getPkValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Planner role: distribution offers planner-group members for the reqtype, and
                // forward offers other planner-group members not already in yem_planusern.
                case "B":
                    if("distribution".equals(opKey)) { //分配
                        operatorIds = PcRequestTaskUtil.getOperatorIds("JHZ",reqtype);
                    }else if("forward".equals(opKey)) { //转交
                        // Current planners on the row, copied from the record when the form
                        // opened.
                        DynamicObjectCollection yemPlanusern = rowEntity.getDynamicObjectCollection("yem_planusern");
                        List<Object> userIds = getRepeatUserIds(yemPlanusern);
                        SetOperatorDataFilter(reqtype, userIds, operatorIds, "JHZ");
                    }
                    break;
                case "C":
                    if("distribution".equals(opKey)) { //分配
                        operatorIds = PcRequestTaskUtil.getOperatorIds("CGZ",reqtype);
                    } else if("forward".equals(opKey)){ //转交
                        DynamicObjectCollection yemPurteamleadern = rowEntity.getDynamicObjectCollection("yem_purteamleadern");
                        List<Object> userIds = getRepeatUserIds(yemPurteamleadern);
                        SetOperatorDataFilter(reqtype, userIds, operatorIds, "CGZ");
                    }
                    break;
                // Purchaser role: only forwarding to other purchasing-group members is offered;
                // the current purchasers in yem_entryoperatorn are excluded.
                case "D":
                    if("forward".equals(opKey)){ //转交
                        DynamicObjectCollection yemEntryoperatorn = rowEntity.getDynamicObjectCollection("yem_entryoperatorn");
                        List<Object> userIds = getRepeatUserIds(yemEntryoperatorn);
                        SetOperatorDataFilter(reqtype, userIds, operatorIds, "CGZ");
                    }
                    break;
                default:
                    break;
            }
            // Applied even when no case added ids, which yields the empty-set filter.
            setFilter(e, operatorIds);
        }
    }

    /**
     * 功能描述：
     * <p>控制过滤逻辑</p>
     *
     * @param reqtype     reqtype
     * @param userIds     userIds
     * @param operatorIds operatorIds
     * @param orgType     orgType
     * @return : void
     */
    private static void SetOperatorDataFilter(String reqtype, List<Object> userIds, List<Object> operatorIds, String orgType) {
        // Appends to the caller's operatorIds list in place and returns nothing. Groups are
        // matched on type (JHZ or CGZ), enabled flag and reqtype, and userIds is passed as a
        // not-in condition on member operators. Within each loaded group, member rows marked
        // invalid are skipped, and so are rows whose operator user has an enable value other than
        // "1".
        QFilter planOrg = new QFilter("operatorgrouptype", QCP.equals, orgType);  //运营组织类型，取值为计划员组或采购组
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");//生效
        QFilter reqtypeFilter = new QFilter("yem_reqtype", QCP.equals, reqtype);  //统计分类
        // With an empty userIds list the condition still goes into the query; callers pass an
        // empty list when the row has no current handlers.
        QFilter userIdFilter = new QFilter("entryentity.operator.id", QCP.not_in, userIds);  //entryentity.yem_groupleader主管;entryentity.operator 指定运营组成员
        String selectProperties = "id,entryentity,entryentity.invalid,entryentity.yem_groupleader,entryentity.operator";///entryentity.operator 指定运营组成员
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup", selectProperties, new QFilter[]{planOrg, enableFilter,reqtypeFilter,userIdFilter});
        if (load != null) {
            for (DynamicObject billObject : load) {
                DynamicObjectCollection entryentity = billObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    // The invalid flag is checked before the operator so that invalid rows are
                    // dropped even when they name an enabled user.
                    boolean invalid = object.getBoolean("invalid");
                    DynamicObject operator = object.getDynamicObject("operator");
                    if(invalid){continue;}
                    if(operator!=null){
                        Object pkValue = operator.getPkValue();
                        String enable = operator.getString("enable");//用户处于启用状态
                        if("1".equals(enable)){
                            // The member row's own id is collected, not the id of the user held in
                            // operator.
                            operatorIds.add(object.get("id"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 功能描述：取对应的用户id
     * <p>说明</p>
     *
     * @param yemPlanusern yemPlanusern
     * @return : java.util.List<java.lang.Object>
     */
    private List<Object> getRepeatUserIds(DynamicObjectCollection yemPlanusern) {
        // Returns the user ids behind a multi-select handler field. Each element's fbasedataid is
        // the chosen handler record, and that record's operatorid reference is the user. Elements
        // missing either link are skipped. A null or empty field gives an empty list, meaning
        // nobody is excluded.
        List<Object> userIds = new ArrayList<>();
        if(yemPlanusern!=null&&!yemPlanusern.isEmpty()){
            for (DynamicObject planUser : yemPlanusern) {
                DynamicObject fbasedataid = planUser.getDynamicObject("fbasedataid");
                if(fbasedataid!=null){
                    DynamicObject operatorid = fbasedataid.getDynamicObject("operatorid");
                    if(operatorid!=null){
                        Object conid = operatorid.get("id");
                        userIds.add(conid);
                    }
                }
            }
        }
        return userIds;
    }

    /**
     * 功能描述：设置过滤
     * <p>说明</p>
     *
     * @param e           e
     * @param operatorIds operatorIds
     * @return : void
     */
    private static void setFilter(BeforeF7SelectEvent e, List<Object> operatorIds) {
        // Replaces, rather than extends, the filter list of the picker being opened with a single
        // id condition. The cast assumes the picker opens as a list view.
        QFilter idFilter = null;
        // Example: ids [101, 205] give the condition id in (101, 205).
        if (!operatorIds.isEmpty()) {
            idFilter = new QFilter("id", QCP.in, operatorIds.toArray());
        } else {
            // An empty candidate list becomes an id-equals-null condition instead of no condition,
            // so the picker does not show its unfiltered list.
            idFilter = new QFilter("id", QCP.equals, null);
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(idFilter);
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * Acts only on a successful result. A form with no rows closes with a tip on the parent. For
     * btnok, the approval path runs when PcRequestTaskUtil.isApprove says so. Otherwise parent
     * records are updated, mails are sent and logs are written, in that order, and the parent list
     * is refreshed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Some operations report no result; there is nothing to act on then.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            // 读取表体数据
            DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
            // No rows to process: the tip goes to the parent view because this form closes at
            // once.
            if (YEM.isEmpty(yemEntryentity)) {
                parentView.showTipNotification(ResManager.loadKDString("无可执行记录！", "PscReqtaskAllocateFormPlugin_0", "yem-pur", new Object[0]));
                view.sendFormAction(parentView);
                this.getView().close();
                return;
            }
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if ("btnok".equals(operateKey)) {
                // The first row alone decides between approval and allocation for all rows;
                // afterCreateNewData gives every row the same role and operation.
                DynamicObject entry = yemEntryentity.get(0);
                String operate = entry.getString("yem_operate");//操作类型
                String operatortype = entry.getString("yem_operatortype");
                // The approval path logs each row with flag "A" and closes this form; it skips the
                // parent-record updates and mails below and does not refresh the parent list.
                boolean approve = PcRequestTaskUtil.isApprove(operate, operatortype, null);
                if (approve) {
                    String msg = PcRequestTaskUtil.doApprove(yemEntryentity);
                    parentView.showSuccessNotification(msg);
                    sendMsg(yemEntryentity, "A");
                    view.close();
                    return;
                }
                // Applies only to the purchaser-forward form. A row whose executed quantity is
                // above zero cannot be forwarded whole, so nothing is saved and the form stays
                // open with one message per such row.
                String entityId = this.getView().getEntityId();
                if("yem_pc_mypurforward".equals(entityId)){
                    List<Integer> problemRow = new ArrayList<>();
                    StringBuilder sb = new StringBuilder();
                    // Example: with executed quantities [0, 5, 0, 2] at indexes 0–3, problemRow
                    // becomes [1, 3], and the messages name rows 2 and 4 because i+1 is shown.
                    for (int i = 0; i < yemEntryentity.size(); i++) {
                        DynamicObject dynamicObject = yemEntryentity.get(i);
                        BigDecimal yemTotalexcuteqty = dynamicObject.getBigDecimal("yem_totalexcuteqty");
                        if(yemTotalexcuteqty.compareTo(BigDecimal.ZERO)>0){
                            problemRow.add(i);
                        }
                    }
                    // The quantities in the message are read again from the stored source record,
                    // not from the form row.
                    for (Integer i : problemRow) {
                        DynamicObject dynamicObject = yemEntryentity.get(i);
                        String yemSrcbillid = dynamicObject.getString("yem_srcbillid");
                        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(yemSrcbillid), "yem_pc_reqpooltpl");
                        String yemNumber = object.getString("yem_number");
                        BigDecimal applyqty = object.getBigDecimal("yem_applyqty");
                        BigDecimal surplusqty = object.getBigDecimal("yem_surplusqty");
                        BigDecimal totalexcuteqty = object.getBigDecimal("yem_totalexcuteqty");
                        // Rounded to three places, half up; for example 12.34567 is shown as
                        // 12.346.
                        applyqty = applyqty.setScale(3, RoundingMode.HALF_UP);
                        surplusqty = surplusqty.setScale(3, RoundingMode.HALF_UP);
                        totalexcuteqty = totalexcuteqty.setScale(3, RoundingMode.HALF_UP);
                        // 追加字符串
                        sb.append(
                                String.format("第%s行任务已有执行数量，需求唯一码%s，需求数量%s，已执行数量%s，剩余可用数量%s，此时不能转交，请通过【拆分】操作按钮：先拆分出剩余可用数量，再进行转交！！\n"
                                        , i+1, yemNumber, applyqty, totalexcuteqty, surplusqty)
                        );
                    }
                    // The last appended line ends in a newline; dropping it leaves no blank line
                    // at the end of the tip.
                    if(sb.length()>0){
                        // 删除最后一个换行符
                        sb.deleteCharAt(sb.length() - 1);
                        view.showTipNotification(sb.toString());
                        return;
                    }
                }
                // Parent records are written before the mails and logs, so those later steps run
                // only if changeOrgStatus returns normally.
                changeOrgStatus(yemEntryentity);
                // 发送邮件
                // 写入流程日志
                PcRequestTaskUtil.sendEmailToProcessor(yemEntryentity, operate, operatortype);
                // Flag "C" marks these log entries as coming from the allocation path, not the
                // approval path.
                sendMsg(yemEntryentity, "C");
                parentView.showSuccessNotification(ResManager.loadKDString("操作成功！", "PscReqtaskAllocateFormPlugin_1", "yem-pur", new Object[0]));
                // Refreshes the parent list so it shows the new states and handlers before this
                // form closes.
                parentView.invokeOperation("refresh");
                view.sendFormAction(parentView);
                view.close();
            }
        }
    }

    /**
     * 功能描述：流程日志
     * <p>说明</p>
     *
     * @param yemEntryentity yemEntryentity
     * @return : void
     */
    private void sendMsg(DynamicObjectCollection yemEntryentity, String isApprove) {
        // Writes one process-log entry per form row, taking source id, type and number, operation,
        // opinion, previous handler, pending handlers and role from the row.
        for (DynamicObject entry : yemEntryentity) {
            String opinion = entry.getString("yem_curhandleadvice");
            // The source id is stored as a string and parsed here; a non-numeric value throws
            // NumberFormatException.
            Long srcbillid = Long.parseLong(entry.getString("yem_srcbillid"));
            String srcbilltype = entry.getString("yem_srcbilltype");
            String srcbillno = entry.getString("yem_srcbillno");
            String operate = entry.getString("yem_operate");
            Object preprocessinguser = entry.get("yem_preprocesuser");
            Object pendinguser = entry.get("yem_pendingusern");
            String operatortype = entry.getString("yem_operatortype");
            PcRequestTaskUtil.handleLog(srcbillid, srcbillno, srcbilltype, operate,
                    opinion, preprocessinguser, pendinguser, operatortype, null, isApprove);
        }
    }

    /**
     * 功能描述：更改组织状态
     * <p>说明</p>
     *
     * @param yemEntryentity yemEntryentity
     * @return : void
     */
    private void changeOrgStatus(DynamicObjectCollection yemEntryentity) {
        // 读取数据
        IDataModel model = this.getModel();
        // Copies the outcome of each form row onto its parent record. Each row is matched to a
        // selected parent record by comparing yem_srcbillid with the record key as a string; rows
        // with no match are skipped. Distribution sets the next demand state and that role's
        // handler fields. Forward replaces the role's handler fields and appends to a transfer
        // history. Every matched record then gets the current user as previous handler, the
        // current time, the row's handlers as pending users, and the row's opinion.
        IFormView parentView = this.getView().getParentView();
        // The role is read from row 0 only; every row carries the same role because
        // afterCreateNewData sets it from one value.
        String role = (String) model.getValue("yem_operatortype", 0);
        // The same parent selection that afterCreateNewData used to build the rows, so each row is
        // expected to find its record here.
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(parentView);
        for (DynamicObject entry : yemEntryentity) {
            // 匹配源头单据数据
            String yemSrcbillid = entry.getString("yem_srcbillid");
            DynamicObject selectData = null;
            for (DynamicObject findData : selectDatas) {
                if (yemSrcbillid.equals(String.valueOf(findData.getPkValue()))) {
                    selectData = findData;
                    break;
                }
            }
            // 进行填值
            if (selectData != null) {
                // The operation is read per row because yem_allotype edits can change yem_operate
                // on a single row.
                String opKey = entry.getString("yem_operate");//操作类型
                DynamicObjectCollection yemBusgroups = entry.getDynamicObjectCollection("yem_busgroupn");
                // Each role moves the record one stage forward: A to waiting for planner
                // distribution, B to waiting for buyer distribution, C to waiting for execution.
                // Role D has no case, so it changes only the first-allocation date and the common
                // fields. That date is overwritten on every distribution.
                if ("distribution".equals(opKey)) {
                    switch (role) {
                        case "A":
                            //状态
                            selectData.set("yem_demandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                            selectData.set("yem_newdemandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                            //规划员
                            setDynamicObjectCollection("yem_planusern", selectData, "yem_processorn", entry);
                            //计划员接收日期
                            selectData.set("yem_newoverauditdate", new Date());
                            //规划员分组
                            setDynamicObjectCollection("yem_entrygroupn", selectData, "yem_busgroupn", entry);
                            break;
                        case "B":
                            // 状态
                            selectData.set("yem_demandstate", PcDemandStateEnum.PUR_WAIT_DIS_BUYER.getStatus());
                            selectData.set("yem_newdemandstate", PcDemandStateEnum.PUR_WAIT_DIS_BUYER.getStatus());
                            setDynamicObjectCollection("yem_purteamleadern", selectData, "yem_processorn", entry);
                            setDynamicObjectCollection("yem_purgroupn", selectData, "yem_busgroupn", entry);
                            //采购组接收日期
                            selectData.set("yem_newplannerdate", new Date());
                            setSingleGroup(entry, selectData);
                            break;
                        case "C":
                            // 状态
                            selectData.set("yem_demandstate", PcDemandStateEnum.PUR_WAIT_EXECU.getStatus());
                            selectData.set("yem_newdemandstate", PcDemandStateEnum.PUR_WAIT_EXECU.getStatus());
                            setDynamicObjectCollection("yem_entryoperatorn", selectData, "yem_processorn", entry);
                            setDynamicObjectCollection("yem_purgroupn", selectData, "yem_busgroupn", entry);
                            //采购经理接收日期
                            selectData.set("yem_newpurleaderdate", new Date());
                            setSingleGroup(entry, selectData);
                            break;
                    }
                    //首次分配日期
                    selectData.set("yem_firallocatedate",new Date());
                }
                if ("forward".equals(opKey)) {
                    // 设置统计分类

                    DynamicObjectCollection yemProcessorn = entry.getDynamicObjectCollection("yem_processorn");
                    // The first chosen handler's operator group decides the record's new
                    // statistical class; with no handlers the class is left unchanged.
                    if(yemProcessorn!=null&&!yemProcessorn.isEmpty()){
                        DynamicObject firstUser = yemProcessorn.get(0);
                        DynamicObject fbasedataid = firstUser.getDynamicObject("fbasedataid");
                        // operatorgrpid on the handler record is the key of its bd_operatorgroup,
                        // which is loaded to read yem_reqtype.
                        long operatorgrpid = fbasedataid.getLong("operatorgrpid");

                        DynamicObject bdOperatorgroup = BusinessDataServiceHelper.loadSingle(operatorgrpid, "bd_operatorgroup");
                        if(bdOperatorgroup!=null){
                            String operatorgrouptype = bdOperatorgroup.getString("yem_reqtype");
                            selectData.set("yem_reqtype", operatorgrouptype);//统计分类
                        }
                    }
                    //最新转交人日期
                    selectData.set("yem_lasttransferdate",new Date());

                    // For forward, each role replaces its handler field and group field with the
                    // row's choices, then appends to its own transfer-history field. Role C also
                    // sets the single purchasing group.
                    switch (role) {
                        case "A":
                            setDynamicObjectCollection("yem_overallcontroln", selectData, "yem_processorn", entry);
                            //规划员分组
                            setDynamicObjectCollection("yem_entrygroupn", selectData, "yem_busgroupn", entry);
                            // 总控经理转交
                            addDynamicObjectCollection("yem_controltransfer", selectData, "yem_overallcontroln", entry);
                            break;
                        case "B":
                            setDynamicObjectCollection("yem_planusern", selectData, "yem_processorn", entry);
                            //规划员分组
                            setDynamicObjectCollection("yem_entrygroupn", selectData, "yem_busgroupn", entry);
                            // 规划员转交
                            addDynamicObjectCollection("yem_plannertransfer", selectData, "yem_planusern", entry);
                            break;
                        case "C":
                            setDynamicObjectCollection("yem_purteamleadern", selectData, "yem_processorn", entry);
                            setDynamicObjectCollection("yem_purgroupn", selectData, "yem_busgroupn", entry);
                            // 采购经理转交
                            addDynamicObjectCollection("yem_purleadertransfer", selectData, "yem_purteamleadern", entry);
                            //采购组
                            setSingleGroup(entry, selectData);
                            break;
                        case "D":
                            // For the purchaser-forward form, a record with no executed quantity
                            // is sent back to state G and its purchase method is cleared.
                            // afterDoOperation has already stopped any forward where the quantity
                            // is above zero.
                            String entityId = this.getView().getEntityId();
                            if("yem_pc_mypurforward".equals(entityId)){
                                BigDecimal yemTotalexcuteqty = entry.getBigDecimal("yem_totalexcuteqty");
                                if (yemTotalexcuteqty.compareTo(BigDecimal.ZERO)<=0){
                                    //重置源单状态
                                    selectData.set("yem_demandstate", "G");
                                    selectData.set("yem_newdemandstate", "G");
                                    selectData.set("yem_purmethod", ""); //方式
                                }
                            }
                            // The single group and purchaser fields are set before the
                            // multi-select fields and the purchaser transfer history.
                            setSingleGroup(entry, selectData);
                            //采购员
                            DynamicObject yemProcessor = entry.getDynamicObject("yem_processor");
                            if(yemProcessor!=null){
                                selectData.set("yem_entryoperator", yemProcessor);//采购员
                            }
                            // 采购员
                            setDynamicObjectCollection("yem_entryoperatorn", selectData, "yem_processorn", entry);
                            setDynamicObjectCollection("yem_purgroupn", selectData, "yem_busgroupn", entry);
                            // 采购员转交
                            addDynamicObjectCollection("yem_purusertransfer", selectData, "yem_entryoperatorn", entry);
                            break;
                    }

                }
                // 前处理人
                selectData.set("yem_preprocesuser", YEM.getCurrentUserId());
                // 前处理时间
                selectData.set("yem_preprocesedate", new Date());
                //待处理人
                setDynamicObjectCollection("yem_pendingusern",selectData,"yem_processorn",entry);
                // 前处理意见
                selectData.set("yem_curhandleadvice", entry.getString("yem_curhandleadvice"));
            }
            // Saves the whole selected array, including records updated for earlier rows, after
            // each row.
            SaveServiceHelper.save(selectDatas);
        }
    }


    /**
     * The first element of the row's group list becomes the record's single purchasing-group
     * field. An empty list leaves that field as it was.
     */
    private void setSingleGroup(DynamicObject entry, DynamicObject selectData) {
        DynamicObjectCollection yemBusgroups = entry.getDynamicObjectCollection("yem_busgroupn");
        if(yemBusgroups!=null&&!yemBusgroups.isEmpty()){
            selectData.set("yem_entryoperatorgroup", yemBusgroups.get(0).getDynamicObject("fbasedataid"));//采购组
        }
    }

    /**
     * Keeps dependent row fields in step with the field that changed. Only the first change in the
     * set is used to find the row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        int rowIndex = changeData[0].getRowIndex();
        switch (key) {
            case "yem_allotype":
                //设置操作类型
                String yemAllotype = (String)model.getValue("yem_allotype", rowIndex);
                model.setValue("yem_operate", yemAllotype,rowIndex);
                model.setValue("yem_processorn", null, rowIndex);//清空处理人
                break;
            // Choosing a purchasing team fills both handlers and pending users with that team's
            // purchasing leaders (CGZ). Clearing the team changes nothing.
            case "yem_busgroup":
                DynamicObject yemBusgroup = (DynamicObject)model.getValue("yem_busgroup",rowIndex);
                if(yemBusgroup!=null){
                    // 查询负责人
                    List<Object> cgz = PcRequestTaskUtil.getTeamsLeaderIds(yemBusgroup, "CGZ");//采购主管
                    model.setValue("yem_processorn", cgz.toArray(),rowIndex);//采购主管
                    //当前处理人
                    model.setValue("yem_pendingusern", cgz.toArray(),rowIndex);//采购主管
                }
                break;
            // Rebuilds pending users and groups from the chosen handlers, one entry each per
            // handler in the same order. Example: handlers H1 in G1 and H2 in G1 give pending [H1,
            // H2] and groups [G1, G1]. Handler elements without fbasedataid are left out of both
            // lists.
            case "yem_processorn":
                DynamicObjectCollection processors = (DynamicObjectCollection) model.getValue("yem_processorn",rowIndex);//采购员
                List<Object> grpIds = new ArrayList<>();
                List<Object> processosIds = new ArrayList<>();
                if(processors!=null){
                    for (DynamicObject processor : processors) {
                        DynamicObject fbasedataid = processor.getDynamicObject("fbasedataid");
                        if(fbasedataid!=null){
                            grpIds.add(fbasedataid.get("operatorgrpid"));//采购组
                            processosIds.add(fbasedataid.get("id"));//处理人
                        }
                    }
                    model.setValue("yem_pendingusern", processosIds.toArray(),rowIndex);//采购员
                    model.setValue("yem_busgroupn", grpIds.toArray(),rowIndex);//采购组
                }
                break;
            // A single purchaser pick is copied as one-element arrays into handlers, pending users
            // and groups, so later steps that read only the multi-select fields see it.
            case "yem_processor":
                DynamicObject processor = (DynamicObject) model.getValue("yem_processor",rowIndex);//采购员
                List<Object> grpId = new ArrayList<>();
                List<Object> processosId = new ArrayList<>();
                if(processor!=null){
                    grpId.add(processor.get("operatorgrpid"));//采购组
                    processosId.add(processor.get("id"));//处理人
                    model.setValue("yem_pendingusern", processosId.toArray(),rowIndex);//采购员
                    model.setValue("yem_processorn", processosId.toArray(),rowIndex);//采购员
                    model.setValue("yem_busgroupn", grpId.toArray(),rowIndex);//采购组
                }
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // OpKey in the custom parameters is either distribution or, for any other value, treated
        // as forward for the title; the same value becomes each row's allocation type and
        // operation.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        String opKey = (String) customParas.get("OpKey");
        // 修改标题
        LocaleString title;
        if ("distribution".equals(opKey)) {
            title = new LocaleString(ResManager.loadKDString("任务分配", "PscReqtaskAllocateFormPlugin_2", "yem-pur", new Object[0]));
        } else {
            title = new LocaleString(ResManager.loadKDString("任务转交", "PscReqtaskAllocateFormPlugin_3", "yem-pur", new Object[0]));
        }
        this.getView().setFormTitle(title);
        IFormView parentView = this.getView().getParentView();
        // The cast assumes the form was opened from a list view; that list's entity type decides
        // the role.
        String entryEntityKey = ((ListView) parentView).getEntityTypeId();
        String role = PcRequestTaskUtil.getUserRole(entryEntityKey);
        // With no role for this list there is nothing to prefill, so the form closes with a
        // failure tip on the parent.
        if (role == null) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("操作失败！","PscReqtaskAllocateFormPlugin_4",
                    "yem-pur", new Object[0]));
            this.getView().close();
            return;
        }
        // One form row is created per record selected in the parent list, in selection order.
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(parentView);
        for (DynamicObject selectData : selectDatas) {
            // createNewEntryRow returns the new row's index, which is then used to fetch that row
            // for direct field writes.
            int entryRow = this.getModel().createNewEntryRow("yem_entryentity");
            DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
            DynamicObject entryData = yemEntryentity.get(entryRow);
            DynamicObject reqOrg = selectData.getDynamicObject("yem_reqorg");//需求组织
            DynamicObject yemReportingdetails = selectData.getDynamicObject("yem_reportingdetails");//需求部门
            String yemReqtype = selectData.getString("yem_reqtype");//统计分类
            entryData.set("yem_reqorg", reqOrg);
            entryData.set("yem_planarea", yemReportingdetails);
            entryData.set("yem_allotype", opKey);//分配操作类型
            entryData.set("yem_processor", null);//处理人
            // Prefill depends on role. A finds planners for the requesting department, B finds a
            // purchasing team and its leaders, and C finds purchasers from the purchase-control
            // table. D only copies the current handlers. B, C and D also copy the existing handler
            // chain so the forward pickers and transfer histories can use it.
            switch (role) {
                case "A":
                    if ("distribution".equals(opKey)) {
                        // Task mappings must be active (status C, enable 1) and match the record's
                        // requesting organisation and statistical class.
                        Object orgId = reqOrg.get("id");
                        DynamicObject[] taskRelations = BusinessDataServiceHelper.load("yem_pc_rqtaskmapping",
                                "number,yem_reqorg,yem_overallcontrol,yem_pc_rqmap_fpmx.yem_dept,yem_pc_rqmap_fpmx.yem_planner,yem_pc_rqmap_fpmx.yem_planner.operatorgrpid"
                                , new QFilter[]{new QFilter("yem_reqorg", QCP.equals, orgId),
                                        new QFilter("status", QCP.equals, "C"),
                                        new QFilter("enable", QCP.equals, "1"),
                                        new QFilter("yem_reqtype", QCP.equals, yemReqtype)});
                        List<Object> planUsers = new ArrayList<>();
                        List<Object> planUserGroups = new ArrayList<>();
                        // Every detail line across all matching mappings whose department equals
                        // the record's reporting department adds its planner and planner group.
                        // Example: lines (D1, P1 in G1), (D2, P2 in G2), (D1, P3 in G1) with
                        // department D1 give planners [P1, P3] and groups [G1, G1].
                        if (YEM.isNotEmpty(taskRelations)) {
                            for (DynamicObject taskRelation : taskRelations) {
                                DynamicObjectCollection objectCollections = taskRelation.getDynamicObjectCollection("yem_pc_rqmap_fpmx");
                                if (YEM.isNotEmpty(objectCollections)) {
                                    for (DynamicObject objectCollection : objectCollections) {
                                        DynamicObject reqDept = objectCollection.getDynamicObject("yem_dept");//申请部门
                                        // A record without a reporting department matches no line,
                                        // so its row gets no planners.
                                        if (YEM.isNotEmpty(yemReportingdetails) && yemReportingdetails.get("id").equals(reqDept.get("id"))) {
                                            DynamicObject yemPlanner = objectCollection.getDynamicObject("yem_planner");//基础资料规划员
                                            planUserGroups.add(yemPlanner.get("operatorgrpid"));//规划员组
                                            planUsers.add(yemPlanner.getPkValue());//规划员ID
                                        }
                                    }
                                }
                            }
                        }
                        // With no planner found, all four fields stay empty and the user must pick
                        // in the form.
                        if (!planUsers.isEmpty()) {
                            this.getModel().setValue("yem_planusern", planUsers.toArray(), entryRow);
                            this.getModel().setValue("yem_processorn", planUsers.toArray(), entryRow);
                            this.getModel().setValue("yem_pendingusern", planUsers.toArray(), entryRow);
                            this.getModel().setValue("yem_busgroupn", planUserGroups.toArray(), entryRow);
                        }
                    }
                    break;
                case "B":
                    //规划员
                    selectDataToForm(selectData, "yem_planusern", entryRow);
                    // For planner distribution only one purchasing team is prefilled: the class-A
                    // team planToPurLeader found, or else the first group found.
                    if ("distribution".equals(opKey)) {
                        Map<String, List<Object>> datas = planToPurLeader(selectData, role, yemReqtype);
                        if (!datas.isEmpty()) {
                            List<Object> onlyUserGroup = datas.get("onlyUserGroup");
                            if (!onlyUserGroup.isEmpty()) {
                                Object groupId = onlyUserGroup.get(0);
                                this.getModel().setValue("yem_busgroup", groupId, entryRow);
                                // The team is loaded again in full so getTeamsLeaderIds can read
                                // its leaders, who become handlers, pending users and purchasing
                                // leaders.
                                DynamicObject operatorGroup = BusinessDataServiceHelper.loadSingle(groupId, "bd_operatorgroup");
                                List<Object> teamsLeaderIds = PcRequestTaskUtil.getTeamsLeaderIds(operatorGroup, "CGZ");
                                this.getModel().setValue("yem_processorn", teamsLeaderIds.toArray(), entryRow);//采购主管
                                this.getModel().setValue("yem_pendingusern", teamsLeaderIds.toArray(), entryRow);//采购主管
                                this.getModel().setValue("yem_purteamleadern", teamsLeaderIds.toArray(), entryRow);//采购主管
                                this.getModel().setValue("yem_busgroupn", new Object[]{groupId}, entryRow);//采购组
                            }
                        }
                    }
                    break;
                case "C":
                    //规划员
                    selectDataToForm(selectData, "yem_planusern", entryRow);
                    //采购主管
                    selectDataToForm(selectData, "yem_purteamleadern", entryRow);
                    // For purchasing-leader distribution, every active purchaser from the matching
                    // control entries is prefilled, with one group per purchaser.
                    if ("distribution".equals(opKey)) {
                        Map<String, List<Object>> datas = planToPurLeader(selectData, role, yemReqtype);
                        if (!datas.isEmpty()) {
                            this.getModel().setValue("yem_processorn", datas.get("handlerUserIds").toArray(), entryRow);//采购员
                            this.getModel().setValue("yem_pendingusern", datas.get("handlerUserIds").toArray(), entryRow);//采购员
                            this.getModel().setValue("yem_entryoperatorn", datas.get("handlerUserIds").toArray(), entryRow);//采购员
                            this.getModel().setValue("yem_busgroupn", datas.get("handlerUserGroupIds").toArray(), entryRow);//采购组
                        }
                    }
                    break;
                case "D":
                    //规划员
                    selectDataToForm(selectData, "yem_planusern", entryRow);
                    //采购主管
                    selectDataToForm(selectData, "yem_purteamleadern", entryRow);
                    //采购员
                    selectDataToForm(selectData, "yem_entryoperatorn", entryRow);
                    // Only the purchaser-forward form copies the executed and surplus quantities,
                    // which afterDoOperation and changeOrgStatus check.
                    String entityId = this.getView().getEntityId();
                    if("yem_pc_mypurforward".equals(entityId)){
                        this.getModel().setValue("yem_totalexcuteqty",selectData.get("yem_totalexcuteqty"),entryRow);
                        this.getModel().setValue("yem_surplusqty",selectData.get("yem_surplusqty"),entryRow);
                    }
                    break;
            }
            // 评估负责人
            selectDataToForm(selectData, "yem_overallcontroln", entryRow);
            //前处理人
            this.getModel().setValue("yem_preprocesuser",YEM.getCurrentUserId(),entryRow);
            // 填入数据
            entryData.set("yem_purorg", selectData.get("yem_purorg"));//采购组织
            // Descriptive record data is copied onto the row for display; these values are not
            // written back by changeOrgStatus.
            entryData.set("yem_unit", selectData.get("yem_unit"));//单位
            entryData.set("yem_reqtype",selectData.get("yem_reqtype"));//统计分类
            entryData.set("yem_purcategory", selectData.get("yem_purcategory"));//物资分类
            entryData.set("yem_material", selectData.get("yem_material"));//物料
            entryData.set("yem_materialdesc", selectData.get("yem_materialdesc"));//物料描述
            entryData.set("yem_materialspeci", selectData.get("yem_materialspeci"));//物料规格
            entryData.set("yem_materialname", selectData.get("yem_materialname"));//物料名称
            entryData.set("yem_materialdescribe", selectData.get("yem_materialdescribe"));//技术规格描述

            // Stored per row because beforeF7Select and afterDoOperation read the operation from
            // the row, not from the open parameters.
            entryData.set("yem_operate", opKey);//操作
            entryData.set("yem_quantity", selectData.get("yem_applyqty"));//数量
            // The record key is stored so changeOrgStatus can find this record again, and sendMsg
            // parses it back to a long.
            entryData.set("yem_srcbillid", selectData.getPkValue());//源头单据ID
            entryData.set("yem_srcbilltype", entryEntityKey);//源头单据类型
            entryData.set("yem_srcbillno", selectData.get("yem_number"));//源头单据编号
            // beforeF7Select switches on this field, and changeOrgStatus and afterDoOperation read
            // it from row 0.
            entryData.set("yem_operatortype", role);//操作类型：A：评估，B：规划员，C：采购经理，D:采购员
        }

    }

    /**
     * 功能描述：多选框赋值
     * <p>说明</p>
     *
     * @param selectData selectData
     * @param tarPropName  selectData目标属性
     * @param entryRow 行号
     * @return : void
     */
    private void selectDataToForm(DynamicObject selectData,String tarPropName,int entryRow){
        // 规划员
        DynamicObjectCollection yemPlanusern = selectData.getDynamicObjectCollection(tarPropName);
        // Copies the ids of a multi-select field on the record into the row field with the same
        // property name. An empty or missing field on the record leaves the row field unchanged.
        if(yemPlanusern!=null&&!yemPlanusern.isEmpty()) {
            Object[] array = PcRequestTaskUtil.getObjectCollectionIds(yemPlanusern).toArray();
            this.getModel().setValue(tarPropName,array,entryRow);
        }
    }

    /**
     * 功能描述：
     * <p>将表单多选框数据设置到源数据多选框</p>
     *
     * @param tarProp  目标属性
     * @param tarData  目标数据对象
     * @param orgProp  原始属性
     * @param orgData  原始数据对象
     * @Return : void
     */
    private static void setDynamicObjectCollection(String tarProp, DynamicObject tarData, String orgProp, DynamicObject orgData) {
        // Passes the form row's collection as source (first argument) and the record's collection
        // as target (second argument) to setMultipleChoiceData, the same order
        // addDynamicObjectCollection uses.
        DynamicObjectCollection tarPurteamleadern = tarData.getDynamicObjectCollection(tarProp);
        DynamicObjectCollection orgPurteamleadern = orgData.getDynamicObjectCollection(orgProp);
        PcRequestTaskUtil.setMultipleChoiceData(orgPurteamleadern, tarPurteamleadern);
    }

    /**
     * 功能描述：
     * <p>将表单多选框数据追加到源数据多选框</p>
     *
     * @param tarProp  目标属性
     * @param tarData  目标数据对象
     * @param orgProp  原始属性
     * @param orgData  原始数据对象
     * @Return : void
     */
    private static void addDynamicObjectCollection(String tarProp, DynamicObject tarData, String orgProp, DynamicObject orgData) {
        // The record's existing history is first appended into the form row's field, and the
        // combined collection is then passed on as source for the record's history. The row's
        // field was filled from the record by afterCreateNewData, so the history grows by the
        // handlers who held the task before this forward. The row's own collection is modified by
        // this call. Nothing happens when the record has no such field.
        DynamicObjectCollection tarPurteamleadern = tarData.getDynamicObjectCollection(tarProp);
        DynamicObjectCollection orgPurteamleadern = orgData.getDynamicObjectCollection(orgProp);
        if(tarPurteamleadern!=null){
            if(!tarPurteamleadern.isEmpty()) {
                orgPurteamleadern.addAll(tarPurteamleadern);
            }
            PcRequestTaskUtil.setMultipleChoiceData(orgPurteamleadern, tarPurteamleadern);
        }
    }

    /**
     * 功能描述：
     * <p>根据物料或者物料分类信息，
     * 查询 PUROPERMATER_LABOR 获取处理人ID及处理组ID</p>
     *
     * @param selectData selectData
     * @param role       role
     * @param yemReqtype yemReqtype
     * @return : java.util.Map handlerUserIds 处理人  handlerUserGroupIds 处理组  onlyUserGroup 唯一处理组
     */
    private Map<String,List<Object>> planToPurLeader(DynamicObject selectData, String role,String yemReqtype) {
        // Looks up purchase-control entries for the record's material first, newest first, and
        // uses the material's category only when no material-level record exists. Returns an empty
        // map when material or category is missing; callers test for that before reading the keys.
        // Otherwise the three lists are always present, though possibly empty.
        Map<String,List<Object>> map = new HashMap<>();
        List<Object> handlerUserIds = new ArrayList<>();//处理人
        List<Object> handlerUserGroupIds = new ArrayList<>();//处理组
        List<Object> onlyUserGroup = new ArrayList<>();  //处理组A控制处理组
        DynamicObject category = selectData.getDynamicObject("yem_purcategory");//采购分类
        DynamicObject material = selectData.getDynamicObject("yem_material");//物料
        if(material!=null&&category!=null){
            long materialId = material.getLong("id");
            long categoryId = category.getLong("id");
            QFilter statusFilter = new QFilter("status", QCP.equals, "C");
            QFilter enable = new QFilter("enable", QCP.equals, "1");
            QFilter reqtypeFilter = new QFilter("yem_reqtype", QCP.equals, yemReqtype);
            // Both filters test fields on control detail lines; handleUserGroupIds then checks
            // each loaded line again, because a loaded record can hold lines for other materials
            // or categories.
            QFilter materialFilter = new QFilter("yem_pc_purctrltpl_kcmx.yem_material.id", QCP.equals, material.getPkValue());
            QFilter categoryFilter = new QFilter("yem_pc_purctrltpl_kcmx.yem_materialgroup.id", QCP.equals, category.getPkValue());
            //获取物料采购管控表
            String selectProperties = "yem_pc_purctrltpl_kcmx.yem_operatorgroup,yem_pc_purctrltpl_kcmx.yem_operator,yem_pc_purctrltpl_kcmx.yem_material,yem_pc_purctrltpl_kcmx.yem_materialgroup,yem_pc_purctrltpl_kcmx.yem_purteamleader";
            DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_puropermater", selectProperties, new QFilter[]{materialFilter, statusFilter,enable,reqtypeFilter},"createtime DESC");
            // Example: a material with no active control record for this class falls back to
            // entries listing its category; a material with one record never reads category
            // entries.
            if(load==null||load.length==0){
                DynamicObject[] categoryLoad = BusinessDataServiceHelper.load("yem_pc_puropermater", selectProperties, new QFilter[]{categoryFilter, statusFilter,enable,reqtypeFilter},"createtime DESC");
                for (DynamicObject object : categoryLoad) {
                    DynamicObjectCollection purctrltpl = object.getDynamicObjectCollection("yem_pc_purctrltpl_kcmx");
                    for (DynamicObject entry : purctrltpl) {
                        DynamicObject materialGroup = entry.getDynamicObject("yem_materialgroup");
                        handleUserGroupIds(role, handlerUserIds, handlerUserGroupIds, categoryId, entry, materialGroup, onlyUserGroup);
                    }
                }
            }else{
                if(load!=null){
                    for (DynamicObject object : load) {
                        DynamicObjectCollection purctrltpl = object.getDynamicObjectCollection("yem_pc_purctrltpl_kcmx");
                        for (DynamicObject entry : purctrltpl) {
                            DynamicObject yemMaterial = entry.getDynamicObject("yem_material");
                            handleUserGroupIds(role, handlerUserIds, handlerUserGroupIds, materialId, entry, yemMaterial, onlyUserGroup);
                        }
                    }
                }
            }
            //未找到A类采购小组时，取第一个处理组
            if(onlyUserGroup.isEmpty()){
                // When no class-A group was seen, the first handler group stands in as the single
                // group; with no handlers at all the list stays empty and role B prefills no team.
                if(!handlerUserGroupIds.isEmpty()){
                    onlyUserGroup.add(handlerUserGroupIds.get(0));
                }
            }
            map.put("handlerUserIds",handlerUserIds);
            map.put("handlerUserGroupIds",handlerUserGroupIds);
            map.put("onlyUserGroup",onlyUserGroup);
        }
        return map;
    }

    /**
     * categoryId carries either the material id or the category id, matching whichever reference
     * the caller passes as materialGroup. Only lines whose reference equals it contribute. Role B
     * records the first class-A operator group and adds the line's purchasing leader. Role C adds
     * the line's purchaser. Other roles add nothing.
     */
    private void handleUserGroupIds(String role, List<Object> handlerUserIds, List<Object> handlerUserGroupIds, long categoryId, DynamicObject entry, DynamicObject materialGroup, List<Object> onlyUserGroup) {
        if (materialGroup != null) {
            long yemMaterialLong = materialGroup.getLong("id");
            if (yemMaterialLong == categoryId) {
                if ("B".equals(role)) {
                    DynamicObject yemPurteamleader = entry.getDynamicObject("yem_purteamleader");
                    // Only the first class-A group is kept; later class-A lines still add their
                    // leaders but do not replace the group.
                    if (onlyUserGroup.isEmpty()) {
                        DynamicObject operatorgroup = entry.getDynamicObject("yem_operatorgroup");
                        if (operatorgroup != null) {
                            // 获取运营组的采购小组分类
                            String yemPurgroupclass = operatorgroup.getString("yem_purgroupclass");
                            if ("A".equals(yemPurgroupclass)) {
                                onlyUserGroup.add(operatorgroup.getPkValue());
                            }
                        }
                    }
                    // A leader whose invalid flag is set is skipped; a valid one adds its group
                    // and its own key, so the two lists stay the same length.
                    if(yemPurteamleader!=null){
                        boolean enable = yemPurteamleader.getBoolean("invalid");
                        if(!enable){
                            handlerUserGroupIds.add(yemPurteamleader.get("operatorgrpid"));//处理人所在的组
                            handlerUserIds.add(yemPurteamleader.getPkValue());//处理人
                        }
                    }
                } else if ("C".equals(role)) {
                    // For role C the line's purchaser, not the leader, is taken, and it too is
                    // skipped when marked invalid.
                    DynamicObject yemOperator = entry.getDynamicObject("yem_operator");
                    if(yemOperator!=null) {
                        boolean enable = yemOperator.getBoolean("invalid");
                        if (!enable) {
                            handlerUserGroupIds.add(yemOperator.get("operatorgrpid"));//处理人所在的组
                            handlerUserIds.add(yemOperator.getPkValue());//处理人
                        }
                    }
                }
            }
        }
    }

}
