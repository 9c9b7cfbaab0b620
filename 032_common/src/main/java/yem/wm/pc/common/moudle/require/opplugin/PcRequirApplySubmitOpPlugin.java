/*
 * Runs when a requirement application bill is submitted, before its transaction starts, and fills
 * each material entry's multi-select assignee fields with operators. First it strips whitespace
 * from the bill number and, for bills with a bill type, copies the reporting department onto every
 * entry. For two bill types, assignees come from the purchase groups that contain the current
 * user; the operation is cancelled when no purchaser or group leader is found. Every other bill
 * takes the general path. That path takes overall-control engineers from task mappings, then uses
 * a service parameter to pick purchasers and team leaders from purchase control templates and
 * planners by department. A map of non-invalid operators, loaded once per operation, is shared by
 * all helpers, and setEnableUser admits an operator only when its linked user is enabled.
 */
package yem.wm.pc.common.moudle.require.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * 需求申请单提交操作服务插件
 */
public class PcRequirApplySubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    /**
     * Adds every header and entry field that beforeExecuteOperationTransaction reads or writes.
     * These are the fields loaded onto the data entities handed to that method.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        //根据业务组织分配任务
        fieldKeys.add("yem_bizorg");//业务组织
        fieldKeys.add("yem_reqappnum");//单据编号
        fieldKeys.add("yem_planarea");//事业部
        fieldKeys.add("yem_reqtype");//需求申请类型
        fieldKeys.add("yem_reportor");
        // Keys prefixed with the entry name yem_pc_xqsq_wlmx load columns of the material entry
        // collection. This includes the four multi-select assignee fields written later and the
        // department fields used for planner matching.
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_overallcontroln");
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_planusern");
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_purteamleadern");
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_entryoperatorn");
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_purcategory");
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_materialmasterid");
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_planareadetails");
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_reportingdetails");
        fieldKeys.add("yem_pc_xqsq_wlmx.Seq");


        fieldKeys.add("yem_reporting"); // 上报部门
        fieldKeys.add("yem_approvallevel"); // 审批层数
        fieldKeys.add("yem_reqtype"); // 需求申请类型
        fieldKeys.add("yem_billtype"); // 单据类型
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        //包含所有状态非禁用的操作员
        Map<Long, DynamicObject> operators = getAllOperatorDatas();

        // The operators map is built once for the whole batch and reused for every bill and
        // helper. Each lookup through it replaces a referenced operator with the fully loaded
        // bd_operator record, or with null if the operator is invalid.
        for (DynamicObject reqBillData : entities) {
            String yemReqappnum = reqBillData.getString("yem_reqappnum");
            // Removes whitespace anywhere in the number, so " RA 01 " becomes "RA01". A null
            // number stays null.
            reqBillData.set("yem_reqappnum", StringUtils.deleteWhitespace(yemReqappnum));
            // The entity type name is used only for the approval configuration filter at the end
            // of the loop.
            String fromid = reqBillData.getDynamicObjectType().getName();//当前表来源
            DynamicObject reqOrg = reqBillData.getDynamicObject("yem_bizorg");//业务组织
            String yemReqtype = reqBillData.getString("yem_reqtype");//需求申请类型
            DynamicObject yemReporting = reqBillData.getDynamicObject("yem_reporting");
            DynamicObject yemReportor = reqBillData.getDynamicObject("yem_reportor");
            // Starts true so every bill takes the general allocation path. It is cleared only for
            // the two purchase-group bill types below.
            boolean isProject = true;
            // 单据类型未选时为null
            DynamicObject billType = reqBillData.getDynamicObject("yem_billtype");
            // Copies the header reporting department into each entry's yem_reportingdetails.
            // setPlanUser later matches planners against this field. Bills without a bill type
            // keep their own entry values.
            if (billType != null) {
                DynamicObjectCollection reqBillEntryData = reqBillData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                for (DynamicObject reqBillEntry : reqBillEntryData) {
                    reqBillEntry.set("yem_reportingdetails", yemReporting);
                }
            }
            if (billType != null) {
                // 物料需求申请单和项目需求申请单根据采购组人员分配
                String billTypeName = billType.getString("number");
                // Only these two bill type numbers take the purchase-group path. Any other bill
                // type falls through to the general path.
                if ("yem_pc_reqapplybill_xm".equals(billTypeName)
                        || "yem_pc_purestiddemand".equals(billTypeName)) {
                    long currentUserId = YEM.getCurrentUserId();
                    // Selects enabled purchase groups (type CGZ) where the current user appears as
                    // a non-invalid operator row. For the project bill type, the group's
                    // requirement type must also be B.
                    QFilter userIdFilter = new QFilter("entryentity.operator", QCP.equals, currentUserId);
                    // 需求类型过滤
                    if ("yem_pc_reqapplybill_xm".equals(billTypeName)) {
                        userIdFilter.and("yem_reqtype", QCP.equals, "B");
                    }
                    userIdFilter.and("operatorgrouptype", QCP.equals, "CGZ");
                    userIdFilter.and("entryentity.invalid", QCP.equals, false);
                    userIdFilter.and("enable", QCP.equals, "1");
                    String selectfields = DynamicObjectUtil.getSelectfieldsFast("bd_operatorgroup", new String[]{"entryentity"});
                    DynamicObject[] bdOperatorgroups = BusinessDataServiceHelper.load("bd_operatorgroup", selectfields, userIdFilter.toArray());
                    // The bdOperator lists hold the cached bd_operator records that get written to
                    // the bill. The users and leaders lists hold the raw row references and are
                    // used only for the contains check against duplicates.
                    List<DynamicObject> bdOperators = new ArrayList<>();
                    List<DynamicObject> bdOperatorLeaders = new ArrayList<>();

                    List<DynamicObject> users = new ArrayList<>();
                    List<DynamicObject> leaders = new ArrayList<>();

                    // Every enabled row that is flagged as group leader becomes a leader
                    // candidate, whoever it is. The row whose operator id equals the current user
                    // becomes the entry operator. Leaders therefore come only from groups the
                    // current user belongs to.
                    for (DynamicObject bill : bdOperatorgroups) {
                        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : entry) {
                            DynamicObject operator = row.getDynamicObject("operator");
                            if (operator != null) {
                                String enable = operator.getString("enable");
                                if ("1".equals(enable)) {
                                    //从缓存中获取操作员
                                    DynamicObject operatorObj = BusinessDataServiceHelper.loadSingleFromCache(row.getPkValue(), "bd_operator");
                                    boolean yemGroupleader = row.getBoolean("yem_groupleader");
                                    if (yemGroupleader && !leaders.contains(operator)) {
                                        bdOperatorLeaders.add(operatorObj);
                                        leaders.add(operator);
                                    }
                                    if (operator.getLong("id") == currentUserId && !users.contains(operator)) {
                                        bdOperators.add(operatorObj);
                                        users.add(operator);
                                    }
                                }
                            }

                        }
                    }
                    // Both lists must be non-empty. Otherwise the operation is cancelled, a
                    // failure message is shown, and no assignee field on this bill is changed.
                    if (!bdOperators.isEmpty() && !bdOperatorLeaders.isEmpty()) {
                        //根据id去重
                        bdOperatorLeaders = bdOperatorLeaders.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                                s -> s.getDynamicObject("operatorid").getLong("id"), v -> v, (p, q) -> p), m -> new ArrayList<>(m.values())));
                        DynamicObjectCollection pscXqsqWlmx = reqBillData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                        for (DynamicObject xqsqWlmx : pscXqsqWlmx) {
                            DynamicObjectCollection yemOverallcontroln = xqsqWlmx.getDynamicObjectCollection("yem_overallcontroln");
                            DynamicObjectCollection yemPlanusern = xqsqWlmx.getDynamicObjectCollection("yem_planusern");
                            DynamicObjectCollection yemPurteamleadern = xqsqWlmx.getDynamicObjectCollection("yem_purteamleadern");
                            DynamicObjectCollection yemEntryoperatorn = xqsqWlmx.getDynamicObjectCollection("yem_entryoperatorn");
                            if (YEM.isNotEmpty(bdOperatorLeaders)) {
                                //设置数据
                                PcRequestTaskUtil.setMultipleChoiceData(bdOperatorLeaders, yemOverallcontroln);
                                PcRequestTaskUtil.setMultipleChoiceData(bdOperatorLeaders, yemPlanusern);
                                PcRequestTaskUtil.setMultipleChoiceData(bdOperatorLeaders, yemPurteamleadern);
                                PcRequestTaskUtil.setMultipleChoiceData(bdOperators, yemEntryoperatorn);
                            }
                        }
                    } else {
                        e.setCancel(true);
                        //设置提示
                        this.operationResult.setShowMessage(true);
                        this.operationResult.setSuccess(Boolean.FALSE);
                        this.operationResult.setMessage(ResManager.loadKDString("提交失败，当前登录人无对应采购员信息，请联系管理员进行维护数据后重试！", "PscRequirApplySubmitOpPlugin_5", "yem-pur", new Object[0]));
                    }
                    //项目需求申请单和物料需求申请单 不需要执行以下算法
                    isProject = false;
                }
            }
            if (isProject) {
                // Overall-control engineers come from task mappings for this business organisation
                // with status C, enabled, and the same requirement type as the bill.
                if (YEM.isNotEmpty(reqOrg)) {
                    Object orgId = reqOrg.get("id");
                    String selectProperties = "number,yem_reqorg,yem_overallcontrol,yem_pc_rqmap_fpmx.yem_dept,yem_pc_rqmap_fpmx.yem_planner";
                    DynamicObject[] taskRelations = BusinessDataServiceHelper.load("yem_pc_rqtaskmapping",
                            selectProperties,
                            new QFilter[]{new QFilter("yem_reqorg", QCP.equals, orgId)
                                    , new QFilter("status", QCP.equals, "C")
                                    , new QFilter("enable", QCP.equals, "1")
                                    , new QFilter("yem_reqtype", QCP.equals, yemReqtype)});
                    List<DynamicObject> controlUsers = new ArrayList<>();
                    for (DynamicObject taskRelation : taskRelations) {
                        DynamicObject overallControl = taskRelation.getDynamicObject("yem_overallcontrol");//总控工程师
                        // The engineer is swapped for its record in the operators map. An engineer
                        // missing from the map gives null, which setEnableUser skips.
                        overallControl = operators.get(overallControl.getLong("id"));
                        //根据用户档案状态判断是否需要移除
                        setEnableUser(controlUsers, overallControl);
                    }
                    if (YEM.isNotEmpty(controlUsers)) {
                        // Same dedupe as above, by linked user id. The resulting list is then
                        // written into the overall-control field of every entry.
                        controlUsers = controlUsers.stream().collect(Collectors.collectingAndThen(Collectors.toMap(
                                s -> s.getDynamicObject("operatorid").getLong("id"), v -> v, (p, q) -> p), m -> new ArrayList<>(m.values())));
                        DynamicObjectCollection yemPscXqsqWlmx = reqBillData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                        for (DynamicObject entry : yemPscXqsqWlmx) {
                            DynamicObjectCollection yemOverallcontroln = entry.getDynamicObjectCollection("yem_overallcontroln");
                            //设置数据
                            PcRequestTaskUtil.setMultipleChoiceData(controlUsers, yemOverallcontroln);
                        }
                    }
                }
                //根据单据标准参数配置，分配采购员
                QFilter filter = new QFilter("yem_issingle", QCP.equals, true);
                // Loads the single service parameter record flagged yem_issingle. If there is
                // none, automatic allocation is skipped and the entries keep their loaded
                // assignees.
                DynamicObject reqSet = BusinessDataServiceHelper.loadSingle("yem_pc_servicepara", "yem_isautoallocation,yem_assignedto", new QFilter[]{filter});
                if (reqSet != null) {
                    //是否自动分配
                    boolean yemDisMode = reqSet.getBoolean("yem_isautoallocation");
                    if (yemDisMode) {
                        //指派给哪种人
                        String assignedto = reqSet.getString("yem_assignedto");
                        // A assigns planners only, B also team leaders, and C also purchasers.
                        // Cases C and B have no break, so after their entry loop control continues
                        // into case A and planners are assigned as well.
                        switch (assignedto) {
                            case "C":
                            case "B":
                                DynamicObjectCollection pscXqsqWlmx = reqBillData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                                for (DynamicObject xqsqWlmx : pscXqsqWlmx) {
                                    DynamicObject category = xqsqWlmx.getDynamicObject("yem_purcategory");//采购类别
                                    DynamicObject material = xqsqWlmx.getDynamicObject("yem_materialmasterid");//物料
                                    // Entries without both a purchase category and a material get
                                    // no purchaser or team leader. They still take part in the
                                    // planner step.
                                    if (category != null && material != null) {
                                        long materialId = material.getLong("id");
                                        long categoryId = category.getLong("id");
                                        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
                                        QFilter enable = new QFilter("enable", QCP.equals, "1");
                                        // The query filters on primary keys. The long ids above
                                        // are used again in handleUserGroupIds to keep only the
                                        // template rows that actually match.
                                        QFilter materialFilter = new QFilter("yem_pc_purctrltpl_kcmx.yem_material.id", QCP.equals, material.getPkValue());
                                        QFilter categoryFilter = new QFilter("yem_pc_purctrltpl_kcmx.yem_materialgroup.id", QCP.equals, category.getPkValue());
                                        QFilter reqTypeFilter = new QFilter("yem_reqtype", QCP.equals, yemReqtype);
                                        //根据物料匹配
                                        String selectProperties = "yem_pc_purctrltpl_kcmx.yem_operatorgroup,yem_pc_purctrltpl_kcmx.yem_operator,yem_pc_purctrltpl_kcmx.yem_material,yem_pc_purctrltpl_kcmx.yem_materialgroup,yem_pc_purctrltpl_kcmx.yem_purteamleader";
                                        DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_puropermater",
                                                selectProperties,
                                                new QFilter[]{materialFilter, reqTypeFilter, statusFilter, enable});
                                        // Templates matched by material take precedence. Templates
                                        // matched by category are queried only when no template
                                        // names the material.
                                        if (load == null || load.length == 0) {
                                            //根据采购类别分配
                                            DynamicObject[] categoryLoad = BusinessDataServiceHelper.load("yem_pc_puropermater",
                                                    selectProperties,
                                                    new QFilter[]{categoryFilter, reqTypeFilter, statusFilter, enable});
                                            if (categoryLoad != null && categoryLoad.length > 0) {
                                                // Sign B makes handleUserGroupIds compare each row's
                                                // material group, not its material, with categoryId.
                                                Map<String, List<DynamicObject>> data = handleUserGroupIds(categoryId, assignedto, categoryLoad, "B", operators);
                                                getPurOpermaterUsers(xqsqWlmx, assignedto, data, e);
                                            }
                                        } else {
                                            Map<String, List<DynamicObject>> data = handleUserGroupIds(materialId, assignedto, load, "A", operators);
                                            getPurOpermaterUsers(xqsqWlmx, assignedto, data, e);
                                        }
                                    }
                                }
                            case "A":
                                //根据计划部门分配计划员
                                setPlanUser(e, reqBillData, reqOrg, operators, yemReqtype);
                                break;
                            default:
                                break;
                        }

                        // A cleanup pass runs after assignment, for every entry, whatever happened
                        // above.
                        DynamicObjectCollection pscXqsqWlmx = reqBillData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                        for (DynamicObject xqsqWlmx : pscXqsqWlmx) {
                            switch (assignedto) {
                                // C falls through into B. With C, an entry that has no team
                                // leaders loses its entry operators. With C or B, an entry that
                                // has no planners loses both team leaders and entry operators. So
                                // an entry with leaders but no planners ends up with all three
                                // fields cleared except the planner field.
                                case "C":
                                    DynamicObjectCollection purteamleadern = xqsqWlmx.getDynamicObjectCollection("yem_purteamleadern");
                                    if (purteamleadern == null || purteamleadern.isEmpty()) {
                                        xqsqWlmx.set("yem_entryoperatorn", null);
                                    }
                                case "B":
                                    DynamicObjectCollection yemPlanusern = xqsqWlmx.getDynamicObjectCollection("yem_planusern");
                                    if (yemPlanusern == null || yemPlanusern.isEmpty()) {
                                        xqsqWlmx.set("yem_purteamleadern", null);
                                        xqsqWlmx.set("yem_entryoperatorn", null);
                                    }
                                    break;
                                default:break;
                            }

                        }
                    }
                }
                // 审批配置查询条件
                List<QFilter> qFilters = new ArrayList<>();
                // Builds the approval configuration conditions: business object number equals the
                // entity name, plus the submitter and reporting department when those are set.
                qFilters.add(new QFilter("yem_businessobject.number", QCP.equals, fromid));
                if (yemReportor != null) {
                    qFilters.add(new QFilter("yem_approconf_xq.yem_submittermult.fbasedataid.id", QCP.equals, yemReportor.getPkValue()));
                }
                if (yemReporting != null) {
                    qFilters.add(new QFilter("yem_approconf_xq.yem_reporting.fbasedataid.id", QCP.equals, yemReporting.getPkValue()));
                }
            }
        }
    }

    @NotNull
    public static Map<Long, DynamicObject> getAllOperatorDatas() {
        String groupSelectFields = DynamicObjectUtil.getSelectfields("bd_operator");
        QFilter filter = new QFilter("invalid", QCP.equals, false);
        DynamicObject[] operators = BusinessDataServiceHelper.load("bd_operator", groupSelectFields, filter.toArray());
        return Arrays.stream(operators).collect(Collectors.toMap(s -> s.getLong("id"), s -> s, (p, q) -> p));
    }

    /**
     * Writes the lists built by handleUserGroupIds into one entry. The data map must hold the keys
     * purUsers and purleaderUsers.
     */
    private void getPurOpermaterUsers(DynamicObject xqsqWlmx, String assignedto, Map<String, List<DynamicObject>> data, BeforeOperationArgs e) {
        if ("C".equals(assignedto)) {
            List<DynamicObject> purleaderUsers = data.get("purleaderUsers");
            List<DynamicObject> purUsers = data.get("purUsers");
            // With C, both lists must be non-empty, otherwise the entry is left untouched. This
            // stops an entry from getting leaders without purchasers, or purchasers without
            // leaders.
            if (YEM.isNotEmpty(purUsers) && YEM.isNotEmpty(purleaderUsers)) {
                DynamicObjectCollection yemPurteamleadern = xqsqWlmx.getDynamicObjectCollection("yem_purteamleadern");
                DynamicObjectCollection yemEntryoperatorn = xqsqWlmx.getDynamicObjectCollection("yem_entryoperatorn");
                //设置数据
                PcRequestTaskUtil.setMultipleChoiceData(purleaderUsers, yemPurteamleadern);
                PcRequestTaskUtil.setMultipleChoiceData(purUsers, yemEntryoperatorn);
            }
        } else {
            // For any other value (in practice B), only team leaders are written, and only when
            // some were found.
            List<DynamicObject> purleaderUsers = data.get("purleaderUsers");
            if (YEM.isNotEmpty(purleaderUsers)) {
                DynamicObjectCollection yemPurteamleadern = xqsqWlmx.getDynamicObjectCollection("yem_purteamleadern");
                //设置数据
                PcRequestTaskUtil.setMultipleChoiceData(purleaderUsers, yemPurteamleadern);
            }
        }
    }

    /**
     * Assigns planners per entry by matching the entry's reporting department against the
     * department rows of task mappings for the same organisation, status, enablement and
     * requirement type. If there are no mappings, no entry is touched.
     */
    private void setPlanUser(BeforeOperationArgs e, DynamicObject reqBillData, DynamicObject reqOrg, Map<Long, DynamicObject> operators, String yemReqtype) {
        List<DynamicObject> planUsers = new ArrayList<>();
        Object orgId = reqOrg.get("id");
        DynamicObject[] taskRelations = BusinessDataServiceHelper.load("yem_pc_rqtaskmapping",
                "number,yem_reqorg,yem_overallcontrol,yem_pc_rqmap_fpmx.yem_dept,yem_pc_rqmap_fpmx.yem_planner,yem_operatorgroup",
                new QFilter[]{new QFilter("yem_reqorg", QCP.equals, orgId)
                        , new QFilter("status", QCP.equals, "C")
                        , new QFilter("enable", QCP.equals, "1")
                        , new QFilter("yem_reqtype", QCP.equals, yemReqtype)});
        if (YEM.isNotEmpty(taskRelations)) {
            DynamicObjectCollection yemPscXqsqWlmx = reqBillData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
            for (DynamicObject entry : yemPscXqsqWlmx) {
                // One list is reused for all entries and cleared here, so planners from one entry
                // do not carry over to the next.
                planUsers.clear();
                DynamicObject yemPlanareadetails = entry.getDynamicObject("yem_reportingdetails");//计划部门
                //根据用户档案状态判断是否需要移除
                for (DynamicObject taskRelation : taskRelations) {
                    DynamicObjectCollection objectCollections = taskRelation.getDynamicObjectCollection("yem_pc_rqmap_fpmx");
                    if (YEM.isNotEmpty(objectCollections)) {
                        for (DynamicObject objectCollection : objectCollections) {
                            DynamicObject reqDept = objectCollection.getDynamicObject("yem_dept");//计划部门
                            // Matches on id equality. An entry with no reporting department
                            // matches nothing and gets an empty planner list.
                            if (YEM.isNotEmpty(yemPlanareadetails) && yemPlanareadetails.get("id").equals(reqDept.get("id"))) {
                                //计划员
                                DynamicObject yemPlanner = objectCollection.getDynamicObject("yem_planner");
                                // The planner is resolved through the operators map, so an invalid
                                // operator becomes null and is skipped.
                                yemPlanner = operators.get(yemPlanner.getLong("id"));
                                setEnableUser(planUsers, yemPlanner);
                            }
                        }
                    }
                }
                // The planner field is written even when the list is empty, so every entry goes
                // through the same call.
                DynamicObjectCollection yemPlannern = entry.getDynamicObjectCollection("yem_planusern");
                //设置数据
                PcRequestTaskUtil.setMultipleChoiceData(planUsers, yemPlannern);
            }
        }
    }

    /***
     * 根据采购类别或物料获取到采购员和采购组长的操作员
     * @param categoryId 物料id或采购类别id
     * @param assignedto 分配方式，C 时同时获取采购员
     * @param load  采控模板数据
     * @param sign  A.根据物料区分   B.根据采购类别区分
     * @param operators 可用操作员
     * @return 返回采购员和采购组长的操作员
     */
    private Map<String, List<DynamicObject>> handleUserGroupIds(long categoryId, String assignedto, DynamicObject[] load, String sign, Map<Long, DynamicObject> operators) {
        // Collects purchasers and team leaders from every template row whose material (sign A) or
        // material group (sign B) id equals the given id. purUsers stays empty unless assignedto
        // is C. Duplicates across templates are not removed here.
        Map<String, List<DynamicObject>> map = new HashMap<>();
        List<DynamicObject> purUsers = new ArrayList<>();
        List<DynamicObject> purleaderUsers = new ArrayList<>();
        for (DynamicObject object : load) {
            /** yem_pc_purctrltpl_kcmx 描述：采控模版库存控制明细 */
            DynamicObjectCollection purctrltpl = object.getDynamicObjectCollection("yem_pc_purctrltpl_kcmx");
            for (DynamicObject entry : purctrltpl) {
                // The sign picks which column is compared with the id. Rows where that column is
                // empty are skipped.
                if ("A".equals(sign)) {
                    DynamicObject yemMaterial = entry.getDynamicObject("yem_material");
                    //物料
                    if (yemMaterial != null) {
                        long yemMaterialLong = yemMaterial.getLong("id");
                        if (yemMaterialLong == categoryId) {
                            setUsersMethod(assignedto, entry, purUsers, purleaderUsers, operators);
                        }
                    }
                } else {
                    DynamicObject materialgroup = entry.getDynamicObject("yem_materialgroup");
                    //采购类别
                    if (materialgroup != null) {
                        long yemMaterialLong = materialgroup.getLong("id");
                        if (yemMaterialLong == categoryId) {
                            setUsersMethod(assignedto, entry, purUsers, purleaderUsers, operators);
                        }
                    }
                }
            }

        }
        map.put("purUsers", purUsers);
        map.put("purleaderUsers", purleaderUsers);
        return map;
    }

    /**
     * Adds the row's purchaser only when assignedto is C. The row's team leader is added whenever
     * it is present. Both go through the operators map and setEnableUser.
     */
    private void setUsersMethod(String assignedto, DynamicObject entry, List<DynamicObject> purUsers, List<DynamicObject> purleaderUsers, Map<Long, DynamicObject> operators) {
        if ("C".equals(assignedto)) {
            //采购员
            DynamicObject yemOperator = entry.getDynamicObject("yem_operator");
            yemOperator = operators.get(yemOperator.getLong("id"));
            //根据用户档案状态判断是否需要移除
            setEnableUser(purUsers, yemOperator);
        }
        DynamicObject yemPurteamleader = entry.getDynamicObject("yem_purteamleader");
        //采购组长
        if (yemPurteamleader != null) {
            yemPurteamleader = operators.get(yemPurteamleader.getLong("id"));
            //根据用户档案状态判断是否需要移除
            setEnableUser(purleaderUsers, yemPurteamleader);
        }
    }

    /***
     * 操作员未失效且对应用户已启用时加入列表
     * @param purleaderUsers
     * @param yemPurteamleader
     */
    private void setEnableUser(List<DynamicObject> purleaderUsers, DynamicObject yemPurteamleader) {
        // A null operator, for example one not found in the operators map, is ignored. No
        // duplicate check is made, so callers that need unique users dedupe afterwards. The linked
        // user must have enable equal to "1".
        if (yemPurteamleader != null) {
            boolean enable = yemPurteamleader.getBoolean("invalid");
            if (!enable) {
                DynamicObject  operatorid = yemPurteamleader.getDynamicObject("operatorid");
                if (operatorid != null) {
                    String userEnable = operatorid.getString("enable");
                    if ("1".equals(userEnable)) {
                        purleaderUsers.add(yemPurteamleader);
                    }
                }

            }
        }
    }

}
