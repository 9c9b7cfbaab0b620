/*
 * Maps a form field to a comparison record. Clicking the field key opens a property picker for the
 * form chosen in the bill key. The closed callback writes the picked field's number, name, data
 * type and full path back into this record. The click and the callback are paired by the action id
 * "yem_fieldkey". Changing the bill key clears the field values, so they cannot point at another
 * form's fields.
 */
package yem.wm.cn.weboffice.contemp.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.utils.YEM;

/**
 * @Description 字段对照表
 **/
public class FieldComparisonBillPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"yem_fieldkey"});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("yem_fieldkey".equals(key)) {
            clickBillCol(key);
        }
    }

    /***************************************************************************** private function ***************************************************************************************/

    //选择表单字段
    private void clickBillCol(String key){
        // When no bill is chosen this yields null and the picker stays closed. Otherwise the
        // bill's "number" is the form key whose properties are listed.
        DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(getView(), "yem_billkey");//单据管理F7
        if(requireBill != null){
            String formKey = requireBill.getString("number");
            // The key passed here comes back as the action id in closedCallBack, which is how the
            // result reaches callBackEntryData.
            MetaPropertyHelper.showPropertySelect(this,key,formKey,false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        if("yem_fieldkey".equals(key)){
            callBackEntryData(e);
        }
    }

    //单据分录回写
    private void callBackEntryData(ClosedCallBackEvent e){
        String fullnumber = "";
        String fullname = "";
        String classSimpleName = "";
        DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
        // Empty or null return data, as when the picker is cancelled, leaves the fields unchanged.
        if (YEM.isNotEmpty(data)) {
            // Every returned row overwrites the same header fields, so with several rows the last
            // one wins.
            for (DynamicObject info : data) {
                fullnumber = info.getString("yem_number");
                fullname = info.getString("yem_name");
                classSimpleName = info.getString("yem_datatype");

                this.getModel().setValue("yem_fieldkey", fullnumber);
                this.getModel().setValue("name", fullname);
                this.getModel().setValue("yem_format", classSimpleName);
                this.getModel().setValue("yem_field", info.getString("yem_fullnumber"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pp = e.getProperty().getName();
        // Only the field key, format and path are reset here; the name keeps its old value.
        if("yem_billkey".equals(pp)){
            this.getModel().setValue("yem_fieldkey", "");
            this.getModel().setValue("yem_format", "");
            this.getModel().setValue("yem_field", "");
        }
    }
}
