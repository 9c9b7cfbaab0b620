/*
 * Runs a reject dialog opened from a request-task list and sends the selected demand records back
 * one step. When the dialog is created, afterCreateNewData adds one entry row per record selected
 * in the parent list. Each row gets people, quantities and source keys, and the row's processors
 * are chosen by the role derived from the parent list's entity type. After an operation,
 * afterDoOperation validates the rows and, on a successful btnok, requires an attachment and calls
 * changeOrgStatus to update and save the source records. It then emails, creates chat-detail and
 * attachment records, logs each row through sendMsg, refreshes the parent and closes. The parent
 * view's selection, read through PcRequestTaskUtil.getSelectDatas, is the state both phases share,
 * and the role is carried between them in yem_operatortype.
 */
package yem.wm.pc.common.moudle.task.form;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.Enum.PcDemandStateEnum;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * 采需任务中心-打回所选需求数据
 */
public class PcReqtaskRejectFormPlugin extends AbstractFormPlugin implements Plugin {


    /**
     * Subscribes this plugin to the yem_remove toolbar item and the btnok button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("yem_remove");
        this.addClickListeners("btnok");

    }

    /**
     * Runs after every operation on this dialog, not only btnok, so the empty-entry check and the
     * executed-quantity check below run before the operate key is tested.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        //数据校验
        DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
        // With no rows there is nothing to reject: the tip is queued on the parent, sendFormAction
        // pushes the parent's pending actions to the client, and only then is this dialog closed.
        if (YEM.isEmpty(yemEntryentity)) {
            parentView.showTipNotification(ResManager.loadKDString("无可执行记录！", "PscReqtaskRejectFormPlugin_0", "yem-pur", new Object[0]));
            view.sendFormAction(parentView);
            this.getView().close();
            return;
        }
        //所选记录中的任一任务已有执行数量时，不允许退回
        String entityId = getView().getEntityId();
        // Only the yem_pc_mypurreject form blocks rows that already have executed quantity;
        // afterCreateNewData fills yem_totalexcuteqty on the rows in that form only.
        if ("yem_pc_mypurreject".equals(entityId)) {
            //所选记录中的任一任务，已有执行数量。
            List<Integer> problemRow = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < yemEntryentity.size(); i++) {
                DynamicObject entryEntityDy = yemEntryentity.get(i);
                BigDecimal yemTotalexcuteqty = entryEntityDy.getBigDecimal("yem_totalexcuteqty");
                // A value strictly above zero marks the row, so a row with 0 executed quantity may
                // still be rejected.
                if (yemTotalexcuteqty.compareTo(BigDecimal.ZERO) > 0) {
                    problemRow.add(i);
                }
            }
            for (Integer i : problemRow) {
                DynamicObject entryEntityDy = yemEntryentity.get(i);
                // yem_srcbillid holds the primary key of the selected source record as text, so it
                // is parsed back to a Long to reload the record from yem_pc_reqpooltpl for the
                // message figures.
                String yemSrcbillid = entryEntityDy.getString("yem_srcbillid");
                //加载源需求，读取需求唯一码及数量
                DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(yemSrcbillid),"yem_pc_reqpooltpl");
                String yemNumber = org.getString("yem_number");
                BigDecimal applyqty = org.getBigDecimal("yem_applyqty");
                //剩余可用数量
                BigDecimal surplusqty = org.getBigDecimal("yem_surplusqty");
                //已执行数量
                BigDecimal totalexcuteqty = org.getBigDecimal("yem_totalexcuteqty");
                // Rounds the figures to three decimals, half up, for the message: 12.34567 becomes
                // 12.346 and 5 becomes 5.000.
                applyqty = applyqty.setScale(3, RoundingMode.HALF_UP);
                surplusqty = surplusqty.setScale(3, RoundingMode.HALF_UP);
                totalexcuteqty = totalexcuteqty.setScale(3, RoundingMode.HALF_UP);
                //第'行任务，已有执行数量，需求唯一码xxx，需求数量xx，已执行数量xx，剩余可用数量xx，此时不能退回，请通过【拆分】操作按钮：先拆分出剩余可用数量，再进行退回！！
                stringBuilder.append(String.format("第%s行任务已有执行数量，需求唯一码%s，需求数量%s，已执行数量%s，剩余可用数量%s，此时不能退回，请通过【拆分】操作按钮：先拆分出剩余可用数量，再进行退回！！\n", i + 1, yemNumber, applyqty, totalexcuteqty,surplusqty));
            }
            // Each message line is built with row index i + 1, so index 0 is reported as row 1.
            // The trailing newline of the last line is removed, and the return stops the operation
            // before any record is changed.
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                view.showTipNotification(stringBuilder.toString());
                return;
            }
        }
        // The data changes run only for btnok, after the checks above have passed.
        if ("btnok".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            //不成功直接中止退出
            if (!operationResult.isSuccess()) {
                return;
            }
            AttachmentPanel att = this.getView().getControl("yem_attachmentpanelap");
            List<Map<String, Object>> attachmentData = att.getAttachmentData();
            int size = attachmentData.size();
            // At least one uploaded file is required. The same count is passed to changeOrgStatus.
            if (size == 0) {
                view.showTipNotification("请上传驳回附件信息！");
                return;
            }
            //选中数据进行状态更改 及 保存数据
            changeOrgStatus(yemEntryentity, size);
            //发邮件告知处理人
            DynamicObject entry = yemEntryentity.get(0);
            // Operate key and role are read from the first row only; afterCreateNewData writes the
            // same opKey and role into every row, so any row would give the same values.
            String operate = entry.getString("yem_operate");
            String operatortype = entry.getString("yem_operatortype");
            PcRequestTaskUtil.sendEmailToProcessor(yemEntryentity, operate, operatortype);
            List<DynamicObject> chatBills = new ArrayList<>();
            // One chat-detail record of type B with bill status A is created per entry row. It
            // carries the row's handling advice and source bill number, and the current user as
            // both user and creator.
            long currentUserId = YEM.getCurrentUserId();
            for (DynamicObject yemEntry : yemEntryentity) {
                //采需处理意见后端对话单据
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("yem_pc_chatdetails");
                newDynamicObject.set("yem_specifics", yemEntry.getString("yem_curhandleadvice"));
                newDynamicObject.set("yem_purchasecode", yemEntry.getString("yem_srcbillno"));
                newDynamicObject.set("yem_chatdetailtype", "B");
                newDynamicObject.set("yem_user", currentUserId);
                newDynamicObject.set("creator", currentUserId);
                newDynamicObject.set("createtime", new Date());
                newDynamicObject.set("billstatus", "A");
                // Each chat record is saved on its own inside the loop, and the saved object is
                // kept in chatBills so that its primary key can be read when the attachments are
                // linked.
                SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});

                chatBills.add(newDynamicObject);
            }
            //驳回处理意见附件
            for (Map<String, Object> map : attachmentData) {
                String url = (String)map.get("url");
                String name = (String)map.get("name");
                // Files still held in the temporary cache, recognised by the temp download path in
                // their URL, are copied to permanent attachment storage first. The map's url is
                // then replaced, so the records below point at the stored file; other URLs are
                // kept as they are.
                if (url.contains("tempfile/download.do?configKey")) {
                    // 临时文件转存为正式附件
                    url = this.uploadTempfile(url, name);
                    map.put("url", url);

                }
                // Every attachment map also gets the current user as creator and the current time
                // in milliseconds as modifytime.
                map.put("creator", UserServiceHelper.getCurrentUserId());
                map.put("modifytime",new Date().getTime());
            }
            // The loops are nested, so every chat record gets its own bos_attachment record per
            // uploaded file: 2 rows and 3 files give 6 records, each file's records sharing one
            // stored path.
            for (DynamicObject chatBill : chatBills) {
                Object pkValue = chatBill.getPkValue();
                for (Map<String, Object> map : attachmentData) {
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                    long time = new Date().getTime();
                    // The attachment number is "rc-upload-", then the current time in
                    // milliseconds, then "-1".
                    StringBuffer uid = new StringBuffer();
                    uid.append("rc-upload-");
                    uid.append(time);
                    uid.append("-");
                    uid.append("1");
                    newDynamicObject.set("fnumber", uid.toString());
                    newDynamicObject.set("FBillType", "yem_pc_chatdetails");
                    // FBillType and FInterID link the attachment to the chat-detail entity and to
                    // the saved chat record's primary key.
                    newDynamicObject.set("FInterID", pkValue);
                    newDynamicObject.set("FModifyTime", map.get("fmodifytime"));
                    newDynamicObject.set("fcreatetime", new Date());
                    String fileName = (String)map.get("name");
                    newDynamicObject.set("FaliasFileName", fileName);
                    newDynamicObject.set("FAttachmentName", fileName);
                    newDynamicObject.set("ffileid", map.get("url"));
                    // 46 is the character code of '.', so the extension is the text after the last
                    // dot: "plan.v2.pdf" gives "pdf". A name without a dot makes lastIndexOf
                    // return -1, so the whole name is used.
                    newDynamicObject.set("fextname", fileName != null ? fileName.substring(fileName.lastIndexOf(46) + 1) : "");
                    newDynamicObject.set("FATTACHMENTSIZE", map.get("fattachmentsize"));
                    newDynamicObject.set("FCREATEMEN", map.get("fcreatemen"));
                    newDynamicObject.set("fattachmentpanel", "attachmentpanel");
                    newDynamicObject.set("fdescription", map.get("fdescription"));
                    newDynamicObject.set("fattachmentsize", map.get("size"));
                    newDynamicObject.set("fcreatemen", YEM.getCurrentUserId());
                    SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
                }
            }
            // Writes a log entry for every row with the approval flag "C" once the records and
            // attachments exist.
            sendMsg(yemEntryentity, "C");
            // Success is shown on the parent, which is then refreshed; sendFormAction delivers
            // these parent actions before this dialog closes.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功！", "PscReqtaskRejectFormPlugin_4", "yem-pur", new Object[0]));
            //刷新父界面
            parentView.invokeOperation("refresh");
            //关闭当前界面
            view.sendFormAction(parentView);
            view.close();
        }
    }

    /**
     * Reads the cached temporary file as a stream by its URL. It builds a storage path from the
     * tenant id, the account id, a random id and the file name, uploads the stream to the
     * attachment file service and returns the path that service gives back. That path is stored as
     * the attachment's ffileid.
     */
    private String uploadTempfile(String url,String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // Removing the hyphens turns the 36-character random UUID text into 32 hexadecimal
        // characters.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
        FileItem fileItem = new FileItem(name, pathParam, in);
        return service.upload(fileItem);
    }

    /**
     * Writes one handling log per entry row through PcRequestTaskUtil.handleLog. The row's source
     * id, number and type, operate key, advice, previous processor, pending users and role are
     * passed with the isApprove flag given by the caller.
     */
    private void sendMsg(DynamicObjectCollection yemEntryentity, String isApprove) {

        for (DynamicObject entry : yemEntryentity) {
            String opinion = entry.getString("yem_curhandleadvice");
            // Long.parseLong on the text form of yem_srcbillid restores the key that
            // afterCreateNewData stored from the source record's primary key.
            Long srcbillid = Long.parseLong(entry.getString("yem_srcbillid"));
            String srcbilltype = entry.getString("yem_srcbilltype");
            String srcbillno = entry.getString("yem_srcbillno");
            String operate = entry.getString("yem_operate");
            Object preprocessinguser = entry.get("yem_preprocesuser");
            Object pendinguser = entry.get("yem_pendingusern");
            String operatortype = entry.getString("yem_operatortype");
            PcRequestTaskUtil.handleLog(srcbillid, srcbillno, srcbilltype, operate, opinion, preprocessinguser, pendinguser, operatortype, null, isApprove);
        }
    }


    /**
     * Reloads the records selected in the parent list and matches each entry row to one of them by
     * primary key. It resets the record's state and people by role, raises its reject count,
     * stamps the processing user and times, moves the row's processors into its pending users and
     * messages them. All selected records are saved together at the end.
     */
    private void changeOrgStatus(DynamicObjectCollection yemEntryentity, int size) {
        IFormView parentView = this.getView().getParentView();
        IDataModel model = getModel();
        //获取选中数据 pcSelectedIds
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(parentView);
        // The role is read from the first entry row only and applies to every row.
        String role = (String)model.getValue("yem_operatortype", 0);
        //当前用户处理，即操作人
        long currentUserId = YEM.getCurrentUserId();
        for (DynamicObject entry : yemEntryentity) {
            //根据单据体id，更改对应单据的数据。
            String yemSrcbillid = entry.getString("yem_srcbillid");
            //处理意见
            String yemCurhandleadvice = entry.getString("yem_curhandleadvice");
            DynamicObject selectData = new DynamicObject();

            // Scans all selected records; if several keys matched, the last one would be used.
            for (DynamicObject findData : selectDatas) {
                if (yemSrcbillid.equals(String.valueOf(findData.getPkValue()))) {
                    selectData = findData;
                }
            }
            //采需角色 判断采购执行人中是否有当前 操作人，即：当前处理人
            switch (role) {
                // The planner role returns the demand to waiting for distribution, clears the plan
                // owner and its text, and adds the current user to the row's planners. Those
                // planners are then merged into the record's planner-reject history.
                case "B"://计划员
                    selectData.set("yem_demandstate", PcDemandStateEnum.REQ_WAIT_DISTRIBUTED.getStatus());
                    //修改  yem_newdemandstate
                    selectData.set("yem_newdemandstate", PcDemandStateEnum.REQ_WAIT_DISTRIBUTED.getStatus());
                    //清空计划负责人
                    selectData.set("yem_planusern", null);
                    selectData.set("yem_planuserntext", "");
                    DynamicObjectCollection yemPlanusern = entry.getDynamicObjectCollection("yem_planusern");
                    // addCurrentUserId changes the row's own collection, so the merge on the next
                    // line already includes the current user.
                    addCurrentUserId(yemPlanusern,currentUserId);
                    // The record's existing yem_plannerreject entries are appended to the row's
                    // planners, and the combined list is written back to yem_plannerreject.
                    addDynamicObjectCollection("yem_plannerreject", selectData, "yem_planusern", entry);
                    //人员分组
                    setDynamicObjectCollection("yem_entrygroupn", selectData, "yem_busgroupn", entry);
                    break;
                // The purchase-lead role returns the demand to the planner for purchase
                // distribution. It clears the purchase lead, its text and the lead and planner
                // dates, and empties yem_purgroupn after the group copy.
                case "C"://采购负责人
                    selectData.set("yem_demandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                    //修改  yem_newdemandstate
                    selectData.set("yem_newdemandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                    //清空负责人 及 备注
                    selectData.set("yem_purteamleadern", null);
                    selectData.set("yem_purleaderntext", "");
                    selectData.set("yem_newpurleaderdate", null);
                    selectData.set("yem_newplannerdate", null);
                    //采购负责人处理人
                    DynamicObjectCollection yemPurteamleadern = entry.getDynamicObjectCollection("yem_purteamleadern");
                    addCurrentUserId(yemPurteamleadern,currentUserId);
                    addDynamicObjectCollection("yem_purleaderreject", selectData, "yem_purteamleadern", entry);
                    //原字段照搬
                    setDynamicObjectCollection("yem_entrygroupn", selectData, "yem_busgroupn", entry);
                    selectData.set("yem_purgroupn", null);
                    break;
                // The purchaser role uses the same target state as the purchase lead. It also
                // clears the executor, the executor date and text, and merges the row's executors,
                // with the current user added, into yem_puruserreject.
                case "D"://采购人员
                    selectData.set("yem_demandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                    //修改  yem_newdemandstate
                    selectData.set("yem_newdemandstate", PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus());
                    //清空：采购处理人、采购执行人、采购负责人处理时间、采购执行人处理时间、计划员处理时间、采购负责人处理备注、采购执行人处理备注。
                    selectData.set("yem_purteamleadern", null);
                    selectData.set("yem_entryoperatorn", null);
                    selectData.set("yem_newpurleaderdate", null);
                    selectData.set("yem_newpuruserdate", null);
                    selectData.set("yem_newplannerdate", null);
                    selectData.set("yem_purleaderntext", "");
                    selectData.set("yem_puruserntext", "");
                    //采购执行人处理人
                    DynamicObjectCollection yemEntryoperatorn = entry.getDynamicObjectCollection("yem_entryoperatorn");
                    addCurrentUserId(yemEntryoperatorn,currentUserId);
                    addDynamicObjectCollection("yem_puruserreject", selectData, "yem_entryoperatorn", entry);
                    //原字段照搬
                    setDynamicObjectCollection("yem_entrygroupn", selectData, "yem_busgroupn", entry);
                    //剩余可用数量打回时，修改采购方式为空
                    String entityId = getView().getEntityId();
                    // Purchase method is cleared only in the yem_pc_mypurreject form, the one that
                    // rejects remaining available quantity.
                    if ("yem_pc_mypurreject".equals(entityId)) {
                        selectData.set("yem_purmethod", "");
                    }
                    break;
                // Any other role skips the role fields; the count, dates, pending users and advice
                // below are still updated.
                default:
                    break;
            }

            //需求单驳回次数
            int yemRejectionsnum = selectData.getInt("yem_rejectionsnum");
            // The reject count grows by one for each reject, whatever the number of uploaded
            // attachments. For example, a count of 2 becomes 3.
            selectData.set("yem_rejectionsnum", yemRejectionsnum + 1);
            //上步操作的当前处理人 ，即操作人
            selectData.set("yem_preprocesuser", currentUserId);
            //上步操作的当前处理时间，当前时间
            selectData.set("yem_preprocesedate", new Date());
            //当前退回时间 当前时间
            selectData.set("yem_currentreturndate", new Date());
            // The record's pending users are replaced by the row's processors, which
            // afterCreateNewData chose by role: overall controllers for B, planners for C and D.
            setDynamicObjectCollection("yem_pendingusern", selectData, "yem_processorn", entry);
            //设置处理意见
            selectData.set("yem_curhandleadvice", yemCurhandleadvice);
            //获取处理人操作员
            List<Long> receiverslist = new ArrayList<>();
            // Message receivers are the user ids found through each processor's fbasedataid and
            // then its operatorid; processors missing either link are skipped.
            DynamicObjectCollection yemProcessorn = entry.getDynamicObjectCollection("yem_processorn");
            for (DynamicObject row : yemProcessorn) {
                DynamicObject fbasedataid = row.getDynamicObject("fbasedataid");
                if (fbasedataid !=null ) {
                    DynamicObject operatorid = fbasedataid.getDynamicObject("operatorid");
                    if (operatorid !=null) {
                        long userId = operatorid.getLong("id");
                        receiverslist.add(userId);
                    }

                }
            }
            //需求任务【单号】被【操作人姓名】退回，处理意见为：【处理意见】，请处理。
            if (receiverslist.size() > 0) {
                // The message is sent only when at least one receiver was found. Title and body
                // carry the source bill number, the current user's name and the handling advice.
                DynamicObject currentUser = UserServiceHelper.getCurrentUser("name");
                String currentUserName = currentUser.getString("name");
                String yemSrcbillno = entry.getString("yem_srcbillno");
                String title = String.format(ResManager.loadKDString("需求任务【%s】被退回，请处理。",
                        "PscReqtaskRejectFormPlugin_9", "yem-pur", new Object[0]),yemSrcbillno);

                String msg = String.format(ResManager.loadKDString("需求任务【%s】被【%s】退回，处理意见为：%s，请处理。",
                        "PscReqtaskRejectFormPlugin_10", "yem-pur", new Object[0]),yemSrcbillno,currentUserName, yemCurhandleadvice);
                YEM.sendMessage(receiverslist,"message",title,msg,"");
            }

        }
        // One save call writes every selected record after the loop, including the role fields,
        // counts and pending users set above.
        SaveServiceHelper.save(selectDatas);
    }

    /**
     * 判断人员集合中 是否有当前 操作人（处理人），没有则加入
     * @param yemEntryoperatorn 人员子单据的集合
     * @param currentUserId 操作人，即：当前操作人，当前处理人
     */
    private void addCurrentUserId(DynamicObjectCollection yemEntryoperatorn,long currentUserId) {

        //收集人员id集合，便于判断
        List<Long> userIds = new ArrayList<>();
        // Collects the user ids behind the collection's operator rows, skipping rows without
        // fbasedataid or operatorid. If the current user is absent, the bd_operator whose
        // operatorid.id equals that user is loaded and added as a new row. For example, with ids
        // [101, 102] and current user 103 a row is added; with 101 nothing changes. If no operator
        // is found, the collection stays as it is.
        if (YEM.isNotEmpty(yemEntryoperatorn)) {
            for (DynamicObject object : yemEntryoperatorn) {
                DynamicObject fbasedataid = object.getDynamicObject("fbasedataid");
                if (fbasedataid == null) {
                    continue;
                }
                DynamicObject operatorid = fbasedataid.getDynamicObject("operatorid");
                if (operatorid == null) {
                    continue;
                }
                userIds.add(operatorid.getLong("id"));
            }
        }
        if (!userIds.contains(currentUserId)) {
            QFilter filter = new QFilter("operatorid.id","=" , currentUserId);
            DynamicObject bdOperator = BusinessDataServiceHelper.loadSingle("bd_operator", new QFilter[]{filter});
            if (bdOperator != null) {
                // The new row is built from the collection's own row type so it can be added to
                // it.
                DynamicObjectType dynamicObjectType = yemEntryoperatorn.getDynamicObjectType();
                //动态对象
                DynamicObject newData = new DynamicObject(dynamicObjectType);
                newData.set("fbasedataid",bdOperator);
                yemEntryoperatorn.add(newData);
            }
        }

    }

    /**
     * Fills the dialog when it is created. It reads the operate key from the custom parameter
     * OpKey and the selected records from the parent list, and derives the role from the parent's
     * entity type id. A null role shows a failure tip on the parent and closes the dialog with no
     * rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //所选record
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        String opKey = (String)customParas.get("OpKey");
        //获取数据模型
        IDataModel model = getModel();
        IFormView parentView = this.getView().getParentView();
        // The cast below requires the parent view to be a ListView.
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(parentView);
        //list form或bill form
        String entryEntityKey = ((ListView)parentView).getEntityTypeId();
        //list界面的采需角色 来判断当前操作的角色
        String role = PcRequestTaskUtil.getUserRole(entryEntityKey);
        if (role == null) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("操作失败！", "PscReqtaskRejectFormPlugin_5", "yem-pur", new Object[0]));
            this.getView().close();
            return;
        }
        for (DynamicObject selectData : selectDatas) {
            // createNewEntryRow returns the new row's index, and the entry collection is fetched
            // again to reach that row's object.
            int entryRow = this.getModel().createNewEntryRow("yem_entryentity");
            DynamicObjectCollection yemEntryentity = this.getView().getModel().getEntryEntity("yem_entryentity");
            DynamicObject entryData = yemEntryentity.get(entryRow);
            entryData.set("yem_reqorg", selectData.get("yem_reqorg"));
            //规划片区没有  此处填上需求部门
            entryData.set("yem_planarea", selectData.get("yem_reportingdetails"));
            //采购组织赋值
            entryData.set("yem_purorg", selectData.get("yem_purorg"));
            //根据角色 实现当前 处理人的赋值 及 记录 原始处理人
            switch (role) {
                // For role B the processors are the overall controllers, and the business groups
                // come from those controllers.
                case "B":
                    //赋值计划主责
                    selectDataToForm(selectData, "yem_planusern", entryRow);
                    DynamicObjectCollection yemOverallcontroln = selectData.getDynamicObjectCollection("yem_overallcontroln");
                    List<Object> controlCollectionIds = PcRequestTaskUtil.getObjectCollectionIds(yemOverallcontroln);
                    if (controlCollectionIds != null) {
                        //当前处理人 即处理人赋值 全控id
                        model.setValue("yem_processorn", controlCollectionIds.toArray(), entryRow);
                    }
                    setGroupDatas(yemOverallcontroln, entryRow);
                    break;
                // For role C the processors and business groups come from the source record's
                // planners, and the planner and purchase-lead fields are copied.
                case "C":
                    //赋值计划主责
                    selectDataToForm(selectData, "yem_planusern", entryRow);
                    //赋值采购主责
                    selectDataToForm(selectData, "yem_purteamleadern", entryRow);
                    //处理人赋值 计划负责人id
                    DynamicObjectCollection yemPlanusern = selectData.getDynamicObjectCollection("yem_planusern");
                    List<Object> planCollectionIds = PcRequestTaskUtil.getObjectCollectionIds(yemPlanusern);
                    if (planCollectionIds != null) {
                        model.setValue("yem_processorn", planCollectionIds.toArray(), entryRow);
                    }
                    setGroupDatas(yemPlanusern, entryRow);
                    break;
                // For role D the processors and groups also come from the planners, while planner,
                // purchase lead and executor are all copied.
                case "D":
                    //赋值计划主责
                    selectDataToForm(selectData, "yem_planusern", entryRow);
                    //赋值采购主责
                    selectDataToForm(selectData, "yem_purteamleadern", entryRow);
                    //赋值采购执行人主责
                    selectDataToForm(selectData, "yem_entryoperatorn", entryRow);
                    //处理人赋值 计划负责人id
                    DynamicObjectCollection yemPlanUserns = selectData.getDynamicObjectCollection("yem_planusern");
                    List<Object> purLeaderCollectionIds = PcRequestTaskUtil.getObjectCollectionIds(yemPlanUserns);
                    if (purLeaderCollectionIds != null) {
                        model.setValue("yem_processorn", purLeaderCollectionIds.toArray(), entryRow);
                    }
                    //总执行量、剩余可用数量，字段照搬
                    String entityId = getView().getEntityId();
                    // Executed and remaining quantities are copied only in the yem_pc_mypurreject
                    // form, where afterDoOperation checks the executed quantity.
                    if ("yem_pc_mypurreject".equals(entityId)) {
                        getModel().setValue("yem_totalexcuteqty", selectData.get("yem_totalexcuteqty"), entryRow);
                        getModel().setValue("yem_surplusqty", selectData.get("yem_surplusqty"), entryRow);
                    }
                    setGroupDatas(yemPlanUserns, entryRow);
                    break;
                default:
                    break;
            }
            // Overall controllers are copied for every role, including unknown ones.
            selectDataToForm(selectData, "yem_overallcontroln", entryRow);
            // Handling advice starts empty for the user to fill in; changeOrgStatus and the
            // messages use whatever is entered.
            entryData.set("yem_curhandleadvice", null);
            //当前处理人 赋值
            getModel().setValue("yem_preprocesuser", YEM.getCurrentUserId(),entryRow);
            entryData.set("yem_purcategory", selectData.get("yem_purcategory"));
            //物料赋值
            entryData.set("yem_materialname", selectData.get("yem_materialname"));
            entryData.set("yem_materialdescribe", selectData.get("yem_materialdescribe"));
            entryData.set("yem_quantity", selectData.get("yem_applyqty"));

            //上游单据相关
            entryData.set("yem_srcbillid", selectData.getPkValue());
            // The source entity type is the parent list's entity type id, and it is passed on to
            // the handling log in sendMsg.
            entryData.set("yem_srcbilltype", entryEntityKey);
            entryData.set("yem_srcbillno", selectData.get("yem_number"));
            //操作
            entryData.set("yem_operate", opKey);
            // Operate key and role are the same for every row because both are computed once
            // before the loop.
            entryData.set("yem_operatortype", role);

        }
    }


    /**
     * selectData中的子单据 赋值到 this中的子单据
     */
    private void selectDataToForm(DynamicObject selectData, String tarPropName, int entryRow) {
        // Copies the ids of a multi-select people field from the source record into the same field
        // on the given entry row. A null or empty source collection leaves the row's field
        // unchanged.
        DynamicObjectCollection yemPlanusern = selectData.getDynamicObjectCollection(tarPropName);
        if (yemPlanusern != null && !yemPlanusern.isEmpty()) {
            //人员id
            Object[] array = PcRequestTaskUtil.getObjectCollectionIds(yemPlanusern).toArray();
            //赋值到当前单据体行
            getModel().setValue(tarPropName, array, entryRow);
        }
    }

    /**
     * 赋值-动态对象集合到动态对象集合：将orgData的orgProp集合 赋值到 tarData的tarProp集合
     */
    private static void setDynamicObjectCollection(String tarProp, DynamicObject tarData, String orgProp, DynamicObject orgData) {
        // Reads the source collection from orgData and the target collection from tarData and
        // hands both to PcRequestTaskUtil.setMultipleChoiceData, source first.
        DynamicObjectCollection tarPurteamleadern = tarData.getDynamicObjectCollection(tarProp);
        DynamicObjectCollection orgPurteamleadern = orgData.getDynamicObjectCollection(orgProp);
        //赋值Id
        PcRequestTaskUtil.setMultipleChoiceData(orgPurteamleadern, tarPurteamleadern);
    }

    /**
     * 叠加-动态对象集合到动态对象集合：将tarProp原有元素追加到orgProp后，再整体赋值回tarProp
     */
    private static void addDynamicObjectCollection(String tarProp, DynamicObject tarData, String orgProp, DynamicObject orgData) {
        // When the target collection exists, its elements are appended to the source collection,
        // so orgData's collection itself grows. The combined collection is then written to the
        // target through setMultipleChoiceData. A null target leaves both untouched.
        DynamicObjectCollection tarPurteamleadern = tarData.getDynamicObjectCollection(tarProp);
        DynamicObjectCollection orgPurteamleadern = orgData.getDynamicObjectCollection(orgProp);
        //将tarProp集合元素添加到orgProp集合
        if (tarPurteamleadern != null) {
            if (!tarPurteamleadern.isEmpty()) {
                orgPurteamleadern.addAll(tarPurteamleadern);
            }
            PcRequestTaskUtil.setMultipleChoiceData(orgPurteamleadern, tarPurteamleadern);
        }
    }

    /**
     * Puts the operator group id of each processor that has fbasedataid into yem_busgroupn on the
     * given row, one id per processor, so 3 processors in 2 groups give 3 ids. A null or empty
     * processor list leaves the field unchanged.
     */
    private void setGroupDatas(DynamicObjectCollection processors,int rowIndex) {
        IDataModel model = this.getModel();
        List<Object> grpIds = new ArrayList<>();
        if (processors != null && !processors.isEmpty()) {
            for (DynamicObject processor : processors) {
                DynamicObject fbasedataid = processor.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    grpIds.add(fbasedataid.get("operatorgrpid"));
                }
            }
            model.setValue("yem_busgroupn", grpIds.toArray(),rowIndex);
        }
    }



}
