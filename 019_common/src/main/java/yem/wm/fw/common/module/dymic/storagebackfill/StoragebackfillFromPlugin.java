/*
 * Dialog form plugin that copies its own field values back into the form that opened it. Clicking
 * btnok writes each field of this form's entity type into the parent view's model under the same
 * key and then closes the dialog; other clicks only get the base handling.
 */
package yem.wm.fw.common.module.dymic.storagebackfill;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 库存回填动态表单插件
 */
public class StoragebackfillFromPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnok", "btncancel" });
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        switch (source.getKey()) {
        case "btnok":
            this.callBackStorageFields();
            this.getView().close();
            break;
        }

    }

    /**
     * 回填库存数据
     */
    private void callBackStorageFields() {
        DynamicObject storageEntity = this.getModel().getDataEntity();
        IDataModel parentModel = this.getView().getParentView().getModel();
        MainEntityType storageType = (MainEntityType) storageEntity.getDynamicObjectType();
        Set<String> keySet = storageType.getFields().keySet();
        for (String field : keySet) {
            // The parent model needs fields with the same keys as this form's entity type, since
            // values are copied key by key.
            parentModel.setValue(field, storageEntity.get(field));
        }
    }

}
