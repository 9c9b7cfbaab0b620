/*
 * Builds a list of bookmark rows from the parent form and returns the bookmarks the user ticks. On
 * creation it needs the parent view, a row index and an entry key. It clears its own entry and
 * copies the parent entry rows whose pid equals the id of the row at that index, renaming fields
 * by a suffix from WebOfficeConstant, and ticks them. It then appends every row of the parent's
 * yem_entryentity, copying fields of the same name. OK returns the yem_bookmark values of ticked
 * rows in row order and closes.
 */
package yem.wm.cn.weboffice.weboffice2.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.wm.cn.weboffice.weboffice2.common.WebOfficeConstant;
import yem.wm.cn.weboffice.weboffice2.utils.WebOfficeUtil;

/**
 * WebOffice收集表编辑
 */
public class WebOfficeTableEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //从父页面的分录中复制收集项和模板变量
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();

        IFormView parentView = this.getView().getParentView();
        // Both a parent view and rowIndex are required; rowIndex must be an Integer and entryKey a
        // String, or the casts fail.
        if (parentView != null && cusMap.containsKey("rowIndex")) {
            IDataModel parentModel = parentView.getModel();
            IDataModel model = this.getModel();

            int rowIndex = ((Integer) cusMap.get("rowIndex")).intValue();
            String entryKey = (String) cusMap.get("entryKey");
            //先删除原分录当前子表格
            model.deleteEntryData("yem_entryentity");

            String key_s = WebOfficeConstant.getKey_s(entryKey);
            DynamicObject parentRow = parentModel.getEntryRowEntity(entryKey, rowIndex);
            //添加收集项
            DynamicObjectCollection fromEntry1 = parentModel.getEntryEntity(entryKey);
            for (DynamicObject fromRow : fromEntry1) {
                long pid = fromRow.getLong("pid");
                // Parent rows and child rows live in the same entry, and only rows whose pid
                // equals the chosen row's id are copied.
                if (pid != parentRow.getLong("id")) {
                    continue;
                }
                int index = model.createNewEntryRow("yem_entryentity");
                DataEntityPropertyCollection toProperties = model.getEntryRowEntity("yem_entryentity",index).getDynamicObjectType().getProperties();
                DataEntityPropertyCollection fromProperties = fromRow.getDynamicObjectType().getProperties();
                for (IDataEntityProperty toProperty : toProperties) {
                    String key = toProperty.getName();
                    String fieldKey;
                    String tag = "_tag";
                    // Worked example: if key_s were "_a", yem_name reads yem_name_a and
                    // yem_bookmark_tag reads yem_bookmark_a_tag; replace changes every "_tag" in
                    // the name.
                    if (key.contains(tag)) {
                        fieldKey = key.replace(tag, key_s + tag);
                    } else {
                        fieldKey = key + key_s;
                    }
                    // A field is copied only when the source row has the mapped field and
                    // WebOfficeUtil.couldModelSetField accepts the target key.
                    if (fromProperties.containsKey(fieldKey) && WebOfficeUtil.couldModelSetField(key)) {
                        model.setValue(key, fromRow.get(fieldKey), index);
                    }
                }
                //默认被选中
                model.setValue("yem_select", true, index);
            }
            //添加模板变量
            DynamicObjectCollection fromEntry = parentModel.getEntryEntity("yem_entryentity");
            for (DynamicObject fromRow : fromEntry) {
                int index = model.createNewEntryRow("yem_entryentity");
                DataEntityPropertyCollection toProperties = model.getEntryRowEntity("yem_entryentity",index).getDynamicObjectType().getProperties();
                DataEntityPropertyCollection fromProperties = fromRow.getDynamicObjectType().getProperties();
                // Here the loop runs over source properties and matches names without a suffix,
                // unlike the first loop, which runs over target properties.
                for (IDataEntityProperty fromProperty : fromProperties) {
                    String key = fromProperty.getName();
                    if (toProperties.containsKey(key) && WebOfficeUtil.couldModelSetField(key)) {
                        model.setValue(key, fromRow.get(key), index);
                    }
                }
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            clickOk();
        }
    }

    private void clickOk() {
        IDataModel model = this.getModel();
        List<String> bookmarks = new ArrayList<>();
        DynamicObjectCollection entry = model.getEntryEntity("yem_entryentity");
        for (DynamicObject row : entry) {
            // Rows keep entry order; with nothing ticked, an empty list is returned.
            if (row.getBoolean("yem_select")) {
                String bookmark = row.getString("yem_bookmark");
                bookmarks.add(bookmark);
            }
        }
        // The list goes to the parent's close callback before the form closes.
        this.getView().returnDataToParent(bookmarks);
        this.getView().close();
    }
}
