/*
 * Lets the user pick field columns from two chosen bills and writes the picks into rows of the
 * yem_colsmap entry. A click on yem_billcol or yem_targebillcol reads the matching bill field
 * (yem_requirebill or yem_targetbill). The bill's number is used as the form key for the
 * MetaPropertyHelper field-select dialog, and the clicked control's key is passed along with it.
 * When the dialog closes, closedCallBack switches on that same key to choose which entry columns
 * receive the picks. So the key strings in the registration, click and callback must stay
 * identical.
 */
package yem.wm.gs.trsnport.bill.dataregister.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.de.meta.utils.MetaPropertyHelper;

/**
 * 数据登记单
 */
public class DataRegisterFormPlugin extends AbstractFormPlugin implements ItemClickListener,ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only these two controls get click events, so a new column button must be added here and
        // to both switch statements.
        this.addClickListeners("yem_billcol",
                "yem_targebillcol");
    }



    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "yem_billcol":
                // Both buttons pass true for multi-select and add-row, so the dialog allows
                // several fields and its entity list starts with the selected entry.
                this.clickBillCol(evt, key, "yem_requirebill", true,true);
                break;
            case "yem_targebillcol":
                this.clickBillCol(evt, key, "yem_targetbill", true,true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 字段选择按钮点击事件
     *
     * @param evt
     * @param key
     * @param baseCol      基础
     * @param isMuliSelect 是否支持多选
     * @param isAddEntry   是否新增一行
     */
    private void clickBillCol(EventObject evt, String key, String baseCol, boolean isMuliSelect,boolean isAddEntry) {
        // A null result stops the method before any dialog opens, so an empty bill field gives no
        // selection and no callback.
        DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);
        if (requireBill == null) {
            return;
        }
        // The chosen bill's number is both the form key of the dialog and the last entity in the
        // list of sources for fields.
        String formKey = requireBill.getString("number");
        String yem_selectentity = (String)this.getModel().getValue("yem_selectentity");

        List<String> entityKeys = new ArrayList<>();
        if(isAddEntry){
            //新增行的情况，先加入所选分录
            entityKeys.add(yem_selectentity);
        }
        // Order matters: with add-row on, the list is the yem_selectentity value first, then the
        // form key.
        entityKeys.add(formKey);
        MetaPropertyHelper.showPropertySelect(this, key, formKey, isMuliSelect, entityKeys);

    }

    /**
     * callBack 的 actionId 为对应按钮的key
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        IDataModel model = this.getModel();
        switch (key) {
            case "yem_billcol":
                // Both cases fill rows of yem_colsmap and differ only in the number and name
                // columns they write: yem_billcolno/yem_billcol here,
                // yem_targebillcolno/yem_targebillcol below.
                MetaPropertyHelper.callBackEntryData(model, e, "yem_colsmap", "yem_billcolno", "yem_billcol",false);
                break;
            case "yem_targebillcol":
                MetaPropertyHelper.callBackEntryData(model, e, "yem_colsmap", "yem_targebillcolno", "yem_targebillcol",false);
                break;
            default:
                break;
        }
    }
}
