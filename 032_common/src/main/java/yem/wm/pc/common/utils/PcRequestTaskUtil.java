/*
 * Static helpers for the purchase requirement-task workflow. They write handling-log records,
 * decide whether an operation needs approval, and push pool tasks into task-approval bills. They
 * also look up purchasing groups, leaders and members, fill multi-select base-data fields, total
 * contract quantities and email handlers. The only shared state is the two select lists used for
 * group and operator loads. handleLog, isApprove and doApprove all turn an operation key into a
 * letter through getOpType, so log records, approval configs and approval bills carry the same
 * codes. sendEmailToProcessor chains findCollectionUserEmails, reverseEmailToCode and customSort
 * to send one message per address.
 */
package yem.wm.pc.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.YEM;

/**
 * Holds only static members and no mutable state, so its methods can be called in any order. Each
 * call loads or saves its own data through the platform service helpers.
 */
public class PcRequestTaskUtil {

    /**
     * Select list for operator-group loads. The load fetches only the listed fields, so the entry
     * flags and operator read by the group lookups below must stay in it.
     */
    private static final String GROUP_PROPERTIES = "id,entryentity.operator,entryentity,entryentity.id,entryentity.yem_groupleader,entryentity.invalid";

    /**
     * Select list for the operator records loaded in getEmployeeIds, which reads operatorid and id
     * from each loaded row.
     */
    private static final String OPERATOR_PROPERTIES = "id,yem_groupleader,operatorid";

    /**
     * 根据运输方式获取提前后的日期
     *
     * @param date
     * @return java.util.Date
     */
    public static Date getDateTransport(Date date, DynamicObject transport) {
        // Returns null when either argument is empty, or when the transport number is neither A
        // nor B; only those two codes shift the date.
        if (YEM.isNotEmpty(date) && YEM.isNotEmpty(transport)) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(date);
            // Code A subtracts 120 days and code B subtracts 20. Calendar carries the change
            // across month and year ends, so the result can fall in an earlier year.
            if (transport.getString("number").equals("A")) {
                instance.add(Calendar.DAY_OF_MONTH, -120);
                return instance.getTime();
            } else if (transport.getString("number").equals("B")) {
                instance.add(Calendar.DAY_OF_MONTH, -20);
                return instance.getTime();
            }
            return null;
        }
        return null;
    }

    /**
     * <h2>创建处理日志</h2>
     * @param billid       单据主键
     * @param billno       单据编码
     * @param entitykey    实体编码
     * @param optype       操作类型
     * @param detail       说明
     * @param preprocessinguser 要处理的用户，指单据位置
     * @param pendinguser  处理岗位，指单据归属的用户岗位
     * @param operatortype  分组来源
     * @return void
     */
    public static void handleLog(long billid, String billno, String entitykey, String optype, String detail,
                                 Object preprocessinguser, Object pendinguser, String operatortype, String rejecttype, String isApprove) {
        // 操作时间，处理方式，处理时间（当前记录创建时间）
        DynamicObject handlelog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
        // The raw optype is stored in yem_optype, while its one-letter code from getOpType goes to
        // yem_operatortype. That letter is the same code isApprove and doApprove work with.
        String type = getOpType(optype);
        handlelog.set("yem_optype", optype);
        handlelog.set("yem_handler", YEM.getCurrentUserId());
        handlelog.set("yem_handledate", new Date());
        // Handling type is always written as 2 here. The current user is the handler, and the
        // creation moment is used as both handling date and operation time.
        handlelog.set("yem_handletype", "2");
        // 说明
        handlelog.set("yem_detail", detail);
        // 被改单据ID
        handlelog.set("yem_billid", billid);
        // 被改单据编码
        handlelog.set("yem_billno", billno);
        // 被改单据实体编码
        handlelog.set("yem_entitykey", entitykey);
        // The same detail text fills both yem_detail and yem_handlingnote.
        handlelog.set("yem_handlingnote", detail);
        // 操作时间
        handlelog.set("yem_operatortime", new Date());
        handlelog.set("yem_operatortype", type);
        // preprocessinguser is stored as given. pendinguser must be a DynamicObjectCollection of
        // multi-select rows, or the cast in the loop below fails.
        handlelog.set("yem_prehandlern", preprocessinguser);
        DynamicObjectCollection yemWaithandlern = handlelog.getDynamicObjectCollection("yem_waithandlern");
        DynamicObjectType dynamicObjectType = yemWaithandlern.getDynamicObjectType();
        // The row type's fbasedataid property is the base-data reference of a multi-select row; it
        // is used to set each copied user.
        BasedataProp basedataProp = (BasedataProp) dynamicObjectType.getProperties().get("fbasedataid");
        // Copies each pending user's base-data object into a new row of the log's own multi-select
        // collection. Each new row is built from that collection's row type.
        for (DynamicObject target : ((DynamicObjectCollection) pendinguser)) {
            DynamicObject fbasedataid = target.getDynamicObject("fbasedataid");
            DynamicObject data = new DynamicObject(dynamicObjectType);
            yemWaithandlern.add(data);
            basedataProp.setValue(data, fbasedataid);
        }
        handlelog.set("yem_prehandlerpost", operatortype);
        handlelog.set("yem_rejecttype", rejecttype);
        handlelog.set("yem_isapprove", isApprove);
        SaveServiceHelper.save(new DynamicObject[]{handlelog});
    }

    /**
     * @param optype
     * @return java.lang.String
     * @功能描述: 操作类型：A 分配，B 转交，C 合并，D 拆分，E 驳回，F 创建， G超额分单
     */
    private static String getOpType(String optype) {
        // Maps operation keys to one-letter codes. The empty key counts as creation, and any
        // unknown key yields an empty string: "merge" gives C and "copy" gives "". A null optype
        // throws NullPointerException, because a switch on a String dereferences it.
        String type = "";
        switch (optype) {
            case "distribution":
                type = "A";
                break;
            case "forward":
                type = "B";
                break;
            case "merge":
                type = "C";
                break;
            case "split":
                type = "D";
                break;
            case "rejectop":
                type = "E";
                break;
            case "":
                type = "F";
                break;
            case "oversplit":
                type = "G";
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Maps a form id to a role letter A to D, or to null for any other form. sendEmailToProcessor
     * turns the same letters into role labels for the email body.
     */
    public static String getUserRole(String billType) {
        String Control = "yem_pc_requirtaskbill";
        String planUser = "yem_pc_myrequiretask";
        String purTeamLeader = "yem_pc_taskmanage";
        String purOperator = "yem_pc_mypurtask";
        if (Control.equals(billType)) {
            return "A";
        } else if (planUser.equals(billType)) {
            return "B";
        } else if (purTeamLeader.equals(billType)) {
            return "C";
        } else if (purOperator.equals(billType)) {
            return "D";
        }
        return null;
    }

    /**
     * <h2>判断要走哪个流程</h2>
     * @param
     * @return boolean
     */
    public static boolean isApprove(String optype, String operatortype, String rejecttype) {
        // Looks up an approval configuration row that matches the operation letter and the handler
        // post, and returns true only when such a row exists.
        String op = getOpType(optype);
        QFilter opFilter = new QFilter("yem_operatortype", "=", op);
        QFilter userFilter = new QFilter("yem_prehandlerpost", "=", operatortype);
        DynamicObject object;
        // A null rejecttype drops the third filter, so a config row with matching letter and post
        // counts whatever its reject type. A non-null one must match as well.
        if (rejecttype != null) {
            QFilter rejectFilter = new QFilter("yem_rejecttype", "=", rejecttype);
            object = BusinessDataServiceHelper.loadSingle("yem_pc_approveconf", new QFilter[]{opFilter, userFilter, rejectFilter});
        } else {
            object = BusinessDataServiceHelper.loadSingle("yem_pc_approveconf", new QFilter[]{opFilter, userFilter});
        }
        return !YEM.isEmpty(object);
    }

    /**
     * <h2>生成任务审批单</h2>
     * @param yemEntryentity
     * @return java.lang.String
     */
    public static String doApprove(DynamicObjectCollection yemEntryentity) {
        // Pushes the source pool tasks of the given rows into task-approval bills with a fixed
        // conversion rule, then fills handler fields, saves and submits them. The return value is
        // a user-facing message for success and for every failure alike, so callers cannot tell
        // the outcome from the return type alone.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setHasRight(false);
        // Auto-save makes the push store the generated bills, which are reloaded and changed
        // below. No conversion report is built.
        pushArgs.setAutoSave(true);
        pushArgs.setBuildConvReport(false);
        pushArgs.setSourceEntityNumber("yem_pc_reqpooltpl");
        pushArgs.setTargetEntityNumber("yem_pc_taskapprove");
        pushArgs.setRuleId("2059552887977036800");
        List<ListSelectedRow> selectedRowList = new ArrayList<>(8);
        // 下推的单据ID
        for (DynamicObject row : yemEntryentity) {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(row.getLong("yem_srcbillid"));
            selectedRowList.add(listSelectedRow);
        }
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result;
        // An exception from the push ends the method with a localized error text instead of
        // propagating.
        try {
            result = ConvertServiceHelper.push(pushArgs);
        } catch (Exception e) {
            return ResManager.loadKDString("生成任务审批发生了错误，请联系管理员。", "PscRequestTaskUtil_0", "yem-pur");
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType("yem_pc_taskapprove");
        if (result.isSuccess()) {
            // Loads the generated approval bills with their references resolved against the
            // approval bill's metadata, so they can be edited and saved again.
            List<DynamicObject> targetObjects = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainType);
            for (DynamicObject targetObject : targetObjects) {
                // Every target bill gets the operation letter and source id of the first entry
                // row, so the rows passed in are expected to share one operation.
                String optype = yemEntryentity.get(0).getString("yem_operate");
                String srcbillid = yemEntryentity.get(0).getString("yem_srcbillid");
                String op = getOpType(optype);
                targetObject.set("yem_operatortype", op);
                targetObject.set("yem_srcorgbillid", srcbillid);
            }
            for (DynamicObject targetObject : targetObjects) {
                // Matches each approval detail row to the entry row whose yem_srcbillno equals its
                // yem_tasknumber, and copies handler, group, opinion, source and role fields. If
                // several entry rows share that number, the last one wins. A detail row with no
                // match keeps the values the push gave it.
                DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("yem_pc_rwsp_spmx");
                for (DynamicObject object : entryentity) {
                    String tasknumber = object.getString("yem_tasknumber");
                    for (DynamicObject dynamicObject : yemEntryentity) {
                        String srcbillno = dynamicObject.getString("yem_srcbillno");
                        if (tasknumber.equals(srcbillno)) {
                            object.set("yem_newhandler", dynamicObject.get("yem_processor"));
                            object.set("yem_newpurgroup", dynamicObject.get("yem_busgroup"));
                            object.set("yem_opinion", dynamicObject.getString("yem_curhandleadvice"));
                            object.set("yem_srcbilltype", dynamicObject.get("yem_srcbilltype"));
                            object.set("yem_srcbillno", dynamicObject.get("yem_srcbillno"));
                            object.set("yem_operatetype", dynamicObject.get("yem_operatortype"));
                            Object yemOperate = dynamicObject.get("yem_operate");
                            object.set("yem_operate", yemOperate);
                            // Reject type is copied only for the reject operation; for other
                            // operations the field keeps what the push set.
                            if ("rejectop".equals(yemOperate)) {
                                object.set("yem_rejecttype", dynamicObject.get("yem_rejecttype"));
                            }
                            object.set("yem_overallcontrol", dynamicObject.get("yem_overallcontrol"));
                            object.set("yem_planuser", dynamicObject.get("yem_planuser"));
                            object.set("yem_purteamleader", dynamicObject.get("yem_purteamleader"));
                            object.set("yem_entryoperator", dynamicObject.get("yem_entryoperator"));
                            object.set("yem_preprocessinguser", dynamicObject.get("yem_preprocessinguser"));
                            object.set("yem_pendinguser", dynamicObject.get("yem_pendinguser"));
                        }

                    }
                }
            }
            // Saves again to persist the fields set above, then submits. A failed operation
            // returns its message.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "yem_pc_taskapprove", targetObjects.toArray(new DynamicObject[0]), null);
            if (!saveResult.isSuccess()) {
                return saveResult.getMessage();
            }
            //提交
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "yem_pc_taskapprove", targetObjects.toArray(new DynamicObject[0]), null);
            if (!submitResult.isSuccess()) {
                return submitResult.getMessage();
            }
            // Reached only when push, save and submit all succeed.
            return ResManager.loadKDString("处理成功，请关注审批状态。", "PscRequestTaskUtil_1", "yem-pur");
        } else {
            // When the push reports failure, its own message is returned and nothing is saved
            // again or submitted.
            return result.getMessage();
        }
    }

    /**
     * Loads full data objects for the rows selected in the list control billlistap, using the
     * view's entity type. The view must be a ListView, or the cast fails. With no selection, an
     * empty key array is passed to load.
     */
    public static DynamicObject[] getSelectDatas(IFormView view) {
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Object> pkValues = new ArrayList<>();
        String entryEntityKey = ((ListView) view).getEntityTypeId();
        for (ListSelectedRow selectedRow : selectedRows) {
            pkValues.add(selectedRow.getPrimaryKeyValue());
        }
        Object[] array = pkValues.toArray();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entryEntityKey);
        return BusinessDataServiceHelper.load(array, entityType);
    }

    /**
     * <h2>获取组长的ID</h2>
     * @param orgType          组织类型
     * @param yemReqtype       需求类型
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getLeaderIds(String orgType, String yemReqtype) {
        // From every enabled group matching the org type and requirement type, collects the rows
        // that are valid, flagged as leader and whose operator has enable 1. The ids added are
        // those of the group entry rows, not of operators or users. A row with no operator is
        // skipped.
        List<Object> operatorIds = new ArrayList<>();
        QFilter planOrg = new QFilter("operatorgrouptype", "=", orgType);
        QFilter reqtype = new QFilter("yem_reqtype", "=", yemReqtype);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup", GROUP_PROPERTIES, new QFilter[]{planOrg, enableFilter, reqtype});
        if (load != null) {
            for (DynamicObject billObject : load) {
                DynamicObjectCollection entryentity = billObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    boolean invalid = object.getBoolean("invalid");
                    boolean groupleader = object.getBoolean("yem_groupleader");
                    if (!invalid && groupleader) {
                        DynamicObject operator = object.getDynamicObject("operator");
                        // 获取员工的账号
                        if (operator != null) {
                            String enable = operator.getString("enable");
                            if ("1".equals(enable)) {
                                operatorIds.add(object.get("id"));
                            }
                        }
                    }
                }
            }
        }
        return operatorIds;
    }

    /**
     * <h2>通过组长查组员</h2>
     * @param
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getEmployeeIds(DynamicObject leader, String orgType) {
        // Loads operator records of the given group type in the leader's group that are not
        // invalid, and keeps those whose operatorid object has enable 1. It returns the ids of
        // those operator records.
        List<Object> operatorIds = new ArrayList<>();
        // leader must carry an operatorgrpid value, which becomes the group filter.
        Long opergrpId = leader.getLong("operatorgrpid");
        QFilter planOrg = new QFilter("opergrptype", "=", orgType);
        QFilter org = new QFilter("operatorgrpid", "=", opergrpId);
        QFilter enableFilter = new QFilter("invalid", "=", false);
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operator", OPERATOR_PROPERTIES, new QFilter[]{planOrg, org, enableFilter});
        if (load != null) {
            for (DynamicObject object : load) {
                // A record without an operatorid object is skipped.
                DynamicObject operatorid = object.getDynamicObject("operatorid");
                if (operatorid != null) {
                    String enable = operatorid.getString("enable");
                    if ("1".equals(enable)) {
                        Object id = object.get("id");
                        operatorIds.add(id);
                    }
                }

            }
        }
        return operatorIds;
    }

    /**
     * <h2>获取员工的ID</h2>
     * @param orgType           组织类型
     * @param yemReqtype        需求类型
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getOperatorIds(String orgType, String yemReqtype) {
        // Same query as getLeaderIds, but it keeps every valid row with an enabled operator,
        // leaders included. For the same arguments its result therefore contains every id
        // getLeaderIds returns.
        List<Object> operatorIds = new ArrayList<>();
        QFilter planOrg = new QFilter("operatorgrouptype", "=", orgType);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter reqtypeFilter = new QFilter("yem_reqtype", "=", yemReqtype);
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup", GROUP_PROPERTIES, new QFilter[]{planOrg, enableFilter, reqtypeFilter});
        if (load != null) {
            for (DynamicObject billObject : load) {
                DynamicObjectCollection entryentity = billObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    boolean invalid = object.getBoolean("invalid");
                    boolean groupleader = object.getBoolean("yem_groupleader");
                    if (!invalid) {
                        DynamicObject operator = object.getDynamicObject("operator");
                        // 获取员工的账号
                        if (operator != null) {
                            String enable = operator.getString("enable");
                            if ("1".equals(enable)) {
                                operatorIds.add(object.get("id"));
                            }
                        }
                    }
                }
            }
        }

        return operatorIds;
    }

    /**
     * <h2>获取组的ID</h2>
     * @param orgType       组织类型
     * @param yemReqtype    需求类型
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getTeamsIds(String orgType, String yemReqtype) {
        // Returns only the header ids of enabled groups of the given type and requirement type;
        // entry rows are not inspected.
        List<Object> operatorIds = new ArrayList<>();
        QFilter planOrg = new QFilter("operatorgrouptype", "=", orgType);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter reqtypeFilter = new QFilter("yem_reqtype", "=", yemReqtype);
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup", GROUP_PROPERTIES, new QFilter[]{planOrg, enableFilter, reqtypeFilter});
        if (load != null) {
            for (DynamicObject object : load) {
                operatorIds.add(object.get("id"));
            }
        }
        return operatorIds;
    }

    /**
     * <h2>获取组的ID</h2>
     * @param
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getTeamsIds(String orgType) {
        // Same as the two-argument overload without the requirement-type filter, so groups of
        // every requirement type are returned.
        List<Object> operatorIds = new ArrayList<>();
        QFilter planOrg = new QFilter("operatorgrouptype", "=", orgType);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup", GROUP_PROPERTIES, new QFilter[]{planOrg, enableFilter});
        if (load != null) {
            for (DynamicObject object : load) {
                operatorIds.add(object.get("id"));
            }
        }
        return operatorIds;
    }

    /**
     * <h2>通过组获取组员</h2>
     * @param
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getTeamsEmployeeIds(DynamicObject team, String orgType) {
        // Restricts the group load to the given team's primary key, then returns the entry row ids
        // of valid rows whose operator is enabled, leaders included. A team that is disabled or of
        // another group type yields an empty list.
        List<Object> operatorIds = new ArrayList<>();
        QFilter planOrg = new QFilter("operatorgrouptype", "=", orgType);
        QFilter teamOrg = new QFilter("id", "=", team.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup", GROUP_PROPERTIES, new QFilter[]{planOrg, teamOrg, enableFilter});
        if (load != null) {
            for (DynamicObject object : load) {
                DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryentity) {
                    boolean invalid = dynamicObject.getBoolean("invalid");
                    if (!invalid) {
                        DynamicObject operator = dynamicObject.getDynamicObject("operator");
                        // 获取员工的账号
                        if (operator != null) {
                            String enable = operator.getString("enable");
                            if ("1".equals(enable)) {
                                operatorIds.add(dynamicObject.get("id"));
                            }
                        }
                    }
                }
            }
        }

        return operatorIds;
    }

    /**
     * <h2>获取组长</h2>
     * @param
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getTeamsLeaderIds(DynamicObject team, String orgType) {
        // Like getTeamsEmployeeIds, but keeps only rows flagged as group leader, so its result is
        // a subset of that method's for the same team.
        List<Object> operatorIds = new ArrayList<>();
        QFilter planOrg = new QFilter("operatorgrouptype", "=", orgType);
        QFilter teamOrg = new QFilter("id", "=", team.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_operatorgroup", GROUP_PROPERTIES, new QFilter[]{planOrg, teamOrg, enableFilter});
        if (load != null) {
            for (DynamicObject object : load) {
                DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryentity) {
                    boolean yemGroupleader = dynamicObject.getBoolean("yem_groupleader");
                    boolean invalid = dynamicObject.getBoolean("invalid");
                    if (!invalid && yemGroupleader) {
                        DynamicObject operator = dynamicObject.getDynamicObject("operator");
                        // 获取员工的账号
                        if (operator != null) {
                            String enable = operator.getString("enable");
                            if ("1".equals(enable)) {
                                operatorIds.add(dynamicObject.get("id"));
                            }
                        }
                    }
                }
            }
        }
        return operatorIds;
    }

    /**
     * <h2>给多选基础，插入数据，重复的自动过滤</h2>
     *
     * @param targets         多选基础
     * @param origins
     * @return void
     */
    public static void setMultipleChoiceData(Object origins, DynamicObjectCollection targets) {
        // targets is cleared first, so the call replaces its contents. A null origins or an
        // unsupported type leaves it empty.
        targets.clear();
        DynamicObjectType dynamicObjectType = targets.getDynamicObjectType();
        // Each new row is filled through the collection's fbasedataid property, the base-data
        // reference of a multi-select row.
        BasedataProp basedataProp = (BasedataProp) dynamicObjectType.getProperties().get("fbasedataid");
        // A DynamicObjectCollection is read as rows of another multi-select field, so the
        // base-data object is taken from each row's fbasedataid before copying.
        if (origins instanceof DynamicObjectCollection) {
            DynamicObjectCollection objects = (DynamicObjectCollection) origins;
            // 自动过滤重复数据
            Map<DynamicObject, String> objs = new LinkedHashMap<>();
            // The LinkedHashMap keys drop entries that are equal under DynamicObject equality and
            // keep first-seen order; the map values are unused placeholders.
            for (DynamicObject object : objects) {
                objs.put(object, "");
            }
            for (DynamicObject origin : objs.keySet()) {
                DynamicObject fbasedataid = origin.getDynamicObject("fbasedataid");
                DynamicObject data = new DynamicObject(dynamicObjectType);
                targets.add(data);
                basedataProp.setValue(data, fbasedataid);

            }
        } else if (origins instanceof List) {
            // A List or an array is read as base-data objects themselves, each set directly as a
            // row's reference. The List cast is unchecked, so its elements must be DynamicObjects.
            List<DynamicObject> objects = (List<DynamicObject>) origins;
            // 自动过滤重复数据
            Map<DynamicObject, String> objs = new LinkedHashMap<>();
            for (DynamicObject object : objects) {
                objs.put(object, "");
            }
            for (DynamicObject origin : objs.keySet()) {
                DynamicObject data = new DynamicObject(dynamicObjectType);
                targets.add(data);
                basedataProp.setValue(data, origin);

            }
        } else if (origins instanceof DynamicObject[]) {
            DynamicObject[] objects = (DynamicObject[]) origins;
            // 自动过滤重复数据
            Map<DynamicObject, String> objs = new LinkedHashMap<>();
            for (DynamicObject object : objects) {
                objs.put(object, "");
            }
            for (DynamicObject origin : objs.keySet()) {
                DynamicObject data = new DynamicObject(dynamicObjectType);
                targets.add(data);
                basedataProp.setValue(data, origin);

            }
        }
    }

    /**
     * <h2>获取动态集合中的基础资料的ID</h2>
     * @param targets
     * @return java.util.List<java.lang.Object>
     */
    public static List<Object> getObjectCollectionIds(Object targets) {
        // Reads the id of each row's fbasedataid, from a multi-select collection or from a List of
        // such rows.
        List<Object> targetIds = new ArrayList<>();
        if (targets instanceof DynamicObjectCollection) {
            for (DynamicObject target : ((DynamicObjectCollection) targets)) {
                DynamicObject fbasedataid = target.getDynamicObject("fbasedataid");
                targetIds.add(fbasedataid.get("id"));
            }
        } else if (targets instanceof List) {
            for (DynamicObject target : ((List<DynamicObject>) targets)) {
                DynamicObject fbasedataid = target.getDynamicObject("fbasedataid");
                targetIds.add(fbasedataid.get("id"));
            }
        }
        // An empty result becomes null, including for empty input or any other argument type, so
        // callers must check. selectDataToForm calls this only for a non-empty collection.
        if (!targetIds.isEmpty()) {
            return targetIds;
        }
        return null;
    }

    /**
     * <h2>获取采购合同总数量，从采购合同方能获取，如果变更了则从变更单中获取</h2>
     * @param purchasecode 采购编码
     * @return java.math.BigDecimal
     */
    public static BigDecimal getPurcontractQty(String purchasecode, String purchasecodes) {
        // Sums entry quantities of purchase contracts in status C whose entry matches both codes:
        // purchasecodes is compared with yem_requniqecode and purchasecode with yem_purchasecode.
        // Each returned row is one contract entry, with its entry id aliased as EntryID.
        DynamicObjectCollection purcontract = QueryServiceHelper.query("conm_purcontract",
                "id,billentry.id as  EntryID,billentry.qty qty,changestatus",
                new QFilter[]{new QFilter("billentry.yem_requniqecode", "=", purchasecodes),
                        new QFilter("billentry.yem_purchasecode", "=", purchasecode),
                        new QFilter("billstatus", "=", "C")},
                null);
        // Starts at zero, so no matching contract gives 0.
        BigDecimal Qty = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : purcontract) {
            // "B" change status means the contract was changed. Its quantity is then read from the
            // change bill: only the newest change row by create time (limit 1) matching the source
            // bill, source entry and both codes.
            if (dynamicObject.getString("changestatus").equals("B")) {
                DynamicObjectCollection query = QueryServiceHelper.query("conm_xpurcontract",
                        "billentry.qty qty,billstatus",
                        new QFilter[]{
                                new QFilter("sourcebillid", "=", dynamicObject.getLong("id")),
                                new QFilter("billentry.billentrysrcid", "=", dynamicObject.getLong("EntryID")),
                                new QFilter("billentry.yem_requniqecode", "=", purchasecodes),
                                new QFilter("billentry.yem_purchasecode", "=", purchasecode),
                        },
                        "createtime desc", 1);
                for (DynamicObject object : query) {
                    // If the newest change bill is still in status A, the contract entry's own
                    // quantity is used; otherwise the change bill's quantity replaces it. A
                    // changed contract with no matching change bill adds nothing. For example, an
                    // unchanged entry of 10 plus a changed entry whose newest change bill holds 7
                    // and is not in status A gives 17.
                    if (object.getString("billstatus").equals("A")) {
                        Qty = BigDecimalUtils.add(Qty, dynamicObject.getBigDecimal("qty"), 2);
                    } else {
                        Qty = BigDecimalUtils.add(Qty, object.getBigDecimal("qty"), 2);
                    }
                }
            } else {
                Qty = BigDecimalUtils.add(Qty, dynamicObject.getBigDecimal("qty"), 2);
            }
        }
        return Qty;
    }

    /**
     * <h2>将数据选择子表中</h2>
     * @param tarPropName     目标属性
     * @param selectData      目标数据
     * @param entryRow        目标行数
     * @param model
     * @return void
     */
    public static void selectDataToForm(DynamicObject selectData, String tarPropName, int entryRow, IDataModel model) {
        // Copies the ids of the multi-select collection tarPropName on selectData into the
        // same-named field of row entryRow in the model. A null or empty collection leaves the
        // model unchanged.
        DynamicObjectCollection yemPlanusern = selectData.getDynamicObjectCollection(tarPropName);
        if (yemPlanusern != null && !yemPlanusern.isEmpty()) {
            model.setValue(tarPropName, Objects.requireNonNull(PcRequestTaskUtil.getObjectCollectionIds(yemPlanusern)).toArray(), entryRow);
        }
    }

    /**
     * <h2>获取组织，根据传进来的组织的长编码获取到当前所以的下级组织</h2>
     * @param bizorgId
     * @return void
     */
    public static void getAllChildNodeIds(long bizorgId, List<Long> orgIds) {
        // Appends to orgIds the ids of admin orgs whose structure long number holds the given
        // org's number between two ! separators; for example, number 02 matches the long number
        // 01!02!05. orgIds is not cleared, and an org id that loads nothing adds nothing.
        QFilter idFilter = new QFilter("id", "=", bizorgId);
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,number", new QFilter[]{idFilter});
        if (org != null) {
            String number = org.getString("number");
            QFilter filter = new QFilter("structure.longnumber", "like", "%!" + number + "!%");
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_adminorg", "id", new QFilter[]{filter});
            for (DynamicObject childOrg : load) {
                long childId = childOrg.getLong("id");
                orgIds.add(childId);
            }
        }

    }

    /**
     * <h2>通过动态对象集合获取经办人邮箱</h2>
     * @param yemOverallcontroln
     * @param userEmails
     * @return void
     */
    public static void findCollectionUserEmails(DynamicObjectCollection yemOverallcontroln, Set<String> userEmails) {
        // For each row of the multi-select collection, adds the email of the user behind the row's
        // operator to userEmails. Rows without a base-data object are skipped, and duplicate
        // addresses collapse in the set.
        if (yemOverallcontroln != null && !yemOverallcontroln.isEmpty()) {
            for (DynamicObject dynamicObject : yemOverallcontroln) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    PcRequestTaskUtil.setPurUserEmail(userEmails, fbasedataid);
                }
            }
        }
    }

    /**
     * <h2>获取经办人邮箱</h2>
     * @param yemOperator
     * @return void
     */
    private static void setPurUserEmail(Set<String> userEmails, DynamicObject yemOperator) {
        if (yemOperator == null) {
            return;
        }
        // The operator's operatorid gives the user id, and that bos_user record is loaded once per
        // call to read its email. A missing user or a null or empty email adds nothing.
        DynamicObject operatorid = yemOperator.getDynamicObject("operatorid");
        if (operatorid != null) {
            long userId = operatorid.getLong("id");
            DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            if (bosUser != null) {
                String email = bosUser.getString("email");
                if (email != null && !email.isEmpty()) {
                    userEmails.add(email);
                }
            }
        }
    }

    public static Map<String, Set<String>> reverseEmailToCode(Map<String, Set<String>> reqNumberUserEmailMap) {
        // Inverts a bill-number-to-emails map into email-to-bill-numbers: {R1: [a, b], R2: [a]}
        // becomes {a: [R1, R2], b: [R1]}. When YEM.isNotEmpty rejects the input, an empty map is
        // returned.
        Map<String, Set<String>> reversedMap = new HashMap<>();
        if (YEM.isNotEmpty(reqNumberUserEmailMap)) {
            for (Map.Entry<String, Set<String>> reqNumberEmailMap : reqNumberUserEmailMap.entrySet()) {
                String reqNumber = reqNumberEmailMap.getKey();
                Set<String> emails = reqNumberEmailMap.getValue();
                for (String email : emails) {
                    reversedMap.putIfAbsent(email, new HashSet<>());
                    reversedMap.get(email).add(reqNumber);
                }
            }
        }
        return reversedMap;
    }

    /**
     * <h2>发送邮件给处理人</h2>
     * @param yemEntryentity
     * @param opkey
     * @param role
     * @return void
     */
    public static void sendEmailToProcessor(DynamicObjectCollection yemEntryentity, String opkey, String role) {
        // Builds the set of processor emails for each bill, then inverts it so each address gets
        // one email listing all its bill numbers, signed with the current user's name. Two entries
        // with the same yem_srcbillno overwrite each other, so only the later entry's processors
        // are kept.
        Map<String, Set<String>> reqNumberUserEmailMap = new HashMap<>();
        long currentUserId = YEM.getCurrentUserId();
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        for (DynamicObject entry : yemEntryentity) {
            String yemSrcbillno = entry.getString("yem_srcbillno");
            DynamicObjectCollection yemProcessorn = entry.getDynamicObjectCollection("yem_processorn");
            Set<String> userEmails = new HashSet<>();
            PcRequestTaskUtil.findCollectionUserEmails(yemProcessorn, userEmails);
            reqNumberUserEmailMap.put(yemSrcbillno, userEmails);
        }
        Map<String, Set<String>> reversedMap = PcRequestTaskUtil.reverseEmailToCode(reqNumberUserEmailMap);
        // The operation key and role letter become display words for the title and body. Any other
        // value becomes an empty string, which leaves that word out.
        opkey = "distribution".equals(opkey) ? "分配" : "forward".equals(opkey) ? "转交" : "rejectop".equals(opkey) ? "驳回" : "";
        role = "A".equals(role) ? "总控" : "B".equals(role) ? "计划员" : "C".equals(role) ? "采购组长" : "D".equals(role) ? "采购员" : "";
        if (YEM.isNotEmpty(reversedMap)) {
            for (Map.Entry<String, Set<String>> emailReqNumberData : reversedMap.entrySet()) {
                StringBuilder sb = new StringBuilder();
                String email = emailReqNumberData.getKey();
                Set<String> reqNumbers = emailReqNumberData.getValue();
                List<String> receivers = new ArrayList<>();
                receivers.add(email);
                EmailInfo emailInfo = new EmailInfo();
                emailInfo.setTitle(String.format("需求任务%s通知！", opkey));
                String name = currentUser.getString("name");
                // Bill numbers are ordered by their trailing numeric segment through customSort.
                // They are listed one per line, with HTML spaces and line breaks.
                for (String reqNumber : customSort(new ArrayList<>(reqNumbers))) {
                    sb.append(String.format("&emsp;&emsp;需求任务需求唯一码：%s<br>", reqNumber));
                }
                emailInfo.setContent(String.format("%s%s%s给您新的任务：<br>%s", role, name, opkey, sb));
                emailInfo.setReceiver(receivers);
                // Sends one email per distinct address.
                EmailHandler.sendEmail(emailInfo);
            }
        }
    }

    /**
     * Sorts the list in place by the number after its last hyphen, using selection sort, and
     * returns the same list. Equal keys may change their relative order. For example, [T-10, T-2,
     * U-3] becomes [T-2, U-3, T-10].
     */
    public static List<String> customSort(List<String> list) {
        int n = list.size();
        for (int i = 0; i < n - 1; i++) {
            int minIndex = i;
            for (int j = i + 1; j < n; j++) {
                if (getLastNumber(list.get(j)) < getLastNumber(list.get(minIndex))) {
                    minIndex = j;
                }
            }
            // Swaps only when a smaller key was found later in the list.
            if (minIndex != i) {
                // Swap list.get(i) and list.get(minIndex)
                String temp = list.get(i);
                list.set(i, list.get(minIndex));
                list.set(minIndex, temp);
            }
        }


        return list;
    }

    /**
     * Parses the segment after the last hyphen, or the whole string when there is no hyphen: A-B-7
     * gives 7 and 12 gives 12. A value outside the int range also fails to parse and sorts as 0.
     */
    private static int getLastNumber(String str) {
        String[] split = str.split("-");
        int lastNumber = 0;
        try {
            lastNumber = Integer.parseInt(split[split.length - 1]);
        } catch (NumberFormatException ignored) {
            // Non-numeric suffix sorts as 0
        }
        return lastNumber;
    }

    /**
     * <h2>判断变更过的物料是否和以前的物料相同</h2>
     * @param chgMaterial     变更的物料
     * @param orgMaterial     原始的物料
     * @return boolean
     */
    public static boolean isMaterialIsChanged(DynamicObject chgMaterial, DynamicObject orgMaterial) {
        // Returns true when exactly one side is null, or when both are present with different ids.
        // Two nulls or equal ids return false.
        boolean materialIsChanged = false;
        if (chgMaterial != null && orgMaterial != null && chgMaterial.getLong("id") != orgMaterial.getLong("id")) {
            materialIsChanged = true;
        }
        if (chgMaterial == null && orgMaterial != null) {
            materialIsChanged = true;
        }
        if (orgMaterial == null && chgMaterial != null) {
            materialIsChanged = true;
        }
        return materialIsChanged;
    }

    /**
     * <h2>判断一些人是否属于多个操作员</h2>
     * @param entryIds  分录ID
     * @return java.util.Collection<java.util.List<java.lang.Object>>
     */
    public static Collection<List<Object>> isMultiplePurUser(List<Object> entryIds, Object pkId) {
        // Groups requirement entry ids by the set of purchasers assigned across their pool tasks,
        // so entries handled by exactly the same purchasers fall into one list. Returns null when
        // entryIds is empty or the load gives null.
        List<String> entryStringIds = null;
        if (YEM.isNotEmpty(entryIds)) {
            // A single null id means the whole requirement apply bill pkId, so every entry id of
            // its material detail is used instead.
            if (entryIds.size() == 1 && entryIds.get(0) == null) {
                DynamicObject selectData = BusinessDataServiceHelper.loadSingle(pkId, "yem_pc_requirapplybill");
                DynamicObjectCollection billentry = selectData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                entryStringIds = billentry.stream().map(s -> s.getPkValue().toString()).collect(Collectors.toList());
            } else {
                entryStringIds = entryIds.stream().map(Object::toString).collect(Collectors.toList());
            }
            // Ids are passed as strings, matching yem_srcentryid, which is read back with
            // getString below.
            QFilter filter = new QFilter("yem_srcentryid", "in", entryStringIds);
            Map<String, List<Long>> entryIdToTaskIds = new HashMap<>();
            Map<String, Set<Long>> entryIdToOperators = new LinkedHashMap<>();
            Map<String, List<Object>> finalDatas = new LinkedHashMap<>();
            DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_reqpooltpl", "id,yem_srcentryid,yem_entryoperatorn", filter.toArray());
            if (load != null) {
                for (DynamicObject dynamicObject : load) {
                    // 获取需求池任务主键
                    long id = dynamicObject.getLong("id");
                    String yemSrcentryid = dynamicObject.getString("yem_srcentryid");
                    List<Long> taskIds = entryIdToTaskIds.get(yemSrcentryid);
                    if (taskIds != null) {
                        taskIds.add(id);
                    } else {
                        taskIds = new ArrayList<>();
                        taskIds.add(id);
                        entryIdToTaskIds.put(yemSrcentryid, taskIds);
                    }
                    // 采购员（同一分录的多个任务取并集，按ID排序作为分组键）
                    Set<Long> operators = entryIdToOperators.computeIfAbsent(yemSrcentryid, k -> new TreeSet<>());
                    // Each task's purchaser ids join the entry's TreeSet, so an entry's key
                    // depends only on which purchasers appear, not on task or row order.
                    for (DynamicObject operator : dynamicObject.getDynamicObjectCollection("yem_entryoperatorn")) {
                        operators.add(operator.getDynamicObject("fbasedataid").getLong("id"));
                    }
                }


                // Entry ids whose tasks have the same purchasers share one group.
                for (Map.Entry<String, Set<Long>> stringSetEntry : entryIdToOperators.entrySet()) {
                    String key = stringSetEntry.getKey();
                    Set<Long> value = stringSetEntry.getValue();
                    // The grouping key is the sorted ids joined without a separator. Purchasers
                    // {3, 5} on entry 11 and {5, 3} on entry 12 both give 35, so the group is [11,
                    // 12]. An entry whose tasks have no purchasers gets the empty key.
                    StringBuilder sb = new StringBuilder(new String());
                    for (Long id : value) {
                        sb.append(id);
                    }
                    List<Object> objects = finalDatas.get(sb.toString());
                    if (objects != null) {
                        // Entry ids are stored as Long values parsed from the text key, so the
                        // groups hold Longs.
                        objects.add(Long.parseLong(key));
                    } else {
                        objects = new ArrayList<>();
                        objects.add(Long.parseLong(key));
                        finalDatas.put(sb.toString(), objects);
                    }
                }

                // Ids passed in but not placed in any group, such as entries with no pool task,
                // are appended as a final group under key 0.
                List<Object> ignoredData = findIgnoredData(finalDatas.values(), entryIds);
                if (YEM.isNotEmpty(ignoredData)) {
                    finalDatas.put("0", ignoredData);
                }
                // The returned collection is the map's values view, in first-seen group order.
                return finalDatas.values();
            }

        }
        return null;

    }

    /**
     * Returns the original ids found in no group, compared with equals. Since groups hold Long
     * values, ids given as any other type, such as strings, never match and all end up here.
     */
    private static List<Object> findIgnoredData(Collection<List<Object>> classifiedValues, List<Object> originalEntryIds) {
        Set<Object> classifiedSet = classifiedValues.stream().flatMap(Collection::stream).collect(Collectors.toSet());
        return originalEntryIds.stream().filter(obj -> !classifiedSet.contains(obj)).collect(Collectors.toList());
    }

    /**
     * 打开变更详情
     *
     * @param view
     * @param map
     * @return void
     */
    public static void openPurchaseList(IFormView view, Map<String, Object> map) {
        // Opens the change-bill list as a modal window that shows only change bills whose
        // yem_srcbillid equals the map's pkId, turned into text with String.valueOf.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("yem_pc_changebill", false, 0, true);
        listShowParameter.setBillFormId("yem_pc_changebill");
        listShowParameter.setLookUp(false);
        String pkId = String.valueOf(map.get("pkId"));
        QFilter filter = new QFilter("yem_srcbillid", "=", pkId);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(filter);
        listShowParameter.getListFilterParameter().setQFilters(qFilters);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(listShowParameter);
    }

    /**
     * <h2>获取需求区域组（报表数据字段）</h2>
     * @param reqPoolData
     * @param yem_planareagroup
     * @return void
     */
    public static void setReportData(DynamicObjectCollection yemEntrygroupn, DynamicObject reqPoolData, String yem_planareagroup) {
        // Copies only the first row's base-data object from yemEntrygroupn into the field named by
        // yem_planareagroup on reqPoolData. Later rows are ignored, and a null base-data object
        // leaves the field unchanged.
        if (YEM.isNotEmpty(yemEntrygroupn)) {
            DynamicObject fbasedataid = yemEntrygroupn.get(0).getDynamicObject("fbasedataid");
            if (fbasedataid != null) {
                reqPoolData.set(yem_planareagroup, fbasedataid);
            }
        }
    }
}
