/*
 * Turns uploaded attachments into OCR jobs and tracks their progress. A pdfsplitpic operation
 * rebuilds the entry grid from the source attachment panel: each PDF is split into images, other
 * files are copied into the picture panel, and each resulting file gets a grid row. A submitocr
 * operation sends the selected rows to OCR data bills and marks them and the bill as in
 * recognition (B). It also starts a progress bar, which initProgress, run on every data load,
 * stops once rows finish or the time limit passes. Row statuses here are A converted, Z conversion
 * failed, B in recognition, C done and E recognition error.
 */
package yem.wm.ocr.intel.voicedata.bill;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.ocr.common.VoiceOcrUtil;

public class FileUploadBillPlugin extends AbstractBillPlugIn implements ProgresssListener, HyperLinkClickListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening to the progress bar makes onProgress run on each tick, and grid hyperlinks are
        // routed to hyperLinkClick.
        ProgressBar progressBar = getControl("yem_progressbarap");
        progressBar.addProgressListener(this);

        EntryGrid grid = getControl("yem_entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Each data load re-evaluates the recognition state, so a bill reopened while in status B
        // resumes or finishes its progress.
        initProgress();
    }

    @Override
    public void onProgress(ProgressEvent evt) {

        IFormView view = getView();
        IDataModel model = this.getModel();
        // While the bill is in recognition, the bar shows elapsed time against the submit date as
        // computed by VoiceOcrUtil; any other status stops the bar.
        String status = (String) model.getValue("yem_billstatus");
        if ("B".equals(status)) {
            Date submitdate = (Date) model.getValue("yem_submitdate");
            int percentInt = VoiceOcrUtil.getPercentInt(new Date(), submitdate);

            evt.setProgress(percentInt);
        } else {
            ProgressBar progressBar = view.getControl("yem_progressbarap");
            progressBar.stop();
        }
        // The tick always ends with a refresh so the form shows the bill's current state.
        view.invokeOperation("refresh");
    }

    /**
     * 单据状态为识别中，初始化后的处理
     */
    private void initProgress() {
        IDataModel model = this.getModel();
        String status = (String) model.getValue("yem_billstatus");
        ProgressBar progressBar = getControl("yem_progressbarap");
        if ("B".equals(status)) {
            Date submitdate = (Date) model.getValue("yem_submitdate");
            Date now = new Date();

            BigDecimal passSeconds = VoiceOcrUtil.getPassSeconds(now, submitdate);
            // The time limit is exceeded only when elapsed seconds since submit are greater than
            // VoiceOcrUtil.overSeconds; an equal value still counts as within time.
            boolean overTime = passSeconds.compareTo(VoiceOcrUtil.overSeconds) > 0;
            // finish stays true unless some row is still B while time remains; rows past the limit
            // are marked E instead of blocking completion.
            boolean finish = true;
            DynamicObjectCollection entry = model.getEntryEntity("yem_entryentity");
            for (DynamicObject row : entry) {
                String rowStatus = row.getString("yem_status");
                if ("B".equals(rowStatus)) {

                    if (overTime) {
                        //超过时间
                        row.set("yem_status", "E");//设置为识别异常
                    } else
                        finish = false;
                }
            }

            // Example with one row in B: past the limit the row becomes E, finish stays true and
            // the bill becomes E. Within the limit finish is false and the bar resumes at the
            // elapsed percentage. With no B rows the bill becomes C.
            if (finish) {
                //停止进度
                progressBar.stop();
                model.setValue("yem_billstatus", overTime ? "E" : "C");
                //保存数据
                getView().invokeOperation("save", YEM.getOptionNoMsg());
            } else {
                int percentInt = VoiceOcrUtil.getPercentInt(now, submitdate);
                //重新开始进度运行
                progressBar.setPercent(percentInt);
                progressBar.start();

            }

        } else {
            progressBar.stop();
        }


    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyclick) {

        String name = hyclick.getFieldName();
        int rowindex = hyclick.getRowIndex();
        // Only the status cell opens anything: it shows the row's linked OCR data bill in a new
        // main tab, and only when the row has one (id above zero).
        switch (name) {
            case "yem_status":
                IDataModel model = this.getModel();
                long pkId = (Long) model.getValue("yem_ocrdataid", rowindex);

                if (pkId > 0) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("yem_ocr_voicedata");
                    showParameter.setPkId(pkId);
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                    this.getView().showForm(showParameter);

                }

                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Follow-up work runs only after the operation itself succeeded.
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case "pdfsplitpic":
                    pdfSplit2Pic();
                    break;
                case "submitocr":
                    submitOcr();
                    // When submitOcr moved the bill to B with a fresh submit date, initProgress
                    // then starts the bar; otherwise it acts on the existing status.
                    initProgress();
                    break;

            }
        }
    }

    /**
     * Submits each selected grid row as an OCR data bill and collects the per-row problems into
     * one tip message.
     */
    private void submitOcr() {

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        EntryGrid entryGrid = this.getView().getControl("yem_entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            DynamicObject dataEntity = model.getDataEntity(true);


            List<String> msg = new ArrayList<>();
            boolean submit = false;
            for (int selectRow : selectRows) {
                DynamicObject row = model.getEntryRowEntity("yem_entryentity", selectRow);
                String status = row.getString("yem_status");
                // Rows already in recognition (B) or done (C) are skipped with a message; all
                // other rows, including failed ones, may be submitted again.
                if (!"B".equals(status) && !"C".equals(status)) {

                    DynamicObject bill = null;
                    long ocrDataId = row.getLong("yem_ocrdataid");
                    // A row that already has an OCR data bill reuses it, so resubmitting updates
                    // that bill rather than creating another; a new bill records the current user,
                    // source B and this bill's id.
                    if (ocrDataId > 0) {
                        bill = BusinessDataServiceHelper.loadSingle(ocrDataId, "yem_ocr_voicedata");
                    } else {


                        bill = BusinessDataServiceHelper.newDynamicObject("yem_ocr_voicedata");

                        bill.set("yem_creater", UserServiceHelper.getCurrentUser("name"));
                        bill.set("yem_src", "B");//附件上传
                        bill.set("yem_srcid", dataEntity.getPkValue());
                    }

                    bill.set("yem_picturefield", row.get("yem_picturefield"));


                    // Each bill is submitted on its own, so a failure affects only its own row.
                    OperationResult result = OperationServiceHelper.executeOperate("submit", "yem_ocr_voicedata", new DynamicObject[]{bill}, YEM.getOption());
                    if (result.isSuccess()) {
                        List<Object> successPkIds = result.getSuccessPkIds();
                        if (!successPkIds.isEmpty()) {
                            //回写到更新
                            model.setValue("yem_ocrdataid", successPkIds.get(0), selectRow);

                            //处理进度状态
                            model.setValue("yem_status", "B", selectRow);
                            submit = true;
                        }
                    } else {
                        // Row numbers are shown one-based: the first grid row (index 0) is
                        // reported as row 1.
                        msg.add(String.format("第%s行附件提交识别失败，原因：%s", selectRow + 1, YEM.getOpMsg(result)));
                    }

                } else {
                    msg.add(String.format("第%s行附件状态为识别中或识别完成，无法再次提交识别。", selectRow + 1));
                }
            }

            if (!msg.isEmpty()) {
                view.showTipNotification(String.join("\r\n", msg));
            }

            // The bill enters B with a new submit date only if at least one row was submitted;
            // that date is the start time for the progress bar and the time limit.
            if (submit) {
                model.setValue("yem_billstatus", "B");
                model.setValue("yem_submitdate", new Date());
            }

            // The bill is saved and refreshed even when nothing was submitted, so the row ids and
            // statuses written above are kept.
            view.invokeOperation("save", YEM.getOptionNoMsg());

            view.invokeOperation("refresh");


        } else {
            view.showTipNotification("请先选择数据。");
        }
    }


    /**
     * 将pdf拆分成图片
     */
    private void pdfSplit2Pic() {

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Saves first so the bill has a primary key, since attachments are linked to the bill
        // through FInterID.
        OperationResult result = view.invokeOperation("save", YEM.getOptionNoMsg());
        if (result.isSuccess()) {

            DynamicObject dataEntity = model.getDataEntity(true);
            Object pkValue = dataEntity.getPkValue();
            String selectFields = DynamicObjectUtil.getSelectfieldsFast("bos_attachment", new String[0]);
            String billKey = "yem_ocr_fileupload";
            QFilter qFilterID = new QFilter("FInterID", "=", String.valueOf(pkValue));
            QFilter qFilterBillKey = new QFilter("fbilltype", "=", billKey);
            QFilter qFilterSrcPanel = new QFilter("fattachmentpanel", "=", "yem_srcattachmentpanel");
            QFilter qFilterPicPanel = new QFilter("fattachmentpanel", "=", "yem_picattachmentpanel");

            // Source files are the attachments on this bill's yem_srcattachmentpanel. Everything
            // on the picture panel is then deleted and the grid cleared, so each run rebuilds the
            // rows from scratch.
            DynamicObject[] atts = BusinessDataServiceHelper.load("bos_attachment", selectFields, new QFilter[]{qFilterID, qFilterBillKey, qFilterSrcPanel});
            //删除面板中已有数据
            DeleteServiceHelper.delete("bos_attachment", new QFilter[]{qFilterID, qFilterBillKey, qFilterPicPanel});
            //清空分录并重新拆解
            model.deleteEntryData("yem_entryentity");
            // With no source attachments only a message is shown, and the later save and refresh
            // are not run.
            if (atts.length == 0) {
                view.showMessage("未查询到附件。");
            } else {
                for (DynamicObject att : atts) {
                    String fileName = att.getString("FAttachmentName");
                    String extName = att.getString("FExtName");
                    String fileId = att.getString("ffileid");
                    switch (extName) {

                        // The extension is matched with or without a leading dot and is
                        // case-sensitive; any other value goes to the default branch and the file
                        // is copied to the picture panel unchanged.
                        case "pdf":
                        case ".pdf":
                            try {
                                FileService service = FileServiceFactory.getAttachmentFileService();
                                InputStream inputStream = service.getInputStream(fileId);
                                // pdf2Image returns new attachment records for the picture panel;
                                // they are saved, and then each gets its own grid row marked A.
                                List<DynamicObject> newAtts = VoiceOcrUtil.pdf2Image(att, billKey, pkValue, "yem_picattachmentpanel", inputStream);


                                SaveServiceHelper.save(newAtts.toArray(new DynamicObject[0]));

                                for (DynamicObject newAtt : newAtts) {
                                    addEntryOcrData(newAtt, true, "");
                                }

                            } catch (IOException ex) {
                                // A conversion failure adds one row marked Z for the source file,
                                // carrying the error text, and the loop continues with the next
                                // attachment.
                                String msg = String.format("附件【%s】转换失败，原因：%s", fileName, YEM.exceptionToStr(ex));

                                addEntryOcrData(att, false, msg);
                            }
                            break;
                        default:
                            copy2AttPanel(att, billKey, pkValue, "yem_picattachmentpanel");

                            addEntryOcrData(att, true, "");

                            //复制到附件面板中
                            break;
                    }
                }

                // One final save stores the rebuilt grid.
                view.invokeOperation("save", YEM.getOptionNoMsg());
                view.invokeOperation("refresh");
            }

        } else {
            view.showMessage("自动保存失败，原因：" + YEM.getOpMsg(result));
        }
    }

    /**
     * Appends one grid row for an attachment; its file id fills both the picture field, which
     * submitOcr later copies into the OCR bill, and yem_fileid.
     */
    private void addEntryOcrData(DynamicObject newAtt, boolean success, String msg) {
        //插入数据
        IDataModel model = this.getModel();

        int index = model.createNewEntryRow("yem_entryentity");
        model.setValue("yem_status", success ? "A" : "Z", index);
        model.setValue("yem_convertresult", success ? "转换成功" : "转换失败", index);
        model.setValue("yem_convertresult_tag", msg, index);
        model.setValue("yem_filename", newAtt.get("FAttachmentName"), index);
        model.setValue("yem_picturefield", newAtt.get("ffileid"), index);
        model.setValue("yem_fileid", newAtt.get("ffileid"), index);
    }


    /**
     * 复制到附件面板中
     */
    private void copy2AttPanel(DynamicObject att, String billKey, Object billId, String attachmentKey) {
        // Clones an attachment record onto another bill and panel: all fields are copied, then the
        // id, number, owner, panel and timestamps are replaced so the copy is a separate record.
        DynamicObject bos_attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        DynamicObjectUtil.copyDynamicObject(att, bos_attachment);

        Date today = new Date();
        long attId = ORM.create().genLongId("bos_attachment");


        bos_attachment.set("id", attId);
        // The number is derived from the new id; for example, id 123 gives rc-upload-123.
        bos_attachment.set("FNUMBER", "rc-upload-" + attId);
        bos_attachment.set("FBillType", billKey);
        bos_attachment.set("FInterID", billId);
        bos_attachment.set("FModifyTime", today);
        bos_attachment.set("fcreatetime", today);
        bos_attachment.set("fattachmentpanel", attachmentKey);

        SaveServiceHelper.save(new DynamicObject[]{bos_attachment});
    }


}
