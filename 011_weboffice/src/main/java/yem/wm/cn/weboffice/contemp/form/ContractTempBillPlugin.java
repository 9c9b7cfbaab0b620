/*
 * Drives the contract text template form, and only while the yem_template application parameter of
 * yem_cn is true. Choosing a template loads the clause mapping records for the current entity,
 * then rebuilds the dynamic field entry and pulls in clause text through ContractTemplateUtil.
 * Field edits keep the edited text and its large-text twin equal and update colours and locks.
 * Buttons open picker forms, and closedCallBack writes their results into the focused dynamic
 * field row.
 */
package yem.wm.cn.weboffice.contemp.form;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.SystemParamUtil;
import yem.wm.cn.weboffice.contemp.utils.ContractTemplateUtil;

/**
 * 合同文本模板表单插件
 */
public class ContractTempBillPlugin extends AbstractBillPlugIn {
    /**
     * 是否启用商务-合同文本模版
     */
    private final Boolean appParam = (Boolean) SystemParamUtil.getAppParam("yem_cn", "yem_template");

    /**
     * After each data binding, reapplies the lock state on every dynamic field row and the change
     * colouring on every terms row.
     */
    @Override
    public void afterBindData(EventObject e) {
        //是否启用商务-合同文本模版
        if (appParam != null && appParam) {
            //锁定字段
            DynamicObjectCollection cn_dynacfieldentry = getModel().getEntryEntity("yem_cn_dynacfieldentry");
            for (int rowIndex = 0; rowIndex < cn_dynacfieldentry.size(); rowIndex++) {
                ContractTemplateUtil.setLockContent(rowIndex, getView());
            }
            //变更设置
            DynamicObjectCollection cn_termsentry = getModel().getEntryEntity("yem_cn_termsentry");
            for (int rowIndex = 0; rowIndex < cn_termsentry.size(); rowIndex++) {
                ContractTemplateUtil.changeColourSetting(rowIndex, getView());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //是否启用商务-合同文本模版
        if (appParam != null && appParam) {
            String name = e.getProperty().getName();
            // Takes the row of the first changed item only, and every entry-field case below uses
            // that same index.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            switch (name) {
                //选择模板
                case "yem_template":
                    //更换模板时将页面颜色改为白色
                    ContractTemplateUtil.updateTemplateColor("#FFFFFF", getView(), getModel());
                    //查询当前单据的条款对照设置
                    DynamicObject[] cn_clausecontrast = BusinessDataServiceHelper.load("yem_cn_clausecontrast",
                            "id,yem_billkey,yem_fieldkey,yem_clausekey,yem_fieldtype,yem_format",
                            new QFilter[]{new QFilter("yem_billkey.number", "=", getView().getEntityId())});
                    // Keys the mapping records by clause key; Collectors.toMap throws
                    // IllegalStateException when two records share a clause key.
                    Map<String, DynamicObject> map = Stream.of(cn_clausecontrast).collect(Collectors.toMap(x -> x.getString("yem_clausekey"), y -> y));
                    //动态生成合同文本相关的字段
                    ContractTemplateUtil.buildDynamicEntry(map, getView(), getView());
                    //获取合同条款带出的字段信息
                    ContractTemplateUtil.bringOutContractTerm(getModel(), getView(), getView());
                    //更换模板完成后再将页面颜色改为高亮
                    ContractTemplateUtil.updateTemplateColor("#e5e5e5", getView(), getModel());
                    // The page colour is set to white before the rebuild and to #e5e5e5 only after
                    // it finishes, so the highlight marks a completed template switch.
                    break;
                case "yem_updateafter":
                    //标记为已调整
                    ContractTemplateUtil.changAdjustTrue(rowIndex, getModel());
                    //同步到大文本字段
                    String updateafter = (String) getModel().getValue("yem_updateafter", rowIndex);
                    // Keeps the large-text twin equal to the edited text; the yem_updateafter_tag
                    // case below copies in the opposite direction.
                    getModel().setValue("yem_updateafter_tag", updateafter, rowIndex);
                    ContractTemplateUtil.updateBeforeValue(rowIndex, updateafter, getView(), getView());
                    break;
                case "yem_updateafter_tag":
                    String updateafter_tag = (String) getModel().getValue("yem_updateafter_tag", rowIndex);
                    getModel().setValue("yem_updateafter", updateafter_tag, rowIndex);
                    break;
                //修改【是否变更】字段的值
                case "yem_change":
                    // Toggling the change flag recolours only the affected terms row.
                    ContractTemplateUtil.changeColourSetting(rowIndex, getView());
                    break;
                case "yem_contentvalue":
                    ContractTemplateUtil.updateAfterValue(rowIndex, getView(), getView());
                    break;
                //修改字段类型
                case "yem_fieldtypef7":
                    // Changing a row's field type reapplies the lock state for that row only.
                    ContractTemplateUtil.setLockContent(rowIndex, getView());
                    break;
            }
            //判断是否需要同步带出字段的值
            DynamicObjectCollection entryRows = getView().getModel().getEntryEntity("yem_cn_outfiledentry");
            for (DynamicObject entity : entryRows) {
                String yem_bill = entity.getString("yem_bill");
                if (yem_bill.equals(name)) {
                    ContractTemplateUtil.getFieldValue2UpdateAfter(getView(), getView());
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        //内容按钮
        TextEdit yem_contentButton = this.getControl("yem_contentbutton");
        // Button clicks on the content field reach click below.
        yem_contentButton.addButtonClickListener(this);
        //查看对比按钮
        this.addItemClickListeners("yem_advcontoolbarap5");
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        if ("yem_contentbutton".equals(key)) {
            // Opens the content form for the current row through the utility, which receives the
            // whole plugin.
            ContractTemplateUtil.skipControlForm(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the yem_contrast toolbar item opens the comparison form.
        if ("yem_contrast".equals(itemKey)) {
            ContractTemplateUtil.showForm(itemKey, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        //弹窗回调标识
        String key = e.getActionId();
        //弹窗回调数据
        Object returnData = e.getReturnData();
        //当前动态字段分录行
        int index = getModel().getEntryCurrentRowIndex("yem_cn_dynacfieldentry");
        // The action id tells which picker closed. Each result goes into the currently focused
        // dynamic field row, so that row must still be focused when the picker returns. Unknown
        // ids are ignored.
        switch (key) {
            case "yem_cn_basedata":
                ContractTemplateUtil.backBasedValue(returnData, index, getView(), getView());
                break;
            case "md_forexquote_date":
                ContractTemplateUtil.backDateValue(returnData, index, getView(), getView());
                break;
            case "yem_cn_comboitemssel":
                ContractTemplateUtil.backPullDownValue(returnData, index, getView(), getView());
                break;
        }
    }
}
