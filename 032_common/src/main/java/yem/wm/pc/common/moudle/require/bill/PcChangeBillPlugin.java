/*
 * Builds a change bill from a requirement request bill. On creation it copies the chosen source
 * lines into an entry grid as original ("A") rows. Each change or close action then marks a row
 * processed and inserts a copy beneath it, typed "C" (change) or "D" (close). In plan-task mode,
 * request-pool records fill the person fields and their summed quantities decide whether each line
 * gets a close or a change copy. Single-row operations, batch close and the batch-dialog callback
 * all go through canBeOperated for checks, copyEntry to duplicate a row and lockEntryRow to freeze
 * it, and batch failures are gathered in a map that showErrorMsg summarises. Attachments are
 * copied as new records both per line and, after the first save, for the bill-level panel.
 */
package yem.wm.pc.common.moudle.require.bill;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang.text.StrBuilder;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * 变更单 bill
 */
public class PcChangeBillPlugin extends AbstractBillPlugIn implements Plugin {
    /**
     * Key of the entry grid that holds every change line; all row lookups, inserts, copies and
     * locks in this class go through it.
     */
    private final String CHANGEBILL_ENTRY = "yem_pc_bgdj_bgfl";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on yem_supplier are routed to click, which opens the supplier list.
        this.addClickListeners("yem_supplier");
    }

    /**
     * Dispatches by operate key after the platform has run the operation. Single-row change or
     * close, batch close, opening the batch dialog, adding a line, save/submit locking, the
     * one-time attachment copy and line deletion each have their own block. "save" matches both
     * the locking block and the attachment block.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = getView();
        IDataModel model = getModel();
        if ("yem_close".equals(operateKey)
                || "yem_change".equals(operateKey)
        ) {
            // Single-row actions work on the grid's focused row, not on the multi-row selection.
            int rowIndex = model.getEntryCurrentRowIndex(CHANGEBILL_ENTRY);
            DynamicObject object = model.getEntryEntity(CHANGEBILL_ENTRY).get(rowIndex);
            Map<String, String> failMsg = new HashMap<>();
            // canBeOperated returns true when the row fails a check; with type true it has already
            // shown the reason as a tip, so nothing more happens.
            if (canBeOperated(object, view, operateKey, true, failMsg, rowIndex))
                return;

            // 当前行置灰
            model.setValue("yem_alreadydo", true, rowIndex);
            // The copy goes directly below its source so original and follow-up lines stay
            // adjacent; copyEntry fills it from the fields shown in the grid.
            int newRow = model.insertEntryRow(CHANGEBILL_ENTRY, rowIndex + 1);
            copyEntry(rowIndex, newRow);

            // 根据操作类型设置新增行类型
            switch (operateKey) {
                case "yem_change":
                    // A change copy stays editable so the user can enter new values, but it is
                    // marked processed so it cannot itself be changed or closed again.
                    model.setValue("yem_requiretype", "C", newRow);
                    model.setValue("yem_alreadydo", true, newRow);
                    break;
                case "yem_close":
                    // Line state "B" is what canBeOperated treats as closed; the close copy is
                    // also locked because nothing on it is meant to be edited.
                    model.setValue("yem_requiretype", "D", newRow);
                    model.setValue("yem_linestate", "B", newRow);
                    model.setValue("yem_alreadydo", true, newRow);
                    lockEntryRow(newRow);
                    break;
            }
        }
        if ("yem_allentryclose".equals(operateKey)) {
            // 选中行批量关闭
            DynamicObjectCollection billentry = model.getEntryEntity(CHANGEBILL_ENTRY);
            EntryGrid control = this.getView().getControl(CHANGEBILL_ENTRY);
            // Selected indices refer to row positions before any copy is inserted.
            int[] selectRows = control.getSelectRows();
            List<Integer> collect = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
            Map<String, String> failMsg = new HashMap<>();
            // A failing row is removed from the list by value, because rowIndex is an Integer and
            // remove(Object) is chosen. The index then steps back so the next element is not
            // skipped. With type false no tip is shown per row; failMsg records the 1-based row
            // number and the reason code instead.
            for (int i = 0; i < collect.size(); i++) {
                Integer rowIndex = collect.get(i);
                DynamicObject object = billentry.get(rowIndex);
                if (canBeOperated(object, view, "yem_close", false, failMsg, rowIndex)) {
                    collect.remove(rowIndex);
                    i--;
                }
            }
            // rowSeq counts original rows, since the extra rowIndex++ skips each inserted copy.
            // Example: with rows 0 and 2 of three selected, row 0 gets a copy at index 1. Original
            // row 1 is then at index 2 with rowSeq 1 and does not match. Original row 2 is at
            // index 3 with rowSeq 2 and is closed.
            int rowSeq = 0;
            for (int rowIndex = 0; rowIndex < billentry.size(); rowIndex++) {
                if (collect.contains(rowSeq++)) {
                    model.setValue("yem_alreadydo", true, rowIndex);
                    int newRow = model.insertEntryRow(CHANGEBILL_ENTRY, rowIndex + 1);
                    copyEntry(rowIndex, newRow);
                    model.setValue("yem_requiretype", "D", newRow);
                    model.setValue("yem_linestate", "B", newRow);
                    model.setValue("yem_alreadydo", true, newRow);
                    lockEntryRow(newRow);
                    rowIndex++;
                }
            }
            // Any rejected row produces the grouped tip instead of the success message, even when
            // other rows were closed.
            if (!failMsg.isEmpty()) {
                showErrorMsg(failMsg, "新增需求无法进行关闭操作", view);
            } else {
                view.showSuccessNotification("行关闭成功！");
            }
        }


        if (
                "yem_allentrydate".equals(operateKey)
                        || "yem_allchgreports".equals(operateKey)
        ) {
            // 批量修改到货时间或请购人
            EntryGrid control = this.getView().getControl(CHANGEBILL_ENTRY);
            int[] entrySelectRows = control.getSelectRows();
            // The dialog only collects the new value; the row checks and copies run in
            // closedCallBack, so a selection is required before the dialog opens.
            if (entrySelectRows != null && entrySelectRows.length > 0) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("yem_pc_chgarrivedate");
                HashMap<String, Object> value = new HashMap<>();
                // The operate key goes to the dialog and is also the callback action id, which
                // closedCallBack uses to decide whether to write the arrival date or the reporter.
                value.put("operatekey", operateKey);
                showParameter.setCustomParams(value);
                CloseCallBack callBack = new CloseCallBack(this, operateKey);
                showParameter.setCloseCallBack(callBack);
                view.showForm(showParameter);
            } else {
                view.showTipNotification("请选中行后操作！");
            }
        }

        if ("yem_newentry".equals(operateKey)
                // 新增分录
        ) {
            // 1. 增加类型
            String prNum = (String) model.getValue("yem_srcbillnum");
            int unique = (Integer) model.getValue("yem_orgentrynum");
            int entryRow = model.createNewEntryRow(CHANGEBILL_ENTRY);
            // Type "B" marks a newly added requirement; canBeOperated refuses to change or close
            // such rows, and afterBindData disables their change cause.
            model.setValue("yem_requiretype","B",entryRow);
            model.setValue("yem_purchasecode",prNum+"-"+(unique + 1),entryRow);
            model.setValue("yem_orgentrynum",unique + 1);
            // Reporter, plan area detail and requested arrival date default from the header
            // fields.
            model.setValue("yem_reportuser",model.getValue("yem_changesubmitter"),entryRow);
            model.setValue("yem_planareadetails",model.getValue("yem_planarea"),entryRow);
            model.setValue("yem_reqarrivaldate",model.getValue("yem_advicetime"),entryRow);
        }

        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObjectCollection billentry = model.getEntryEntity(CHANGEBILL_ENTRY);
            // After save or submit, original and close rows are locked again, matching
            // afterBindData; change copies and new lines stay editable.
            for (int i = 0; i < billentry.size(); i++) {
                DynamicObject entry = billentry.get(i);
                String linetype = entry.getString("yem_requiretype");
                if ("A".equals(linetype) || "D".equals(linetype))
                    lockEntryRow(i);
            }
            if (args.getOperationResult().isSuccess()){
                // A successful operation refreshes the form so it shows the stored data.
                view.invokeOperation("refresh");
            }
        }

        // On the first successful save only, attachments of the source request bill are copied
        // onto this bill. yem_isupdateatt marks that the copy is done, so later saves skip it.
        if (
                "save".equals(operateKey)
        ) {
            // 关联附件数据
            Boolean value = (Boolean) model.getValue("yem_isupdateatt");
            // The flag is read before setAttachmentData sets it. setAttachmentData runs a nested
            // save, and that save reaches this block with the flag already true, so the copy is
            // not repeated.
            if(!value && args.getOperationResult().isSuccess()){
                setAttachmentData();
                // Redraws the attachment panel so the newly written records appear.
                view.updateView("attachmentpanel");
            }
        }

        if ("yem_delentry".equals(operateKey)) {

            DynamicObjectCollection billentry = model.getEntryEntity(CHANGEBILL_ENTRY);
            EntryGrid control = this.getView().getControl(CHANGEBILL_ENTRY);
            int[] selectRows = control.getSelectRows();
            List<Integer> delEntries = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            for (int selectRow : selectRows) {
                DynamicObject deleEntry = billentry.get(selectRow);
                boolean yemAlreadydo = deleEntry.getBoolean("yem_alreadydo");//已处理
                String linetype = deleEntry.getString("yem_requiretype");
                String purcode = deleEntry.getString("yem_purchasecode");
                // Original rows are never deleted; their 1-based numbers are gathered for the tip
                // instead.
                if ("A".equals(linetype)) {
                    sb.append(selectRow + 1).append("、");
                } else {
                    // Deleting a processed row releases its group: every row with the same
                    // purchase code has yem_alreadydo cleared, so the original row can be changed
                    // or closed again.
                    if (yemAlreadydo) {
                        for (int i = 0; i < billentry.size(); i++) {
                            DynamicObject object = billentry.get(i);
                            String tarcode = object.getString("yem_purchasecode");
                            if (purcode.equals(tarcode)) {
                                model.setValue("yem_alreadydo", false, i);
                            }
                        }
                    }
                    delEntries.add(selectRow);
                }
            }
            // Drops the trailing separator before the row list is formatted into the message.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "第%s行删除失败，不允许删除原需求类型行", "PscChangeBillPlugin_5", "yem-pur", new Object[0])
                        , sb));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功！", "PscChangeBillPlugin_6", "yem-pur", new Object[0]));
            }
            // Rows are deleted only after the flags have been reset, using the indices collected
            // from the selection.
            model.deleteEntryRows(CHANGEBILL_ENTRY,
                    delEntries.stream()
                            .filter(integer -> integer != null)
                            .mapToInt(i -> i)
                            .toArray());
        }
    }

    /**
     * Returns true when the row must not be operated on, checking in this order: already processed
     * (code "1"), line state closed (code "2"), new-requirement type "B" (code "3"), and, for
     * close only, a request-pool record with executed quantity above zero (code "4"). The first
     * failing check stores its code in failMsg under the 1-based row number i+1. type decides
     * whether a tip is shown at once.
     */
    private boolean canBeOperated(DynamicObject object, IFormView view, String operateKey, boolean type, Map<String, String> failMsg, int i) {
        boolean yemAlreadydo = object.getBoolean("yem_alreadydo");//已处理
        String linetype = object.getString("yem_requiretype");
        String linestate = object.getString("yem_linestate");
        if (yemAlreadydo) {
            showTipNotification(type, view, ResManager.loadKDString("已操作过该列，无法继续操作", "PscChangeBillPlugin_0", "yem-pur", new Object[0]));
            failMsg.put(String.valueOf(i + 1), "1");
            return true;
        }
        if ("B".equals(linestate)) {
            showTipNotification(type, view, ResManager.loadKDString("无法操作已关闭数据！", "PscChangeBillPlugin_1", "yem-pur", new Object[0]));
            failMsg.put(String.valueOf(i + 1), "2");
            return true;
        }
        // The tip names the attempted action, close or change, from the operate key.
        if ("B".equals(linetype)) {
            showTipNotification(type, view, String.format(ResManager.loadKDString(
                    "新增需求无法进行%s操作", "PscChangeBillPlugin_2", "yem-pur", new Object[0])
                    , "yem_close".equals(operateKey) ?
                            ResManager.loadKDString("关闭", "PscChangeBillPlugin_3", "yem-pur", new Object[0]) :
                            ResManager.loadKDString("变更", "PscChangeBillPlugin_4", "yem-pur", new Object[0])));
            failMsg.put(String.valueOf(i + 1), "3");
            return true;
        }
        if ("yem_close".equals(operateKey)) {
            // 关闭行操作 判断流程池状态
            String yemPurchasecode = object.getString("yem_purchasecode");
            // Pool records are matched by purchase code. One record with a positive total executed
            // quantity is enough to refuse the close; no matching record allows it.
            QFilter filter = new QFilter("yem_number", "=", yemPurchasecode);
            DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_reqpooltpl", "yem_totalexcuteqty", filter.toArray());
            for (DynamicObject dynamicObject : load) {
                BigDecimal yemTotalexcuteqty = dynamicObject.getBigDecimal("yem_totalexcuteqty");
                if (yemTotalexcuteqty.compareTo(BigDecimal.ZERO) > 0) {
                    showTipNotification(type, view, "已生成寻源流程，不允许关闭，如需关闭，请联系采购员关闭寻源后操作！");
                    failMsg.put(String.valueOf(i + 1), "4");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tips appear only in single-row mode; batch callers pass false and report through
     * showErrorMsg.
     */
    private void showTipNotification(boolean type, IFormView view, String msg) {
        if (type) {
            view.showTipNotification(msg);
        }
    }

    /**
     * Runs when the form data is bound. Original and close rows get every grid field locked, while
     * new-requirement rows only get the change cause disabled, so the lock state is rebuilt on
     * each load.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = (DynamicObject) this.getView().getModel().getDataEntity(true);

        SplitContainer splitContainer = this.getView().getControl("yem_splitcontainerap");
        DynamicObjectCollection yemEntryentity = model.getEntryEntity(CHANGEBILL_ENTRY);
        //已操作的行，进行锁定
        for (int i = 0; i < yemEntryentity.size(); i++) {
            DynamicObject entry = yemEntryentity.get(i);
            // 如果该行是要变更或者关闭的行，则将该行锁定
            String linetype = entry.getString("yem_requiretype");

            if ("A".equals(linetype) ||
                    "D".equals(linetype)) {
                lockEntryRow(i);
            }
            if ("B".equals(linetype)) {
                this.getView().setEnable(false, i, "yem_changecause");
            }
        }

        FormShowParameter fsp = this.getView().getFormShowParameter();
        OperationStatus status = fsp.getStatus();
        if (OperationStatus.ADDNEW == status) {

        }

    }

    /**
     * Copies the source request bill's panel attachments onto this bill. It loads bos_attachment
     * records of type yem_pc_requirapplybill on attachmentpanel whose FInterID equals
     * yem_srcbillid. For each one it writes a new record that points to this bill's id and refers
     * to the same stored file id.
     */
    private void setAttachmentData() {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            // This bill's id must already exist, which is why the copy runs only after a
            // successful save.
            DynamicObject entity = model.getDataEntity(true);

            String selectfieldsFast = DynamicObjectUtil.getSelectfields("bos_attachment");
            //附件
            QFilter filterch = new QFilter("FInterID", QCP.equals, entity.getString("yem_srcbillid"));//变更单单号关联变更申请数据
            QFilter billtypefilterch = new QFilter("fbilltype", QCP.equals, "yem_pc_requirapplybill");
            QFilter panelfilterch = new QFilter("fattachmentpanel", QCP.equals, "attachmentpanel");
            DynamicObject[] Attachmentsch = BusinessDataServiceHelper.load("bos_attachment",
                    selectfieldsFast, new QFilter[]{filterch, billtypefilterch, panelfilterch});
            for (DynamicObject attachment : Attachmentsch) {
                String fileName = (String) attachment.get("fattachmentname");
                DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                // Each copy gets a freshly generated id, so the source records stay untouched.
                Long id = ORM.create().genLongId("bos_attachment");
                newAtt.set("id", id);
                String newAttUid = "upload_" + id;
                newAtt.set("fnumber", newAttUid);
                newAtt.set("fnumber", attachment.getString("fnumber"));
                newAtt.set("FBillType", "yem_pc_changebill");//因为是以需求申请单为数据为基础改的新单据，所以附件
                // 要相对新单据的id, 不然在新单据查不出来
                newAtt.set("FInterID", entity.getString("id"));
                newAtt.set("FModifyTime", attachment.get("fmodifytime"));
                newAtt.set("fcreatetime", attachment.get("fcreatetime"));
                newAtt.set("FaliasFileName", fileName);
                newAtt.set("FAttachmentName", fileName);
                newAtt.set("FFileId", attachment.get("ffileid"));
                newAtt.set("FExtName", attachment.get("fextname"));
                newAtt.set("FATTACHMENTSIZE", attachment.get("fattachmentsize"));
                newAtt.set("FCREATEMEN", attachment.get("fcreatemen"));
                newAtt.set("fattachmentpanel", "attachmentpanel");
                newAtt.set("fdescription", attachment.get("fdescription"));
                SaveServiceHelper.save(new DynamicObject[]{newAtt});
            }
            // The flag is set before the silent save so that save's afterDoOperation skips the
            // copy; the save is needed to store the flag, and a failure is shown with the
            // operation's message.
            model.setValue("yem_isupdateatt",true);
            OperationResult operationResult = view.invokeOperation("save", YEM.getOptionNoMsg());
            if (!operationResult.isSuccess()) {
                view.showTipNotification("自动保存失败，原因："+YEM.getOpMsg(operationResult));
            }

    }



    /**
     * On a new bill opened with custom params (pkId, editsource, entryIds, and yem_planinitiaids
     * in task mode), fills the header from the source request bill and adds one original row per
     * chosen source entry. In task mode it then inserts close or change copies based on the pooled
     * task quantities.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        OperationStatus status = fsp.getStatus();
        if (OperationStatus.ADDNEW == status) {
            FormShowParameter showParameter = view.getFormShowParameter();
            Map<String, Object> customParas = showParameter.getCustomParams();
            Object pkId = customParas.get("pkId");
            String editSource = (String) customParas.get("editsource");
            List<Object> entryIds = (List<Object>) customParas.get("entryIds");

            //1，采购申请单：根据需求申请单的分录进行数据转换映射
            //2，采购请购：根据子计划汇总后分录的数量与需求数量进行比较生成关闭或变更行，以及带出来submitter等字段的数据
            Map<String, BigDecimal> taskIdQty = null;
            Map<String, List<DynamicObject>> taskData = null;
            // With editsource "task" the bill records mode "B" and reads task ids; any other
            // non-null value means mode "A", where pool records are looked up by the chosen source
            // entry ids. With no editsource both maps stay null, so person fields come from the
            // source entries and no copies are generated.
            if (editSource != null) {
                if ("task".equals(editSource)) {
                    model.setValue("yem_editsource", "B");
                    String yemPlaninitiaid = (String) customParas.get("yem_planinitiaids");
                    if (YEM.isNotEmpty(yemPlaninitiaid)) {
                        ObjectMapper mapper = new ObjectMapper();
                        List<Long> taskIds;
                        try {
                            // The ids arrive as a JSON array; text that fails to parse leaves
                            // taskIds null, which skips the pool lookup just as an empty list
                            // would.
                            taskIds = mapper.readValue(yemPlaninitiaid, new TypeReference<List<Long>>() {
                            });
                        } catch (JsonProcessingException ex) {
                            taskIds = null;
                        }
                        if (YEM.isNotEmpty(taskIds)) {
                            QFilter filter = new QFilter("id", "in", taskIds);
                            DynamicObject[] yemPscReqpooltpls = BusinessDataServiceHelper.load("yem_pc_reqpooltpl",
                                    "yem_srcentryid,yem_applyqty,yem_number," +
                                            "yem_overallcontroln,yem_planusern,yem_purteamleadern,yem_entryoperatorn"
                                    , filter.toArray());
                            // taskData groups pool records by their number, which
                            // setChangeBillEntrtyData matches against each line's purchase code.
                            taskData = Arrays.stream(yemPscReqpooltpls)
                                    .collect(Collectors.groupingBy(s -> s.getString("yem_number")));
                            // taskIdQty sums the applied quantity per source entry id. Example:
                            // two records for one source entry with 3 and 1 give 4, which is then
                            // compared with that line's quantity below.
                            taskIdQty = Arrays.stream(yemPscReqpooltpls)
                                    .collect(Collectors.groupingBy(s -> s.getString("yem_srcentryid"),
                                            Collectors.collectingAndThen(
                                                    Collectors.toList(),
                                                    value -> {
                                                        BigDecimal applyQty = BigDecimal.ZERO;
                                                        for (DynamicObject object : value) {
                                                            applyQty = applyQty.add(object.getBigDecimal("yem_applyqty"));
                                                        }
                                                        return applyQty;
                                                    }
                                            )
                                    ));
                        }
                    }
                    // The raw id text is kept on the bill in yem_planinitiaids_tag.
                    model.setValue("yem_planinitiaids_tag", yemPlaninitiaid);
                } else {
                    // Null entry ids are dropped before the pool query.
                    List<String> sourcedata = entryIds.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
                    QFilter filter = new QFilter("yem_srcentryid", "in", sourcedata);
                    DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_reqpooltpl",
                            "yem_number,yem_overallcontroln,yem_planusern,yem_purteamleadern,yem_entryoperatorn",
                            filter.toArray());
                    taskData = Arrays.stream(load).collect(Collectors.groupingBy(s -> s.getString("yem_number")));
                    model.setValue("yem_editsource", "A");
                }
            }

            // pkId identifies the source request bill; the header below is copied from it, and the
            // current user becomes the change submitter.
            DynamicObject selectData = BusinessDataServiceHelper.loadSingle(pkId, "yem_pc_requirapplybill");
            model.setValue("yem_srcbillid", pkId);
            model.setValue("yem_srcbillnum", selectData.getString("billno"));
            model.setValue("yem_purname", selectData.getString("yem_purname"));
            model.setValue("yem_oldpurname", selectData.getString("yem_purname"));
            model.setValue("yem_changesubmitter", YEM.getCurrentUserId());
            model.setValue("yem_bizorg", selectData.get("yem_bizorg"));
            model.setValue("yem_planarea", selectData.get("yem_planarea"));
            model.setValue("yem_reqtype", selectData.get("yem_reqtype"));
            model.setValue("yem_reporting", selectData.get("yem_reporting"));
            model.setValue("yem_reportor", selectData.get("yem_reportor"));
            model.setValue("yem_reporting", selectData.get("yem_reporting"));
            model.setValue("org", selectData.get("org"));

            DynamicObject yemReqbilltype = selectData.getDynamicObject("yem_billtype");
            if (yemReqbilltype != null) {
                model.setValue("yem_reqbilltype", yemReqbilltype.getString("number"));
            }
            model.setValue("yem_advicetime", selectData.get("yem_advicetime"));

            // 获取需求申请单明细分录
            DynamicObjectCollection billentry = selectData.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
            int size = billentry.size();
            // The bill is flagged as a full change only when the number of chosen ids equals the
            // number of source entries.
            if (size == entryIds.size()) {
                model.setValue("yem_isallentrychg", true);
            }

            // The counter starts at the source entry count, so lines added through yem_newentry
            // get purchase codes numbered after the existing ones.
            model.setValue("yem_orgentrynum", size);
            if (YEM.isNotEmpty(entryIds)) {
                // A list holding only a null means every source entry is copied; otherwise only
                // entries whose id is in the list are copied.
                if (entryIds.size() == 1 && entryIds.get(0) == null) {
                    for (DynamicObject object : billentry) {
                        setChangeBillEntrtyData(object, model, taskData);
                    }
                } else {
                    for (DynamicObject object : billentry) {
                        if (entryIds.contains(object.get("id"))) {
                            setChangeBillEntrtyData(object, model, taskData);
                        }
                    }
                }
            }

            // Plan-task mode: every copied line that has tasks is marked processed and then gets a
            // follow-up copy; lines without tasks are left as they are. If the task quantity
            // equals the line quantity, the line is closed with a "D"
            // copy. Otherwise a "C" copy carries the remaining quantity. Example: line quantity 10
            // with tasks totalling 4 gives a change copy of 6.
            if (taskIdQty != null) {
                DynamicObjectCollection entryEntity = model.getEntryEntity(CHANGEBILL_ENTRY);
                for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                    DynamicObject object = entryEntity.get(rowIndex);
                    // Rows are matched through yem_srcbillentryid, which setChangeBillEntrtyData
                    // filled with the source entry id; the extra rowIndex++ keeps each inserted
                    // copy from being examined in turn.
                    String yemSrcbillentryid = object.getString("yem_srcbillentryid");
                    BigDecimal taskQty = taskIdQty.get(yemSrcbillentryid);
                    if (taskQty == null) {
                        continue;
                    }
                    model.setValue("yem_alreadydo", true, rowIndex);
                    BigDecimal yemQty = object.getBigDecimal("yem_qty");
                    // compareTo ignores scale, so a task total of 10 and a quantity of 10.00 count
                    // as equal and produce a close copy.
                    if(taskQty.compareTo(yemQty) == 0){
                        int newRow = model.insertEntryRow(CHANGEBILL_ENTRY, rowIndex + 1);
                        copyEntry(rowIndex, newRow);
                        model.setValue("yem_requiretype", "D", newRow);
                        model.setValue("yem_linestate", "B", newRow);
                        model.setValue("yem_alreadydo", true, newRow);
                        rowIndex++;
                    }else{
                        int newRow = model.insertEntryRow(CHANGEBILL_ENTRY, rowIndex + 1);
                        copyEntry(rowIndex, newRow);
                        model.setValue("yem_requiretype", "C", newRow);
                        model.setValue("yem_changecause","计划退回变更",newRow);
                        model.setValue("yem_alreadydo", true, newRow);
                        model.setValue("yem_qty",yemQty.subtract(taskQty),newRow);
                        rowIndex++;
                    }
                }
            }

        }
    }

    /**
     * Appends one original ("A") row that mirrors a source requirement entry. Plain fields are
     * copied through the model, and attachments are copied as new records. The four person fields
     * come from the pool records with the same purchase code when taskData has any, otherwise from
     * the source entry. yem_srcbillentryid keeps the source entry id for the task-quantity lookup.
     */
    private void setChangeBillEntrtyData(DynamicObject entry, IDataModel model, Map<String, List<DynamicObject>> taskData) {
        int entryRow = model.createNewEntryRow(CHANGEBILL_ENTRY);
        DynamicObjectCollection yemEntryentity = model.getEntryEntity(CHANGEBILL_ENTRY);
        // The row object is needed because its attachment collection is filled directly rather
        // than through setValue.
        DynamicObject entryData = yemEntryentity.get(entryRow);
        model.setValue("yem_requiretype", "A", entryRow);
        String yemPurchasecode = entry.getString("yem_purchasecode");
        model.setValue("yem_purchasecode", yemPurchasecode, entryRow);
        model.setValue("yem_materialmasterid", entry.get("yem_materialmasterid"), entryRow);
        model.setValue("yem_materrname", entry.get("yem_materrname"), entryRow);
        model.setValue("yem_materdesc", entry.get("yem_materialdescribe"), entryRow);
        model.setValue("yem_materialdesc", entry.get("yem_materialdesc"), entryRow);
        model.setValue("yem_materialspeci", entry.get("yem_materialspeci"), entryRow);
        model.setValue("yem_reqdes", entry.get("yem_reqdes"), entryRow);
        model.setValue("yem_qty", entry.get("yem_qty"), entryRow);
        model.setValue("yem_unit", entry.get("yem_unit"), entryRow);
        model.setValue("yem_contractor", entry.get("yem_contractor"), entryRow);
        model.setValue("yem_reqarrivaldate", entry.get("yem_reqarrivaldate"), entryRow);
        model.setValue("yem_entrycomment", entry.get("yem_entrycomment"), entryRow);
        model.setValue("yem_reportuser", entry.get("yem_reportuser"), entryRow);
        model.setValue("yem_purcategory", entry.get("yem_purcategory"), entryRow);
        model.setValue("yem_planareadetails", entry.get("yem_planareadetails"), entryRow);
        model.setValue("yem_linetype", entry.get("yem_linetype"), entryRow);
        //附件
        DynamicObjectCollection attachments = entry.getDynamicObjectCollection("yem_attachment");
        DynamicObjectCollection toAttachments = entryData.getDynamicObjectCollection("yem_attachment");
        uploadAttachmentField(attachments, toAttachments);

        if (taskData != null && YEM.isNotEmpty(taskData.get(yemPurchasecode))) {
            List<DynamicObject> dynamicObjects = taskData.get(yemPurchasecode);
            /**
             * 有子计划，需要对里面的数据进行整合值后，去重后填入分录
             */
            setMulityData(model, dynamicObjects, entryRow, "yem_overallcontroln");
            setMulityData(model, dynamicObjects, entryRow, "yem_planusern");
            setMulityData(model, dynamicObjects, entryRow, "yem_purteamleadern");
            setMulityData(model, dynamicObjects, entryRow, "yem_entryoperatorn");
        } else {
            // 无数据 则以需求表分录中获取
            PcRequestTaskUtil.selectDataToForm(entry, "yem_overallcontroln", entryRow, model);
            PcRequestTaskUtil.selectDataToForm(entry, "yem_planusern", entryRow, model);
            PcRequestTaskUtil.selectDataToForm(entry, "yem_purteamleadern", entryRow, model);
            PcRequestTaskUtil.selectDataToForm(entry, "yem_entryoperatorn", entryRow, model);
        }

        model.setValue("yem_attachname", entry.get("yem_attachname"), entryRow);
        model.setValue("yem_linestate", entry.get("yem_linestate"), entryRow);
        model.setValue("yem_srcbillentryid", entry.get("id"), entryRow);
        model.setValue("yem_reportingdetails",entry.get("yem_reportingdetails"),entryRow);
    }

    /**
     * Gathers the values of the multi-value field whose key is passed in from every pool record,
     * removes duplicates using equals(), and writes their ids to the row. Example: records holding
     * {u1,u2} and {u2,u3} give u1,u2,u3. If no record has a value, the row's field is left as it
     * was.
     */
    private void setMulityData(IDataModel model, List<DynamicObject> dynamicObjects, int entryRow, String yemOverallcontroln) {
        List<DynamicObject> distinctStrings = dynamicObjects.stream().flatMap(v ->
                v.getDynamicObjectCollection(yemOverallcontroln).stream()).distinct().collect(Collectors.toList());
        if (YEM.isNotEmpty(distinctStrings)) {
            model.setValue(yemOverallcontroln, Objects.requireNonNull(PcRequestTaskUtil.getObjectCollectionIds(distinctStrings)).toArray(), entryRow);
        }
    }

    /**
     * Replaces the target attachment collection with copies of the source. Each attachment's
     * base-data record is duplicated and saved, then a new row referencing the copy is added, so
     * the two lines do not share attachment records. A null target leaves everything unchanged.
     */
    private void uploadAttachmentField(DynamicObjectCollection attachments, DynamicObjectCollection toAttachments) {
        if (toAttachments != null) {
            //清空所有存在的附件
            toAttachments.clear();
            for (DynamicObject upfile : attachments) {
                DynamicObject bd = copyAttachBd(upfile.getDynamicObject("fbasedataid"));
                SaveServiceHelper.save(new DynamicObject[]{bd});
                DynamicObject attField = new DynamicObject(toAttachments.getDynamicObjectType());
                attField.set("fbasedataid", bd);
                attField.set("fbasedataid_id", bd.getPkValue());
                toAttachments.add(attField);
            }
        }
    }

    /**
     * Builds an unsaved copy of an attachment base-data record of the same entity type from every
     * property except id and multilanguagetext. The id is not copied, so the copy does not carry
     * the source's key, and uid gets a newly generated long id.
     */
    private DynamicObject copyAttachBd(DynamicObject att_bd) {
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(att_bd.getDataEntityType().getName());
        DataEntityPropertyCollection properties = att_bd.getDataEntityType().getProperties();
        for (IDataEntityProperty p1 : properties) {
            if (p1.getName().equals("id") || p1.getName().equals("multilanguagetext")) {
                continue;
            }
            if (p1.getName().equals("uid")) {
                newObj.set("uid", DB.genLongId(""));
                continue;
            }
            Object value = att_bd.get(p1);
            newObj.set(p1, value);
        }
        return newObj;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
    }

    /**
     * Copies a row by walking the fields shown in the entry grid. Each value is set on newRow
     * through the model, except the attachment field, which gets duplicated records through
     * uploadAttachmentField. Fields missing from the grid's field edits are not copied.
     */
    private void copyEntry(int copyRow, int newRow) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = view.getControl(CHANGEBILL_ENTRY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();

        DynamicObject copyEntry = (DynamicObject) this.getModel().getEntryEntity(CHANGEBILL_ENTRY).get(copyRow);
        DynamicObject newEntry = (DynamicObject) this.getModel().getEntryEntity(CHANGEBILL_ENTRY).get(newRow);
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if ("yem_attachment".equals(fieldKey)) {
                DynamicObjectCollection toAtt = newEntry.getDynamicObjectCollection("yem_attachment");
                DynamicObjectCollection attachment = copyEntry.getDynamicObjectCollection("yem_attachment");
                uploadAttachmentField(attachment, toAtt);
            } else {
                model.setValue(fieldKey, copyEntry.get(fieldKey), newRow);
            }
        }
    }

    /**
     * Disables every grid field on row i. This is view state only, which is why afterBindData and
     * the save/submit block lock the rows again.
     */
    private void lockEntryRow(int i) {
        IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl(CHANGEBILL_ENTRY);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            view.setEnable(false, i, fieldKey);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Control keys are lower-cased before matching, so the cases must use lower-case keys.
        String name = c.getKey().toLowerCase();
        switch (name) {
            case "yem_supplier":
                openSupplier();
                break;
        }
    }

    /**
     * 选择供应商
     */
    private void openSupplier() {
        // Opens the supplier list as a modal 1000 by 600 lookup in the base-data tree list form;
        // the result comes back to closedCallBack under action id "bdsupplier".
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("bd_supplier");
        listShowParameter.setLookUp(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bdsupplier"));
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);//适用于非模态下的页面样式
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_basedatatreelistf7");// 打开树形列表--用于基础资料
        this.getView().showForm(listShowParameter);
    }

    /**
     * Handles the supplier picker, which writes supplier names, and the batch dialog, which writes
     * a new arrival date or reporter onto change copies; the grid selection is read first for
     * both.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl(CHANGEBILL_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        if (actionId.equals("bdsupplier")) {
            // A null result means the picker was closed without a choice.
            if (returnData != null) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                StrBuilder name = new StrBuilder();
                // Each chosen supplier is loaded for its name and the names are joined with
                // commas, e.g. X and Y give "X,Y". The text goes on the first selected row, so a
                // row must be selected.
                for (int i = 0; i < primaryKeyValues.length; i++) {
                    Object primaryKeyValue = primaryKeyValues[i];
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bd_supplier");
                    String value = dynamicObject.getString("name");
                    name.append(value).append(",");
                }
                this.getModel().setValue("yem_supplier", name.deleteCharAt(name.length() - 1), selectRows[0]);
            }
        }

        if (
                "yem_allentrydate".equals(actionId)
                        || "yem_allchgreports".equals(actionId)
        ) {
            IFormView view = this.getView();
            Map<String, Object> reData = (Map<String, Object>) e.getReturnData();
            if (reData != null) {
                Object yemReqarrivaldate = reData.get("yem_reqarrivaldate");
                Object reportuser = reData.get("yem_reportuser");
                Object yemChgCause = reData.get("yem_changecause");
                // The copies are made only when the dialog returned a date or a reporter object;
                // the change cause is written whatever it holds.
                if (yemReqarrivaldate instanceof Date || reportuser instanceof DynamicObject) {

                    DynamicObjectCollection billentry = model.getEntryEntity(CHANGEBILL_ENTRY);
                    EntryGrid control = this.getView().getControl(CHANGEBILL_ENTRY);
                    int[] entrySelectRows = control.getSelectRows();
                    if (entrySelectRows != null && entrySelectRows.length > 0) {
                        // Same filter-then-walk as batch close, but checked as a change, so the
                        // pool quantity check does not apply. Copies are typed "C", receive the
                        // new value and cause, and are locked at once.
                        List<Integer> collect = Arrays.stream(entrySelectRows).boxed().collect(Collectors.toList());
                        Map<String, String> failMsg = new HashMap<>();
                        for (int i = 0; i < collect.size(); i++) {
                            Integer rowIndex = collect.get(i);
                            DynamicObject object = billentry.get(rowIndex);
                            if (canBeOperated(object, view, "yem_change", false, failMsg, rowIndex)) {
                                collect.remove(rowIndex);
                                i--;
                            }
                        }
                        int rowSeq = 0;
                        for (int rowIndex = 0; rowIndex < billentry.size(); rowIndex++) {
                            if (collect.contains(rowSeq++)) {
                                model.setValue("yem_alreadydo", true, rowIndex);
                                int newRow = model.insertEntryRow(CHANGEBILL_ENTRY, rowIndex + 1);
                                copyEntry(rowIndex, newRow);
                                model.setValue("yem_requiretype", "C", newRow);
                                model.setValue("yem_alreadydo", true, newRow);
                                // Only the field matching the action is overwritten; the other
                                // keeps the value copied from the source row.
                                if ("yem_allentrydate".equals(actionId))
                                    model.setValue("yem_reqarrivaldate", yemReqarrivaldate, newRow);
                                else
                                    model.setValue("yem_reportuser", reportuser, newRow);
                                model.setValue("yem_changecause", yemChgCause, newRow);
                                lockEntryRow(newRow);
                                rowIndex++;
                            }
                        }
                        if (!failMsg.isEmpty()) {
                            showErrorMsg(failMsg, "新增需求无法进行修改操作", view);
                        } else {
                            view.showSuccessNotification(String.format("批量变更%s成功！",
                                    "yem_allentrydate".equals(actionId) ? "到货时间" : "请购人"));
                        }


                    }
                }
            }
        }
    }

    /**
     * Groups failed rows by reason code and writes one line per code. For example, rows 2 and 5
     * with code "1" share one line with both numbers joined by 、. Code "3" appends the caller's
     * msg because the rejected action differs by caller. Lines and row numbers follow HashMap
     * iteration, so their order is not fixed.
     */
    private void showErrorMsg(Map<String, String> failMsg, String msg, IFormView view) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> summaryMap = new HashMap<>();

        for (Map.Entry<String, String> entry : failMsg.entrySet()) {
            String lineNumber = entry.getKey();
            String errorType = entry.getValue();

            if (summaryMap.containsKey(errorType)) {
                // 如果已经存在相同的错误类型，则将行号拼接到前一个行号后面
                String existingLineNumbers = summaryMap.get(errorType);
                summaryMap.put(errorType, existingLineNumbers + "、" + lineNumber);
            } else {
                // 否则将错误类型和行号添加到summaryMap中
                summaryMap.put(errorType, lineNumber);
            }
        }
        for (Map.Entry<String, String> entry : summaryMap.entrySet()) {
            sb.append("第").append(entry.getValue()).append("行操作失败，");
            switch (entry.getKey()) {
                case "1":
                    sb.append("已操作过该列，无法继续操作");
                    break;
                case "2":
                    sb.append("无法操作已关闭数据！");
                    break;
                case "3":
                    sb.append(msg);
                    break;
                case "4":
                    sb.append("已生成寻源流程，不允许关闭，如需关闭，请联系采购员关闭寻源后操作！");
            }
            sb.append("\n");
        }
        // Removes the final newline; callers call this only when failMsg is non-empty, so the
        // buffer is never empty here.
        sb.deleteCharAt(sb.length() - 1);
        view.showTipNotification(sb.toString());
    }
}
