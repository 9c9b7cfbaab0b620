/*
 * A popup that lists every option of an enum field on a business form and returns the chosen
 * option as one "value:title" string. afterCreateNewData takes the form id and field key from the
 * caller's parameters and fills yem_entryentity with one row per option. click then reads the
 * grid's current row, returns it and closes.
 */
package yem.wm.ocr.intel.voicedata.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

import yem.base.common.utils.StringUtils;

/**
 * @Description: 语音单据-选择框（枚举）
 **/
public class EnumSelectEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        //实际录入数据
        String text = (String) cusMap.get("yem_actualvalue");
        //对应业务单据id
        String formId = (String) cusMap.get("formId");
        //枚举字段
        String yem_valueentity = (String) cusMap.get("yem_valueentity");

        //获取枚举字段的全部选项（键与名称）
        Map<String, Object> downList = getDownList(formId, yem_valueentity, "");
        // Rows follow the HashMap's iteration order, which need not match the order of the options
        // in the metadata; an empty map clears the grid instead.
        if(downList.size()>0){
            for (String key : downList.keySet()) {
                int row = model.createNewEntryRow("yem_entryentity");
                model.setValue("yem_enumvalue",key,row);
                model.setValue("yem_enumtitle",downList.get(key),row);
            }
        }else{
            model.deleteEntryData("yem_entryentity");
        }
    }

    @Override
    public void click(EventObject evt) {
        // The current row is used, not a checkbox selection, so whichever row has focus is
        // returned.
        int rowIndex=this.getModel().getEntryCurrentRowIndex("yem_entryentity");
        String yem_enumtitle = (String) this.getModel().getValue("yem_enumtitle",rowIndex);
        String yem_enumvalue = (String) this.getModel().getValue("yem_enumvalue",rowIndex);
        // A row with an empty title blocks the return with a notification and keeps the popup
        // open.
        if(StringUtils.isEmpty(yem_enumtitle)){
            this.getView().showErrorNotification("请选择内容。");
        }else{
            // The key and title are joined with a colon; for example, value "1" with title "Yes"
            // returns "1:Yes".
            this.getView().returnDataToParent(yem_enumvalue + ":" + yem_enumtitle);
            this.getView().close();
        }


    }

    /**
     * @Description: 获取下拉框的全部枚举值及对应的枚举名称
     * @param fromMark    表或单据标识
     * @param fieldMark   字段标识
     * @param lookupKey   未使用
     */
    public static Map<String,Object> getDownList(String fromMark, String fieldMark, String lookupKey) {
        // This works like BaseSelectEdit.getDownList but returns the whole value-to-name map, and
        // lookupKey is never read.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(fromMark);
        ComboProp comboProp = (ComboProp) mainType.findProperty(fieldMark);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        // get(0) throws when the field has no options, so the map is never empty when it is
        // returned.
        comboItems.get(0).getName();
        Map<String, Object> mapSetResult = new HashMap<String, Object>(16);
        for (ValueMapItem comboItem : comboItems) {
            String key = comboItem.getValue();
            LocaleString value = comboItem.getName();
            // A later option with the same stored value overwrites an earlier one, so duplicate
            // values leave a single row.
            mapSetResult.put(key, value);
        }
        return mapSetResult;
    }
}
