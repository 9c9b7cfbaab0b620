/*
 * Adds an in-place PDF print preview to a bill form. Clicking the yem_printpreview toolbar item
 * first saves a bill in status A. It then reads the current user's saved print template and
 * language, renders the bill to PDF through the platform print service, and opens bos_printpreview
 * inside the yem_splitpanelap1 panel with the file's preview URL. The right split panel starts
 * hidden on new, loaded and copied data and is shown only after a preview. The button is visible
 * only when the yem_printview application parameter is on.
 */
package yem.wm.wmtpl.billtpl.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;

import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;

public class PrintPreviewFormPlugIn extends AbstractBillPlugIn {

    /**
     * Only toolbar tbmain is listened to, so itemClick receives only its items.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("yem_printpreview".equals(itemKey)) {
            clickPrintPreview();
        }
    }

    /**
     * Returns true when the caller should stop. Only a bill in status A is saved, and only a
     * failed save shows a tip with the operation message and returns true. Bills in any other
     * status return false without being saved.
     */
    public Boolean issave(IFormView view, IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        String billstatus = dataEntity.getString("billstatus");
        boolean isreturn = false;
        if ("A".equals(billstatus)) {
            OperationResult opResult = view.invokeOperation("save", YEM.getOptionNoMsg());
            if (!opResult.isSuccess()) {
                view.showTipNotification("保存失败。" + YEM.getOpMsg(opResult));
                isreturn = true;
            }
        }
        return isreturn;
    }

    public void clickPrintPreview() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Boolean issave = issave(view, model);
        if (issave) return;

        String entityId = view.getEntityId();
        Object pkValue = model.getDataEntity().getPkValue();
        //获取当前用户的打印设置
        String tplId = "";
        String printLang = "";
        // Print settings are stored per user as JSON under the entity id plus _printsetting.
        // templateid and printlang are read from them, and both stay empty when no setting exists.
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), (entityId + "_printsetting"));
        if (setting != null) {
            JSONObject fromJsonString = SerializationUtils.fromJsonString(setting, JSONObject.class);
            if (fromJsonString != null) {
                tplId = fromJsonString.getString("templateid");
                printLang = fromJsonString.getString("printlang");
            }
        }
        // Without a template nothing is printed, and the user is told to set one in the print
        // settings.
        if (YEM.isEmpty(tplId)) {
            view.showTipNotification("没有设置打印模板，请在“打印”->“设置”中进行设置。");
        } else {
            // Builds a single print task covering only this bill's primary key, of type billForm,
            // with the chosen template.
            ArrayList<Object> pkIds = new ArrayList<>();
            pkIds.add(pkValue);
            ArrayList<PrintTask> taskList = new ArrayList<>();
            PrintTask printTask = new PrintTask();
            printTask.setTplId(tplId);
            printTask.setPkIds(pkIds);
            printTask.setPrintType("billForm");//billForm
            printTask.setFormId(entityId);
            taskList.add(printTask);
            PrintWork printWork = new PrintWork();
            // The language falls back to zh_CN when the setting has none; the output is exported
            // as PDF.
            printWork.setPrintLang(YEM.isEmpty(printLang) ? "zh_CN" : printLang);
            printWork.setExpType("pdf");
            printWork.setTaskList(taskList);
            PrtAttach doPrint = BosPrintServiceHelper.doPrint(printWork);
            List<PrtAttach.AttachDetail> attachDetails = doPrint.getAttachDetail();
            Iterator iterator = attachDetails.iterator();
            // Only the first attachment is previewed. With no attachments no form is opened,
            // though the panel is still expanded below.
            if (iterator.hasNext()) {
                PrtAttach.AttachDetail attachDetail = (PrtAttach.AttachDetail) iterator.next();
                String filePath = attachDetail.getFilePath();

                String previewUrl = UrlService.getAttachmentPreviewUrl(filePath);
                showForm(view, previewUrl);
            }
            splitSet(false);
        }
    }

    /**
     * Opens the preview form embedded in the yem_splitpanelap1 container, passing the attachment
     * URL as the custom parameter src.
     */
    public void showForm(IFormView view, String previewUrl) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("yem_splitpanelap1");
        showParameter.setSendToClient(true);
        showParameter.setFormId("bos_printpreview");
        showParameter.setCustomParam("src", previewUrl);
        view.showForm(showParameter);
    }

    /**
     * With hide true, hides the right panel of yem_splitcontainerap; with hide false, shows it and
     * also expands yem_splitpanelap1. Does nothing if the form has no such container.
     */
    private void splitSet(boolean hide) {
        SplitContainer splitc = this.getControl("yem_splitcontainerap");
        if (splitc != null) {
            splitc.hidePanel(SplitDirection.right, hide);
            if (!hide) {
                splitc.setCollapse("yem_splitpanelap1", false);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        splitSet(true);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        splitSet(true);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        splitSet(true);
    }

    /**
     * A missing parameter counts as false, so the preview button is hidden unless yem_printview in
     * the yem_com app is true.
     */
    public void afterBindData(EventObject e) {
        Boolean appParam = (Boolean) SystemParamUtil.getAppParam("yem_com", "yem_printview");
        appParam = appParam != null && appParam;
        this.getView().setVisible(appParam, "yem_printpreview");

    }
}
