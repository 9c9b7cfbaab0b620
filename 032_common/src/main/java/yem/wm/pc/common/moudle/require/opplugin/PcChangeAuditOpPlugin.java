/*
 * Audits a requirement change bill by writing its rows back into the source requirement
 * application bill, that bill's purchase requisition and the open task pool records, before the
 * audit's own transaction runs. onPreparePropertys loads every header and entry field the
 * write-back reads, and onAddValidators warns when the edit source is "B".
 * beforeExecuteOperationTransaction wraps writeBack in a transaction. writeBack sends each change
 * row by its requirement type to one of three paths: "B" adds rows, "C" changes rows and "D"
 * closes rows. It then recomputes the bill's close status, saves the application bill and pushes
 * any new rows into the task pool. If that push fails, the audit is cancelled and every write-back
 * saved in this transaction is rolled back.
 */
package yem.wm.pc.common.moudle.require.opplugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.moudle.task.form.PcReqtaskNewSpliteFormPlugin;
import yem.wm.pc.common.moudle.task.list.PcMyReuireTaskListPlugin;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * 需求变更单-审核操作插件
 */
public class PcChangeAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Declares every field the later events read; header keys are plain, and entry fields are
     * written as "yem_pc_bgdj_bgfl.<field>" so that the entry rows carry them too.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // yem_srcbillid is the primary key of the requirement application bill that writeBack
        // loads and updates.
        fieldKeys.add("yem_srcbillid");

        fieldKeys.add("yem_purname");
        //编辑来源
        fieldKeys.add("yem_editsource");
        fieldKeys.add("yem_srcbillnum");
        // yem_billclosestatus and yem_isallentrychg together decide whether writeBack sets the
        // whole application bill's close status at the start.
        fieldKeys.add("yem_billclosestatus");
        fieldKeys.add("yem_isallentrychg");
        // 计划模板(更新字段)
        fieldKeys.add("yem_planinitiaids");
        // The "_tag" field holds the plan-framework task ids as JSON text; writeBack parses it
        // into a List<Long> that steers pool closing, sorting and quantity updates.
        fieldKeys.add("yem_planinitiaids_tag");
        // The entry key itself is added so the change rows come back as a collection alongside
        // their listed sub-fields.
        fieldKeys.add("yem_pc_bgdj_bgfl");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_requiretype");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_purchasecode");
        // yem_requiretype picks the row's path in writeBack's switch, yem_purchasecode matches
        // task pool records by yem_number, and yem_changecause is copied onto the changed pool
        // records.
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_changecause");

        fieldKeys.add("yem_pc_bgdj_bgfl.yem_materialmasterid");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_materrname");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_materdesc");

        fieldKeys.add("yem_pc_bgdj_bgfl.yem_materialdesc");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_materialspeci");

        // Quantity, unit and arrival date are compared with the previous row in changeReqPooolData
        // to decide quantity and date propagation.
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_qty");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_unit");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_classtype");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_entryoperator");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_issingle");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_supplier");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_transportmode");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_reqarrivaldate");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_entrycomment");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_reportuser");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_contractor");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_purcategory");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_clarifyissue");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_planareadetails");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_reportingdetails");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_reqkind");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_linetype");
        // Attachment rows are needed because uploadAttachmentField copies each one into the target
        // collection.
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_attachment");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_attachname");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_materialurl");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_linestate");
        // yem_srcbillentryid links a change row to its application entry; the "C" and "D" paths
        // match application and requisition rows by it.
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_srcbillentryid");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_overallcontroln");
        // These multi-select person fields are copied only for rows whose type is not "C" (see
        // copyNewEntryData).
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_planusern");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_purteamleadern");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_entryoperatorn");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_reqdes");

        //超市需求汇总字段
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_reqdepartment");
        // The department, cost center, WBS and purchase group fields are copied both into
        // application or requisition rows and into task pool records.
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_costcenter");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_sapwbs");
        fieldKeys.add("yem_pc_bgdj_bgfl.yem_sappurchasegroup");

    }

    /**
     * Registers an anonymous validator that checks each data entity of the operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    String value = entity.getString("yem_editsource");
                    // Only the edit source "B" raises a message, and it is a warning rather than
                    // an error, so the user can confirm and continue as the message asks; other
                    // sources pass silently.
                    if ("B".equals(value)) {
                        this.addWarningMessage(dataEntity, "需求任务退回审核后，不允许反向操作，必须联系现场提报人员重新提报需求，请确认是否继续?！");
                    }
                }
            }
        });
    }

    /**
     * Runs before the platform opens the audit transaction, so all saves made inside writeBack
     * happen here rather than inside the audit's own commit.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The write-backs are saved before the audit's own transaction, so they run in one of
        // their own that is rolled back when a failed push cancels the audit.
        try (TXHandle tx = TX.required()) {
            writeBack(e);
            if (e.isCancel()) {
                tx.markRollback();
            }
        }
    }

    /**
     * For each change bill, loads the source application bill and applies the header status, the
     * purchase plan name and the per-row changes. It then recomputes the close status, sums up the
     * reporters, saves the bill and pushes new rows. A failed push sets the cancel flag and
     * returns at once, so later change bills in the same batch are not processed.
     */
    private void writeBack(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dataEntity : entities) {
            String srcbillid = dataEntity.getString("yem_srcbillid");
            String purName = dataEntity.getString("yem_purname");
            String editSource = dataEntity.getString("yem_editsource");
            //计划框架原任务单号
            String planInitias = dataEntity.getString("yem_planinitiaids_tag");
            ObjectMapper mapper = new ObjectMapper();
            List<Long> planInitia;
            try {
                // The plan ids arrive as a JSON array of longs; text that fails to parse leaves
                // planInitia null, which the later checks treat the same as no plan-framework
                // tasks.
                planInitia = mapper.readValue(planInitias, new TypeReference<List<Long>>() {
                });
            } catch (JsonProcessingException ex) {
                planInitia = null;
            }
            String srcbillno = dataEntity.getString("yem_srcbillnum");
            String yemBillclosestatus = dataEntity.getString("yem_billclosestatus");
            // isallentrychg is read once per bill and decides both the up-front "C" status and
            // whether the row-based close check at the end runs.
            boolean isallentrychg = dataEntity.getBoolean("yem_isallentrychg");
            DynamicObjectCollection bgBillEntry = dataEntity.getDynamicObjectCollection("yem_pc_bgdj_bgfl");

            // The application bill is loaded by the id string held on the change bill; when
            // nothing is found, the whole per-row write-back and the push are skipped for this
            // entity.
            DynamicObject xqsqBill = BusinessDataServiceHelper.loadSingle(srcbillid, "yem_pc_requirapplybill");
            //1. 更改需求申请单关闭状态
            //首先变更整单关闭,次数大于又变更返回
            if (xqsqBill != null) {
                // A change status of "C" closes the whole bill only when every entry changed; "B"
                // is copied without condition, and any other value leaves the bill's status
                // unchanged.
                if ("C".equals(yemBillclosestatus) && isallentrychg) {
                    xqsqBill.set("yem_billclosestatus", "C");
                } else if ("B".equals(yemBillclosestatus)) {
                    xqsqBill.set("yem_billclosestatus", "B");
                }
            }
            if (xqsqBill != null) {
                // The bill's primary key is used to find the purchase requisition (via
                // yem_sourcebillid) and to build the push rows.
                long xqsqBillPkValue = xqsqBill.getLong("id");
                String kfmCode = xqsqBill.getString("yem_reqappnum");
                DynamicObject org = xqsqBill.getDynamicObject("yem_bizorg");
                // numiters counts the operations on the bill; it is raised by one for every "B"
                // row added in this loop.
                int numiters = xqsqBill.getInt("yem_numiters");
                DynamicObjectCollection xqsqBillEntry = xqsqBill.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                //1.1.1 如果物料申请单选择计划进入,反写采购审核单的采购计划名称
                setPurNameToBill(xqsqBill, purName);
                //2. 按行处理需求任务池模板
                List<Long> pushEntryIds = new ArrayList<>();
                //1.反写到任务池,2.新增分录推送下游,3.关闭分录更改申请单,4.关闭分录更改采购审核单
                for (int i = 0; i < bgBillEntry.size(); i++) {
                    // The index i is passed on because changeReqPooolData reads row i-1 as the
                    // pre-change values of row i.
                    DynamicObject bgEntry = bgBillEntry.get(i);
                    //变更单分录对应的源单分录id
                    Long srcbillentryid = bgEntry.getLong("yem_srcbillentryid");
                    //变更单分录类型
                    String bgLineType = bgEntry.getString("yem_requiretype");
                    //变更单分录唯一码
                    String yemPurchasecode = bgEntry.getString("yem_purchasecode");

                    // Type "B" adds an application row, "C" rewrites an existing one together with
                    // its pool records and requisition row, and "D" closes it; any other type is
                    // ignored.
                    switch (bgLineType) {
                        case "B": {
                            //3. 处理新增分录数据
                            //3.1 新增需求申请单分录
                            DynamicObjectType dynamicObjectType = xqsqBillEntry.getDynamicObjectType();
                            // The new row is built from the application entry collection's own
                            // type, so it can be added to that collection.
                            DynamicObject newEntryObject = new DynamicObject(dynamicObjectType);
                            //copy本次分录数据
                            copyNewEntryData(newEntryObject, bgEntry, bgLineType);
                            //需求提报明细copy（任务池）
                            newEntryObject.set("yem_reportingdetails", bgEntry.get("yem_reportingdetails"));

                            //3.1.1 新增分录的需求唯一编码 = 申请单编码+序号
                            //计算得到新增分录唯一主键
                            long xqsqEntryId = ORM.create().genLongId(dynamicObjectType);
                            newEntryObject.set("id", xqsqEntryId);
                            // size is taken before the add below, so the new row gets seq size +
                            // 1. For example, a bill with 3 rows gets seq 4 and code "<number>-4";
                            // a second new row in the same change bill then sees size 4 and gets
                            // 5.
                            int size = xqsqBillEntry.size();
                            //3.1.2 更新申请单 操作次数 + 1
                            numiters += 1;
                            xqsqBill.set("yem_numiters", numiters);
                            // For this organisation number the code is built from the bill's
                            // yem_reqappnum and is also written to yem_requniqcode; other
                            // organisations build it from the change bill's yem_srcbillnum and set
                            // only yem_purchasecode.
                            if (org != null && "31200001".equals(org.getString("number"))) {
                                //3.1.3 如果物料组织 = 超级卖场
                                //“物料申请单编码-物料明细行外码”生成，
                                String uniqueCode = String.format("%s-%s", kfmCode, size + 1);
                                newEntryObject.set("yem_purchasecode", uniqueCode);
                                newEntryObject.set("yem_requniqcode", uniqueCode);
                                //3.1.3.1 更新序号
                                newEntryObject.set("seq", size + 1);
                                //3.1.3.2 更改变更分录采购编码
                                bgEntry.set("yem_purchasecode", uniqueCode);
                                //3.1.3.3 通过序号得到变更分录的采购分录
                                setEntryToPurReqBill(xqsqBillPkValue, bgEntry, kfmCode);
                            } else {
                                //3.1.4 如果物料组织 <> 超级卖场 则使用单据编号生成
                                String uniqueCode = String.format("%s-%s", srcbillno, (size + 1));
                                newEntryObject.set("yem_purchasecode", uniqueCode);
                                newEntryObject.set("seq", size + 1);
                                // This path sets the same code as the organisation branch but
                                // without yem_requniqcode on the application row.
                                bgEntry.set("yem_purchasecode", String.format("%s-%s", srcbillno, (size + 1)));
                                setEntryToPurReqBill(xqsqBillPkValue, bgEntry, srcbillno);
                            }
                            // The row is added only after the code and seq are set, which keeps
                            // size in the calculation above counting the existing rows only.
                            xqsqBillEntry.add(newEntryObject);
                            //4. 新增分录保存后下推到任务池
                            pushEntryIds.add(xqsqEntryId);
                            break;
                        }
                        case "C": {
                            //3. 更改分录任务池数据（反向穿透更新）
                            //3.1 根据变更分录数据更新任务池
                            //变更原因
                            String changeCause = bgEntry.getString("yem_changecause");
                            // Changes the open pool records first, then the requisition row, then
                            // the application row; each step loads and saves its own records.
                            changeReqPooolData(yemPurchasecode, i, bgBillEntry, bgEntry, changeCause, planInitia);
                            //4. 变更分录更改采购申请单
                            //4.1 根据变更分录数据更新采购申请单
                            changePurBill(xqsqBillPkValue, srcbillentryid, bgEntry);
                            //5. 更改申请单分录, 根据变更唯一码对使用数据更改
                            for (DynamicObject xqsqEntry : xqsqBillEntry) {
                                // Each application row whose primary key equals the change row's
                                // source entry id gets the change fields; with type "C", the
                                // multi-select person fields are left unchanged.
                                Long entryId = (Long)xqsqEntry.getPkValue();
                                if (entryId.equals(srcbillentryid)) {
                                    copyNewEntryData(xqsqEntry,bgEntry,bgLineType);
                                }
                            }
                            break;
                        }
                        case "D": {
                            //2. 根据源分录id, 关闭申请单及采购申请单对应行
                            //3. 根据源分录id找到采购行更改关闭状态。
                            closePurBill(xqsqBillPkValue, srcbillentryid, bgEntry);
                            //申请单分录更改关闭行状态
                            for (DynamicObject xqsqEntry : xqsqBillEntry) {
                                // Sets the line state of the matching application row to "B",
                                // which the close check after the loop counts as a closed row.
                                Long entryId = (Long)xqsqEntry.getPkValue();
                                if (entryId.equals(srcbillentryid)) {
                                    xqsqEntry.set("yem_linestate","B");
                                }
                            }
                            // 4. 关闭任务池物料
                            //4.1 根据变更分录唯一码找到未关闭的任务池数据，更改为关闭
                            QFilter closeFilter = new QFilter("yem_taskclose", QCP.equals, false);
                            // Only pool records whose yem_number equals the row's purchase code
                            // and that are still open are loaded; records already closed keep
                            // their state.
                            QFilter numberFilter = new QFilter("yem_number", QCP.equals, yemPurchasecode);
                            // The select list includes the pool's yem_pc_rwc_zxmx entry, so saving
                            // the loaded records writes that entry back as well.
                            String selectfields = DynamicObjectUtil.getSelectfieldsFast("yem_pc_reqpooltpl", new String[]{"yem_pc_rwc_zxmx"});
                            
                            DynamicObject[] load = BusinessDataServiceHelper
                                    .load("yem_pc_reqpooltpl", selectfields, new QFilter[]{closeFilter, numberFilter});
                            if (load != null) {
                                for (DynamicObject object : load) {
                                    object.set("yem_taskclose", true);
                                    // Edit source "A" sets the new-demand state "O" and "B" sets
                                    // "P"; any other source only sets the close flag and still
                                    // writes the log.
                                    if ("A".equals(editSource)) {
                                        //编辑来源为需求提报人员编辑
                                        object.set("yem_newdemandstate", "O");
                                    } else if ("B".equals(editSource)) {
                                        //编辑来源为研究院计划人员编辑
                                        object.set("yem_newdemandstate", "P");
                                        //调整数量从而关闭任务池时候，如果存在计划启动单号，需要反写任务池来源类型为计划框架
                                        if (planInitia != null) {
                                            //计划框架只对原任务池记录操作日志
                                            if (!planInitia.contains(object.getLong("id"))) {
                                                // With edit source "B" and a parsed plan id list,
                                                // records not in the list are still closed and saved
                                                // by the save below, but they get no close log.
                                                continue;
                                            }
                                        }
                                    }
                                    //记录操作日志
                                    reqChangeCloseTask(object, object.getPkValue());
                                }
                                // Saves every loaded record in one call after the loop, including
                                // those skipped by the continue above.
                                SaveServiceHelper.save(load);
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }
                //6.变更分录保存后更新申请单,若分录全部关闭->整单关闭状态为关闭
                if (!isallentrychg) {
                    // This check runs only when the change did not cover all entries, because in
                    // that case the header status was not set at the start.
                    DynamicObjectCollection collection = xqsqBill.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                    // Groups the bill's rows by line state and counts each group, so the "B" count
                    // is the number of closed rows.
                    Map<String, Integer> collect = collection.stream().collect(Collectors.groupingBy(
                            s -> s.getString("yem_linestate"), Collectors.collectingAndThen(Collectors.toList(), List::size)));
                    if (collect.containsKey("B")) {
                        int size = collection.size();
                        Integer closeRows = collect.get("B");
                        // The bill closes only when every row is closed; for example, 4 rows with
                        // 4 "B" states set "C", while 4 rows with 3 "B" leave the status
                        // unchanged.
                        if (size == closeRows) {
                            xqsqBill.set("yem_billclosestatus", "C");
                        }
                    }
                }
                //分录提报人汇总写入单据业务人员
                DynamicObjectCollection yemBizusers = xqsqBill.getDynamicObjectCollection("yem_bizusers");

                // Collects the reporter of every application row, including the rows just added,
                // with duplicates removed, and passes them to
                // PcRequestTaskUtil.setMultipleChoiceData together with the bill's yem_bizusers
                // collection.
                List<DynamicObject> collect = xqsqBillEntry.stream().map(s -> s.getDynamicObject("yem_reportuser"))
                        .distinct().collect(Collectors.toList());
                PcRequestTaskUtil.setMultipleChoiceData(collect, yemBizusers);

                // The bill must be saved before the push, because the push selects the new rows by
                // their entry primary keys.
                SaveServiceHelper.save(new DynamicObject[]{xqsqBill});
                //2.2  新增分录保存后推送下游任务池
                if (!pushEntryIds.isEmpty()) {
                    // The push converts application rows into task pool bills with a fixed
                    // conversion rule, without a rights check or conversion report, and saves the
                    // targets itself.
                    PushArgs args = new PushArgs();
                    String sourceEntityNumber = "yem_pc_requirapplybill";
                    String targetEntityNumber = "yem_pc_reqpooltpl";
                    args.setSourceEntityNumber(sourceEntityNumber);
                    args.setTargetEntityNumber(targetEntityNumber);
                    args.setHasRight(false);
                    args.setAutoSave(true);
                    args.setRuleId("2058169483767332864");
                    List<ListSelectedRow> selectedRows = new ArrayList<>();
                    for (Long pushEntryId : pushEntryIds) {
                        // Each new row becomes one selected row that names the bill, the entry key
                        // and that row's pre-generated id.
                        ListSelectedRow listSelectedRow = new ListSelectedRow(xqsqBillPkValue);
                        listSelectedRow.setEntryPrimaryKeyValue(pushEntryId);
                        listSelectedRow.setEntryEntityKey("yem_pc_xqsq_wlmx");
                        selectedRows.add(listSelectedRow);
                    }
                    args.setSelectedRows(selectedRows);
                    args.setBuildConvReport(false);
                    ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
                    // A failed push cancels the audit so new rows are not left without pool tasks.
                    if (!result.isSuccess()) {
                        // Cancelling here makes beforeExecuteOperationTransaction mark its
                        // transaction for rollback, which undoes the application, requisition and
                        // pool saves made above; the platform then shows the message.
                        e.setCancel(true);
                        e.setCancelMessage("新增分录下推任务池失败：" + result.getMessage());
                        return;
                    }
                    result.getTargetBillIds();
                }
            }
        }
    }


    /**
     * 如果物料申请单选择计划进入,反写采购审核单的采购计划名称
     * @param xqsqBill
     * @param purName
     */
    private void setPurNameToBill(DynamicObject xqsqBill, String purName) {
        // The requisition is found by its yem_sourcebillid holding the application bill's key; if
        // none exists, only the pool records and the application bill get the name.
        QFilter filter = new QFilter("yem_sourcebillid", QCP.equals, xqsqBill.getPkValue());
        DynamicObject yemPscPurrequisition = BusinessDataServiceHelper.loadSingle("yem_pc_purrequisition", filter.toArray());
        if (yemPscPurrequisition != null) {
            yemPscPurrequisition.set("yem_purname", purName);
            SaveServiceHelper.save(new DynamicObject[]{yemPscPurrequisition});
        }
        //采购计划为单据级
        QFilter taskFilter = new QFilter("yem_srcbillid",QCP.equals, xqsqBill.getPkValue().toString());
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_reqpooltpl", "yem_purplanname", taskFilter.toArray());
        if (load != null) {
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("yem_purplanname", purName);
            }
            // All pool records of the bill get the same plan name, because the plan name is kept
            // per bill and not per row.
            SaveServiceHelper.save(load);
        }

        // The name is set only in memory on the application bill; writeBack's later save persists
        // it.
        xqsqBill.set("yem_purname", purName);
    }

    /**
     * 根据变更分录数据更新任务池数据
     *
     * @param yemPurchasecode 采购编码
     * @param rowIndex        分录索引
     * @param bgBillEntry     变更单据所有分录
     * @param bgEntry         变更单据当前分录
     * @param changeCause     变更原因
     */
    private void changeReqPooolData(String yemPurchasecode, int rowIndex, DynamicObjectCollection bgBillEntry, DynamicObject bgEntry, String changeCause,List<Long> planInitia) {
        //根据唯一码获取任务池未关闭是非交易的单据
        QFilter tradeFilter = new QFilter("yem_trade", QCP.equals, false);
        // Loads the open, non-trade pool records that share the row's purchase code and updates
        // them from the change row. The arrival date spreads to demand summaries, purchase lists
        // and contracts, and a quantity delta is added or deducted across the records. Finally,
        // common fields are copied and logs are written.
        QFilter closeFilter = new QFilter("yem_taskclose", QCP.equals, false);
        QFilter numberFilter = new QFilter("yem_number", QCP.equals, yemPurchasecode);
        String selectfields = DynamicObjectUtil.getSelectfieldsFast("yem_pc_reqpooltpl", new String[]{"yem_pc_rwc_zxmx"});
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_reqpooltpl", selectfields, new QFilter[]{tradeFilter, closeFilter, numberFilter});
        Set<DynamicObject> qtyChangeDatas = new HashSet<>();
        // The first change row and rows with no open pool records are skipped entirely, since the
        // previous row, which holds the pre-change values, is needed.
        if (rowIndex > 0 && load != null && load.length > 0) {
            //进入if表明有变更数据
            //之前的需求申请分录
            DynamicObject orgEntry = bgBillEntry.get(rowIndex - 1);
            //之前的物料申请分录数量 and 变更之后的分录数量
            BigDecimal orgQty = orgEntry.getBigDecimal("yem_qty");
            BigDecimal qty = bgEntry.getBigDecimal("yem_qty");
            //变更分录的计量单位
            DynamicObject unit = bgEntry.getDynamicObject("yem_unit");
            DynamicObject orgMaterial = orgEntry.getDynamicObject("yem_materialmasterid");
            DynamicObject changeMaterial = bgEntry.getDynamicObject("yem_materialmasterid");
            //原需求到货日期
            Date orgDate = orgEntry.getDate("yem_reqarrivaldate");
            //该变更需求到货日期
            Date chgDate = bgEntry.getDate("yem_reqarrivaldate");
            //1-3. 需求到货日期改变任务池直接改变。
            if (orgDate.compareTo(chgDate) != 0) {
                // codes collects the ids of the matched pool records; the demand summaries,
                // purchase lists and contract entries are matched against it through their
                // yem_taskbillid.
                Set<Long> codes = new HashSet<>();
                for (DynamicObject object : load) {
                    codes.add(object.getLong("id"));
                    object.set("yem_reqarrivaldate", chgDate);
                }
                //查询需求汇总
                String demandfields = DynamicObjectUtil.getSelectfieldsFast("src_demand", new String[]{"entryentity"});
                // Finds every demand summary that has at least one entry pointing at one of these
                // pool records.
                QFilter filter = new QFilter("entryentity.yem_taskbillid", QCP.in, codes);
                DynamicObject[] srcDemands = BusinessDataServiceHelper.load("src_demand", demandfields, filter.toArray());
                if (srcDemands != null) {
                    for (DynamicObject srcDemand : srcDemands) {
                        DynamicObjectCollection collection = srcDemand.getDynamicObjectCollection("entryentity");
                        //修改汇总单到货日期
                        for (DynamicObject object : collection) {
                            // Each summary entry of a matched record gets the new date, and
                            // arrivedate1 also gets a date derived from its own transport mode.
                            setDateToEntry(object, chgDate, codes, "arrivedate1", "yem_mtransport");
                        }
                        long srcDemandId = srcDemand.getLong("id");
                        //通过汇总id获取项目维护
                        QFilter projectFilter = new QFilter("srcbillid", QCP.equals, String.valueOf(srcDemandId));
                        DynamicObject srcProject = BusinessDataServiceHelper
                                .loadSingle("src_project", projectFilter.toArray());
                        if (srcProject != null) {
                            srcProject.getLong("id");
                            String billno = srcProject.getString("billno");
                            //通过项目维护找到采购清单F7   项目编号   project billno
                            QFilter purListFilter = new QFilter("project.billno", QCP.equals, billno);
                            String srcPurListF7fields = DynamicObjectUtil.getSelectfields("src_purlistf7");
                            DynamicObject[] srcPurListF7 = BusinessDataServiceHelper
                                    .load("src_purlistf7", srcPurListF7fields, purListFilter.toArray());
                            if (srcPurListF7 != null) {
                                for (DynamicObject object : srcPurListF7) {
                                    //唯一采购码
                                    long yemTaskbillid = object.getLong("yem_taskbillid");
                                    //运送方式
                                    DynamicObject yemMtransport = object.getDynamicObject("yem_modetransports");
                                    Date purChgDate = null;
                                    if (yemMtransport != null) {
                                        // The delivery date is derived from the new arrival date
                                        // and the row's transport mode; without a transport mode,
                                        // deliverdate stays unchanged.
                                        purChgDate = PcRequestTaskUtil.getDateTransport(chgDate, yemMtransport);
                                    }
                                    if (codes.contains(yemTaskbillid)) {
                                        object.set("yem_reqarrivaldate", chgDate);
                                        if (purChgDate != null) {
                                            object.set("deliverdate", purChgDate);
                                        }
                                    }
                                }
                                SaveServiceHelper.save(srcPurListF7);
                            }
                            //通过编号找到合同
                            QFilter noFilter = new QFilter("yem_supliercode", QCP.equals, billno);
                            DynamicObject srcContract = BusinessDataServiceHelper
                                    .loadSingle("yem_src_contract", noFilter.toArray());
                            if (srcContract != null) {
                                DynamicObjectCollection yemTndGysqyCgqd = srcContract
                                        .getDynamicObjectCollection("yem_tnd_gysqy_cgqd");
                                for (DynamicObject object : yemTndGysqyCgqd) {
                                    setDateToEntry(object, chgDate, codes, "yem_purarrivaldate", "yem_modetransport");
                                }
                                SaveServiceHelper.save(new DynamicObject[]{srcContract});
                            }
                        }
                    }
                    // The demand summaries are saved once after all projects, purchase lists and
                    // contracts are processed.
                    SaveServiceHelper.save(srcDemands);
                }
            }

            //2-1. 每次任务池必须保留A行（归属采购组分类为采购组）
            //2-2. 数量增加给A行增加即可，不需要加一行任务数据
            judegeMaterialToDemand(yemPurchasecode, bgEntry, load);
            //判断变更的物料数量如果不相等，走一次删减数量方案
            BigDecimal changeQty = BigDecimal.ZERO;
            if (qty.compareTo(orgQty) != 0) {
                //可重排序，把为A行的放到第一个
                Arrays.sort(load, (pool1, pool2) -> {
                    //特选登机牌 判定
                    boolean boarding1 = isPurGroupClass(pool1);
                    boolean boarding2 = isPurGroupClass(pool2);
                    //概念比较给A往前排
                    return Boolean.compare(boarding2, boarding1);
                });
                // With plan ids and more than one record, this second sort puts plan-framework
                // records first and keeps "A" records ahead within each group.
                if (YEM.isNotEmpty(planInitia)&&load.length > 1) {
                    Arrays.sort(load, (s1, s2) -> {
                        //需求计划任务选择原任务池往前移
                        boolean s1InTarget = planInitia.contains(s1.getLong("id"));
                        boolean s2InTarget = planInitia.contains(s2.getLong("id"));

                        if (s1InTarget && !s2InTarget) {
                            return -1; // s1 在目标里面，放在前
                        } else if (!s1InTarget && s2InTarget) {
                            return 1; // s2 在目标里面，放在前
                        } else {
                            // 都在目标里面或都不在目标里面，A组放在前面
                            return isPurGroupClass(s1) == isPurGroupClass(s2) ? 0 : (isPurGroupClass(s1) ? -1 : 1);
                        }
                    });
                }
                //数量增加情况给A行增加
                if (orgQty.compareTo(qty) < 0) {
                    // An increase goes entirely to the first record after sorting. For example,
                    // going from 10 to 15 with apply 10 and executed 4 gives apply 15 and surplus
                    // 11.
                    DynamicObject targetPoolData = load[0];
                    changeQty = qty.subtract(orgQty);
                    BigDecimal add = targetPoolData.getBigDecimal("yem_applyqty").add(changeQty);
                    targetPoolData.set("yem_applyqty", add);
                    targetPoolData.set("yem_surplusqty",add.subtract(targetPoolData.getBigDecimal("yem_totalexcuteqty")));
                    targetPoolData.set("yem_changecause", changeCause);
                    qtyChangeDatas.add(targetPoolData);
                }else if (orgQty.compareTo(qty) > 0) {
                    //数量减少情况，依次扣减任务池剩余数量，扣减为0则关闭该任务池单据
                    changeQty = qty.subtract(orgQty);
                    BigDecimal excuteQty = orgQty.subtract(qty);

                    for (DynamicObject object : load) {
                        BigDecimal yemSurplusqty = object.getBigDecimal("yem_surplusqty");
                        BigDecimal yemApplyqty = object.getBigDecimal("yem_applyqty");
                        // A surplus of zero is treated as the full applied quantity, so such a
                        // record can still absorb the deduction.
                        if (yemSurplusqty.compareTo(BigDecimal.ZERO) == 0) {
                            yemSurplusqty = yemApplyqty;
                        }
                        // The deduction walks through the records in sorted order, and each record
                        // visited is marked as quantity-changed for logging.
                        if (excuteQty.compareTo(BigDecimal.ZERO) >= 0) {
                            qtyChangeDatas.add(object);
                            //剩余数不小于待扣减数，在本行扣完
                            if(yemSurplusqty.compareTo(excuteQty) >= 0){
                                //更改后申请数量，以及关闭标记
                                BigDecimal subtract = yemApplyqty.subtract(excuteQty);
                                if (subtract.compareTo(BigDecimal.ZERO) == 0) {
                                    object.set("yem_taskclose", true);
                                    // A record brought to zero is closed with state "P" when plan
                                    // ids exist and "O" otherwise.
                                    if (YEM.isNotEmpty(planInitia)) {
                                        object.set("yem_newdemandstate", "P");
                                    }else {
                                        object.set("yem_newdemandstate", "O");
                                    }
                                }
                                // With plan ids, the quantities are not rewritten; only the close
                                // flag and state may change.
                                if(YEM.isEmpty(planInitia)) {
                                    object.set("yem_applyqty", subtract);
                                    object.set("yem_surplusqty",yemSurplusqty.subtract(excuteQty));
                                }
                                break;
                            }else {
                                // When the surplus is short, the record gives up all of it. For
                                // example, a remainder of 7 against a surplus of 5 with apply 5
                                // leaves apply 0 and surplus 0, closes the record, and carries 2
                                // to the next record.
                                BigDecimal subtract = yemApplyqty.subtract(yemSurplusqty);
                                if(YEM.isEmpty(planInitia)) {
                                    object.set("yem_applyqty", subtract);
                                    object.set("yem_surplusqty",BigDecimal.ZERO);
                                }
                                
                                if (subtract.compareTo(BigDecimal.ZERO) == 0) {
                                    object.set("yem_taskclose", true);
                                    if (planInitia != null && !planInitia.isEmpty()) {
                                        object.set("yem_newdemandstate", "P");
                                    }else {
                                        object.set("yem_newdemandstate", "O");
                                    }
                                    //扣除后为0则关闭
                                }
                                // The remainder shrinks by the surplus just used, so it stays
                                // positive until a record can cover it in the branch above.
                                excuteQty = excuteQty.subtract(yemSurplusqty);
                            }
                            
                        }
                    }
                }
            }
            //设置任务池其他分录字段
            for (DynamicObject object : load) {
                object.set("yem_materialspeci", bgEntry.get("yem_materialspeci"));
                object.set("yem_unit", bgEntry.get("yem_unit"));
                object.set("yem_reqdes", bgEntry.get("yem_reqdes"));
                object.set("yem_contractor", bgEntry.get("yem_contractor"));
                object.set("yem_transportmode", bgEntry.get("yem_transportmode"));
                object.set("yem_reqarrivaldate", bgEntry.get("yem_reqarrivaldate"));
                object.set("yem_remark", bgEntry.get("yem_entrycomment"));
                object.set("yem_bizusertask", bgEntry.get("yem_reportuser"));
                object.set("yem_planarea", bgEntry.get("yem_planareadetails"));
                object.set("yem_reportingdetails", bgEntry.get("yem_reportingdetails"));
                object.set("yem_changecause", changeCause);
                //物料说明，物料描述，物料组
                object.set("yem_materialname", bgEntry.get("yem_materrname"));
                object.set("yem_materialdescribe", bgEntry.get("yem_materdesc"));
                object.set("yem_purcategory", bgEntry.get("yem_purcategory"));
                object.set("yem_materialdesc", bgEntry.get("yem_materialdesc"));

                object.set("yem_reqdepartment", bgEntry.get("yem_reqdepartment"));
                object.set("yem_costcenter", bgEntry.get("yem_costcenter"));
                object.set("yem_sapwbs", bgEntry.get("yem_sapwbs"));
                object.set("yem_sappurchasegroup", bgEntry.get("yem_sappurchasegroup"));



                //需求任务附件
                DynamicObjectCollection attachments = bgEntry.getDynamicObjectCollection("yem_attachment");
                DynamicObjectCollection toAttachments = object.getDynamicObjectCollection("yem_attachment");
                // Attachments are copied only when the counts differ; copying replaces the
                // record's whole list, updates the count and passes the record to
                // PcMyReuireTaskListPlugin.createChatDetail.
                if (toAttachments != null && attachments != null && attachments.size() != toAttachments.size()) {
                    uploadAttachmentField(attachments, toAttachments);
                    object.set("yem_attachcount", attachments.size());
                    //平台异步通知
                    PcMyReuireTaskListPlugin.createChatDetail(object, object.getString("yem_number"));
                }
                // With no quantity change, every record is updated and logged; otherwise only the
                // records touched by the increase or the deduction are.
                if (changeQty.compareTo(BigDecimal.ZERO) == 0 || qtyChangeDatas.contains(object)) {
                    //更新，归属采购组分类数据取消采购流程
                    PcReqtaskNewSpliteFormPlugin.setPurTaskStatus(object);
                    // The log takes the signed quantity delta plus the material before and after,
                    // for example -3 for a reduction from 10 to 7.
                    recordOperationNote(object, changeQty, orgMaterial, changeMaterial, unit);
                }
            }
            //保存所有任务池物料数据
            SaveServiceHelper.save(load);
        }

    }

    /**
     * 需求日期/ 到货日期改变，改变相关单据所有统一日期（汇总单/采购/合同）
     * @param object
     * @param chgDate
     * @param codes
     * @param dateProp
     * @param transPort
     */
    private void setDateToEntry(DynamicObject object, Date chgDate, Set<Long> codes, String dateProp, String transPort) {
        // Used for both demand summary entries and contract entries; dateProp and transPort name
        // the date and transport fields of each.
        long yemTaskbillid = object.getLong("yem_taskbillid");
        DynamicObject yemMtransport = object.getDynamicObject(transPort);
        Date purChgDate = null;
        if (yemMtransport != null) {
            purChgDate = PcRequestTaskUtil.getDateTransport(chgDate, yemMtransport);
        }
        // Entries whose task id is not among the changed pool records are left untouched, even
        // when a transport date was computed.
        if (codes.contains(yemTaskbillid)) {
            object.set("yem_reqarrivaldate", chgDate);
            if (purChgDate != null) {
                object.set(dateProp, purChgDate);
            }
        }
    }

    /**
     * 判定物料汇总单物料是否一致
     * @param yemPurchasecode
     * @param bgEntry
     * @param load
     */
    private void judegeMaterialToDemand(String yemPurchasecode, DynamicObject bgEntry, DynamicObject[] load) {
        // Writes the change row's material onto each matched pool record in memory; these records
        // are saved later by changeReqPooolData.
        Set<Long> codes = new HashSet<>();
        //修改任务池唯一的多条
        for (DynamicObject object : load) {
            Long taskId = object.getLong("id");
            codes.add(taskId);
            object.set("yem_material", bgEntry.get("yem_materialmasterid"));
        }
        //查询需求汇总
        String demandfields = DynamicObjectUtil.getSelectfieldsFast("src_demand", new String[]{"entryentity"});
        // Loads the demand summaries that reference any of these pool records.
        QFilter filter = new QFilter("entryentity.yem_taskbillid", QCP.in, codes);
        DynamicObject[] srcDemands = BusinessDataServiceHelper.load("src_demand", demandfields, filter.toArray());
        if (srcDemands != null) {
            for (DynamicObject srcDemand : srcDemands) {
                long srcDemandId = srcDemand.getLong("id");
                //通过汇总id获取项目维护
                QFilter projectFilter = new QFilter("srcbillid", QCP.equals, String.valueOf(srcDemandId));
                DynamicObject srcProject = BusinessDataServiceHelper
                        .loadSingle("src_project", projectFilter.toArray());
                // Summaries already linked to a project are left unchanged here, while entries of
                // summaries without a project that match the purchase code get the new material
                // data.
                if (srcProject == null) {
                    DynamicObjectCollection entryentity = srcDemand.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object : entryentity) {
                        String demandCode = object.getString("yem_purchasecode");
                        if (yemPurchasecode.equals(demandCode)) {
                            DynamicObject material = bgEntry.getDynamicObject("yem_materialmasterid");
                            String yemMaterialspeci = bgEntry.getString("yem_materialspeci");
                            String yemReqdes = bgEntry.getString("yem_reqdes");
                            String yemContractor = bgEntry.getString("yem_contractor");
                            String yemMaterialdesc = bgEntry.getString("yem_materialdesc");
                            StringBuilder sb = new StringBuilder();
                            if (material != null) {
                                String name = material.getString("name");
                                sb.append(name);
                            } else {
                                // Without a material, the display name joins description,
                                // specification, requirement description and contractor with ";".
                                sb.append(yemMaterialdesc).append(";").append(yemMaterialspeci).append(";").append(yemReqdes).append(";").append(yemContractor);
                            }
                            object.set("material1", material);
                            object.set("materialname", sb.toString());
                            object.set("yem_materrnames", bgEntry.get("yem_materrname"));
                            object.set("yem_materialdescribe", yemMaterialdesc);
                            object.set("category2", bgEntry.get("yem_purcategory"));
                        }
                    }
                }
            }
            // Every loaded summary is saved, including those whose entries were not changed.
            SaveServiceHelper.save(srcDemands);
        }
    }

    /**
     * 判定采购组是否为A： 特选登机牌
     *
     * @return
     */
    private boolean isPurGroupClass(DynamicObject object) {
        // Only the first purchase group that has base data decides the result; a null or empty
        // collection gives false.
        DynamicObjectCollection yemPurgroupn = object.getDynamicObjectCollection("yem_purgroupn");
        if (yemPurgroupn != null && !yemPurgroupn.isEmpty()) {
            for (DynamicObject purGroup : yemPurgroupn) {
                DynamicObject fbasedataid = purGroup.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    String yemPurgroupclass = fbasedataid.getString("yem_purgroupclass");
                    return "A".equals(yemPurgroupclass);
                }
            }
        }
        return false;
    }

    /**
     * 根据当前分录唯一采购编码，找到采购申请单中那个分录。
     * 1.源分录对应行复制变更数据
     * 2.同采购编码的非新需求行更新到货日期
     *
     * @param xqsqBillPkValue 需求申请单的主键Id
     * @param srcbillentryid  当前变更分录唯一标识id
     * @param bgEntry         当前变更分录
     */
    private void changePurBill(long xqsqBillPkValue, Long srcbillentryid, DynamicObject bgEntry) {
        // Finds the requisition made from this application bill; without one, nothing is changed.
        DynamicObject purRequisitionBill = BusinessDataServiceHelper.loadSingle("yem_pc_purrequisition",
                new QFilter[]{new QFilter("yem_sourcebillid", QCP.equals, xqsqBillPkValue)});
        String yemPurchasecode = bgEntry.getString("yem_purchasecode");
        Date date = bgEntry.getDate("yem_reqarrivaldate");
        if (purRequisitionBill != null) {
            DynamicObjectCollection objectCollection = purRequisitionBill.getDynamicObjectCollection("yem_pc_cgsq_wlmx");
            for (DynamicObject object : objectCollection) {
                long yemSrcbillentryid = object.getLong("yem_srcbillentryid");
                // The requisition row linked to the source entry is rewritten as type "C", so its
                // multi-select person fields stay the same.
                if (yemSrcbillentryid == srcbillentryid) {
                    copyNewEntryData(object, bgEntry, "C");
                }
                String purCode = object.getString("yem_purchasecode");
                // Other rows with the same purchase code whose type is not "A" only get the new
                // arrival date.
                if (purCode.equals(yemPurchasecode) && !"A".equals(object.getString("yem_requiretype"))) {
                    object.set("yem_reqarrivaldate", date);
                }

            }
            SaveServiceHelper.save(new DynamicObject[]{purRequisitionBill});
        }

    }

    //根据当前分录的srcbillentryid，关闭采购申请单对应行
    private void closePurBill(long xqsqBillPkValue, Long srcbillentryid, DynamicObject bgEntry) {
        // Finds the requisition made from this application bill; without one, nothing is changed.
        DynamicObject purRequisitionBill = BusinessDataServiceHelper.loadSingle("yem_pc_purrequisition",
                new QFilter[]{new QFilter("yem_sourcebillid", QCP.equals, xqsqBillPkValue)});
        if (purRequisitionBill != null) {
            DynamicObjectCollection objectCollection = purRequisitionBill.getDynamicObjectCollection("yem_pc_cgsq_wlmx");

            for (DynamicObject object : objectCollection) {
                long yemSrcbillentryid = object.getLong("yem_srcbillentryid");
                if (yemSrcbillentryid == srcbillentryid) {
                    // Only the line state is set to "B"; the quantities and the other fields of
                    // the row stay as they are.
                    object.set("yem_linestate", "B");
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{purRequisitionBill});
        }
    }

    /**
     * 新增直接插入采购申请,根据行判定情况修改采购分录
     * 1.新增采购分录，新增行序号+1
     *
     * @param xqsqBillPkValue 申请单PK
     * @param bgEntry         修改分录
     * @param uniqueCode      申请单编号
     */
    private void setEntryToPurReqBill(long xqsqBillPkValue, DynamicObject bgEntry, String uniqueCode) {
        //获取对应变更分录的采购编码信息
        DynamicObject purRequisitionBill = BusinessDataServiceHelper.loadSingle("yem_pc_purrequisition",
                new QFilter[]{new QFilter("yem_sourcebillid", QCP.equals, xqsqBillPkValue)});
        // A new row is added only when the requisition already has rows; an empty requisition is
        // saved unchanged.
        if (purRequisitionBill != null) {
            DynamicObjectCollection yemPscCgsqWlmx = purRequisitionBill.getDynamicObjectCollection("yem_pc_cgsq_wlmx");
            if (yemPscCgsqWlmx != null && !yemPscCgsqWlmx.isEmpty()) {
                DynamicObjectType cgsqType = yemPscCgsqWlmx.getDynamicObjectType();
                DynamicObject cgsqWlmxEntry = new DynamicObject(cgsqType);
                // Copying as type "B" also brings over the multi-select person fields.
                this.copyNewEntryData(cgsqWlmxEntry, bgEntry, "B");
                //新增分录的需求唯一码，在原来编码上增加，设定到新分录上
                int cgsqEntrySize = yemPscCgsqWlmx.size();
                // For example, with 3 existing rows the new row gets seq 3 and the code
                // "<code>-4", which replaces the code copied from the change row.
                cgsqWlmxEntry.set("seq", cgsqEntrySize);
                String value = String.format("%s-%s", uniqueCode, cgsqEntrySize + 1);
                cgsqWlmxEntry.set("yem_purchasecode", value);
                cgsqWlmxEntry.set("yem_requniqcode", value);
                cgsqWlmxEntry.set("yem_close", false);
                //将变更类型变为新需求
                cgsqWlmxEntry.set("yem_requiretype", "A");
                yemPscCgsqWlmx.add(cgsqWlmxEntry);
            }

            SaveServiceHelper.save(new DynamicObject[]{purRequisitionBill});
        }
    }


    /**
     * Writes and saves at once one "I" handling log for a pool record, recording the current user,
     * the record's number, the signed quantity delta, the materials before and after, and the
     * unit.
     */
    private void recordOperationNote(DynamicObject dynamic, BigDecimal qty, DynamicObject orgMaterial, DynamicObject changeMaterial, DynamicObject unit) {
        DynamicObject handlelog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
        handlelog.set("yem_optype", "I");
        handlelog.set("yem_operatortype", "I");
        handlelog.set("yem_handler", YEM.getCurrentUserId());
        handlelog.set("yem_billid", dynamic.getPkValue());
        handlelog.set("yem_entitykey", "yem_pc_mypurtask");
        handlelog.set("yem_billno", dynamic.getString("yem_number"));
        //增量数量
        handlelog.set("yem_applyqty", qty);
        handlelog.set("yem_orgmaterial", orgMaterial);
        handlelog.set("yem_changematerial", changeMaterial);
        handlelog.set("yem_unit", unit);

        handlelog.set("yem_isapprove", "C");
        handlelog.set("yem_operatortime", new Date());
        handlelog.set("yem_handledate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{handlelog});
    }

    /**
     * copy申请单本次分录数据（增行，更新）
     *
     * @param object      新申请分录
     * @param bgEntry     本次变更分录
     * @param bgLineType  分录类型
     */
    private void copyNewEntryData(DynamicObject object, DynamicObject bgEntry, String bgLineType) {
        // Shared by new application rows, changed application rows and requisition rows; the
        // target must have every field set here, including the attachment collection.
        object.set("yem_purchasecode", bgEntry.get("yem_purchasecode"));
        object.set("yem_materialmasterid", bgEntry.get("yem_materialmasterid"));
        object.set("yem_materrname", bgEntry.get("yem_materrname"));
        object.set("yem_materialdescribe", bgEntry.get("yem_materdesc"));
        object.set("yem_materialdesc", bgEntry.get("yem_materialdesc"));
        object.set("yem_materialspeci", bgEntry.get("yem_materialspeci"));
        object.set("yem_reqdes", bgEntry.get("yem_reqdes"));
        object.set("yem_qty", bgEntry.get("yem_qty"));
        object.set("yem_unit", bgEntry.get("yem_unit"));
        object.set("yem_contractor", bgEntry.get("yem_contractor"));
        object.set("yem_transportmode", bgEntry.get("yem_transportmode"));
        object.set("yem_reqarrivaldate", bgEntry.get("yem_reqarrivaldate"));
        object.set("yem_entrycomment", bgEntry.get("yem_entrycomment"));
        object.set("yem_reportuser", bgEntry.get("yem_reportuser"));
        object.set("yem_purcategory", bgEntry.get("yem_purcategory"));
        object.set("yem_planareadetails", bgEntry.get("yem_planareadetails"));

        DynamicObjectCollection attachments = bgEntry.getDynamicObjectCollection("yem_attachment");
        DynamicObjectCollection toAttachments = object.getDynamicObjectCollection("yem_attachment");
        // Replaces the target's attachments with new copies of the change row's attachments.
        uploadAttachmentField(attachments, toAttachments);
        //非变更类型分录需要更新的字段
        if (!"C".equals(bgLineType)) {
            setDynamicObjectCollection("yem_overallcontroln", bgEntry, object);
            setDynamicObjectCollection("yem_planusern", bgEntry, object);
            setDynamicObjectCollection("yem_purteamleadern", bgEntry, object);
            setDynamicObjectCollection("yem_entryoperatorn", bgEntry, object);
        }
        object.set("yem_attachname", bgEntry.get("yem_attachname"));
        object.set("yem_materialurl", bgEntry.get("yem_materialurl"));
        object.set("yem_linestate", bgEntry.get("yem_linestate"));
        object.set("yem_changecause", bgEntry.get("yem_changecause"));

        object.set("yem_classtype", bgEntry.get("yem_classtype"));
        object.set("yem_entryoperator", bgEntry.get("yem_entryoperator"));
        object.set("yem_issingle", bgEntry.get("yem_issingle"));
        object.set("yem_supplier", bgEntry.get("yem_supplier"));
        object.set("yem_clarifyissue", bgEntry.get("yem_clarifyissue"));
        object.set("yem_reqkind", bgEntry.get("yem_reqkind"));
        object.set("yem_linetype", bgEntry.get("yem_linetype"));

        //超市需求汇总字段
        object.set("yem_reqdepartment", bgEntry.get("yem_reqdepartment"));
        object.set("yem_costcenter", bgEntry.get("yem_costcenter"));
        object.set("yem_sapwbs", bgEntry.get("yem_sapwbs"));
        object.set("yem_sappurchasegroup", bgEntry.get("yem_sappurchasegroup"));
    }

    /**
     * 设置新分录的多选字段与变更分录相同
     *
     * @param tarProp 多选字段标识
     * @param tarData 本次变更分录
     * @param orgData 新申请分录
     */
    private static void setDynamicObjectCollection(String tarProp, DynamicObject tarData, DynamicObject orgData) {
        // Copies from the second argument's collection into the third's; an empty or missing
        // source leaves the target as it was.
        DynamicObjectCollection orgPurteamleadern = tarData.getDynamicObjectCollection(tarProp);
        if (orgPurteamleadern != null && !orgPurteamleadern.isEmpty()) {
            DynamicObjectCollection tarPurteamleadern = orgData.getDynamicObjectCollection(tarProp);
            PcRequestTaskUtil.setMultipleChoiceData(orgPurteamleadern, tarPurteamleadern);
        }
    }

    /**
     * 变更附件
     *
     * @param attachments   变更分录附件
     * @param toAttachments 目标分录附件
     */
    private void uploadAttachmentField(DynamicObjectCollection attachments, DynamicObjectCollection toAttachments) {
        // A null target collection is skipped; otherwise it is cleared first, so the result holds
        // only the copies.
        if (toAttachments != null) {
            toAttachments.clear();
            for (DynamicObject upfile : attachments) {
                //复制到目标的附件
                DynamicObject bd = copyAttachBd(upfile.getDynamicObject("fbasedataid"));
                //保存附件信息
                SaveServiceHelper.save(new DynamicObject[]{bd});
                // 复制当前行信息
                DynamicObject attField = new DynamicObject(toAttachments.getDynamicObjectType());
                attField.set("fbasedataid", bd);
                attField.set("fbasedataid_id", bd.getPkValue());
                toAttachments.add(attField);
            }
        }
    }

    /**
     * 拷贝附件元数据
     *
     * @param att_bd 附件源数据
     * @return 目标附件数据
     */
    private DynamicObject copyAttachBd(DynamicObject att_bd) {
        // Creates a record of the same entity type and copies each property except the primary key
        // and multilanguagetext, so the saved copy gets its own key.
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(att_bd.getDataEntityType().getName());
        DataEntityPropertyCollection properties = att_bd.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals("id") || property.getName().equals("multilanguagetext")) {
                continue;
            } else if (property.getName().equals("uid")) {
                // The uid gets a freshly generated long instead of the source's value.
                newObj.set("uid", DB.genLongId(""));
                continue;
            }
            Object value = att_bd.get(property);
            newObj.set(property, value);
        }
        return newObj;
    }

    private void reqChangeCloseTask(DynamicObject dynamic, Object yemSrcbillid) {
        // Writes and saves at once one "K" handling log for a closed pool record, keyed by the
        // given primary key, with an empty note.
        DynamicObject handlelog = BusinessDataServiceHelper.newDynamicObject("yem_pc_handlelog");
        handlelog.set("yem_optype", "K");
        handlelog.set("yem_operatortype", "K");
        handlelog.set("yem_handler", YEM.getCurrentUserId());
        handlelog.set("yem_billid", yemSrcbillid);
        handlelog.set("yem_entitykey", "yem_pc_reqpooltpl");
        handlelog.set("yem_billno", dynamic.getString("yem_number"));

        handlelog.set("yem_handlingnote", "");
        handlelog.set("yem_isapprove", "C");
        handlelog.set("yem_operatortime", new Date());
        handlelog.set("yem_handledate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{handlelog});
    }
}
