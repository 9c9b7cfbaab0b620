/*
 * Drives a template component embedded in a parent contract view. Choosing a template loads the
 * clause-to-field mapping rows for the parent's form, builds the dynamic field entry and brings
 * out the contract terms. During the rebuild the parent's template area is colored white, and grey
 * afterwards. Edits to term rows are mirrored between value and tag fields and pushed to the
 * parent through ContractTemplateUtil. Values returned from the base-data, date and drop-down
 * pickers are written to the current dynamic field row. After data is bound, each dynamic row's
 * lock state and each term row's color are reapplied.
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

import yem.wm.cn.weboffice.contemp.utils.ContractTemplateUtil;

/**
 * @Description 合同模板组件
 **/
public class TemplateComponentBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pp = e.getProperty().getName();
        String billFormId = this.getView().getParentView().getEntityId();
        // Only the first entry of the change set is read, so every branch below acts on that one
        // row index.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (pp){
            case "yem_template" :{
                ContractTemplateUtil.updateTemplateColor("#FFFFFF",this.getView().getParentView(),this.getModel());

                // Loads the mapping rows whose bill key number equals the parent view's entity id,
                // that is, the clause mappings set up for the form hosting this component.
                DynamicObject[] cn_clausecontrast = BusinessDataServiceHelper.load("yem_cn_clausecontrast", "id,yem_billkey,yem_fieldkey,yem_clausekey,yem_fieldtype,yem_format", new QFilter[]{new QFilter("yem_billkey.number", "=",billFormId)} );
                // Keyed by clause key. Collectors.toMap throws IllegalStateException if two
                // mapping rows share a clause key.
                Map<String,DynamicObject> map = Stream.of(cn_clausecontrast).collect(Collectors.toMap(x -> x.getString("yem_clausekey"), y -> y));

                ContractTemplateUtil.buildDynamicEntry(map,this.getView(),this.getView().getParentView());

                ContractTemplateUtil.bringOutContractTerm(this.getModel(),this.getView().getParentView(),this.getView());

                ContractTemplateUtil.updateTemplateColor("#e5e5e5",this.getView().getParentView(),this.getModel());
                break;
            }
            case "yem_updateafter" :{
                ContractTemplateUtil.changAdjustTrue(rowIndex,this.getModel());

                // The value is read once and used both for the tag copy and for the parent's
                // before value, so both receive the same text.
                String updateafter = (String) this.getModel().getValue("yem_updateafter",rowIndex);
                this.getModel().setValue("yem_updateafter_tag",updateafter,rowIndex);

                //设置更新前值
                ContractTemplateUtil.updateBeforeValue(rowIndex,updateafter,this.getView(),this.getView().getParentView());
                break;
            }
            case "yem_updateafter_tag" :{
                // Reverse of the copy above, so editing either field keeps the two equal on that
                // row.
                String updateafter_tag = (String) this.getModel().getValue("yem_updateafter_tag",rowIndex);
                this.getModel().setValue("yem_updateafter",updateafter_tag,rowIndex);
                break;
            }
            case "yem_change" :{
                ContractTemplateUtil.changeColourSetting(rowIndex,this.getView());
                break;
            }
            //修订后值更新合同变更
            case "yem_contentvalue" :{
                // A new content value on the dynamic row is pushed into the parent view's term
                // data for the same row index.
                ContractTemplateUtil.updateAfterValue(rowIndex,this.getView(),this.getView().getParentView());
                break;
            }
            case "yem_fieldtypef7" :{
                ContractTemplateUtil.setLockContent(rowIndex,this.getView());
                break;
            }
            default:{
                break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        TextEdit pro_content = this.getControl("yem_content");
        // The content field's button opens a form through skipControlForm instead of relying on
        // plain text editing.
        pro_content.addButtonClickListener(this);

        // Only the "yem_contrast" item from this toolbar is acted on in itemClick.
        addItemClickListeners(new String[]{"yem_advcontoolbarap5"});
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();
        if ("yem_content".equals(key)) {
            ContractTemplateUtil.skipControlForm(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("yem_contrast".equals(itemKey)) {
            ContractTemplateUtil.showForm(itemKey,this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        Object returnData = e.getReturnData();
        // The row index is read when the picker closes, so the returned value lands in whichever
        // dynamic field row is current at that moment.
        int index = this.getModel().getEntryCurrentRowIndex("yem_cn_dynacfieldentry");

        // Each action id matches the form the picker was opened for; any other id is ignored.
        switch (key){
            case "yem_cn_basedata" :
                ContractTemplateUtil.backBasedValue(returnData,index,this.getView(),this.getView().getParentView());
                break;
            case "md_forexquote_date" :
                ContractTemplateUtil.backDateValue(returnData,index,this.getView(),this.getView().getParentView());
                break;
            case "yem_cn_comboitemssel" :
                ContractTemplateUtil.backPullDownValue(returnData,index,this.getView(),this.getView().getParentView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection cn_dynacfieldentry = this.getModel().getEntryEntity("yem_cn_dynacfieldentry");
        // Applies the same per-row calls that propertyChanged makes when a single row's field type
        // or change flag is edited, so the view matches freshly loaded data.
        for (int rowIndex=0;rowIndex<cn_dynacfieldentry.size();rowIndex++){
            ContractTemplateUtil.setLockContent(rowIndex,this.getView());
        }

        DynamicObjectCollection cn_termsentry = this.getModel().getEntryEntity("yem_cn_termsentry");
        for (int rowIndex=0;rowIndex<cn_termsentry.size();rowIndex++){
            ContractTemplateUtil.changeColourSetting(rowIndex,this.getView());
        }
    }

}
