/*
 * Fills the yem_accessorypanel combo with the attachment panels of the entity chosen in
 * yem_invoices, and clears its items when no entity is chosen. Each change of yem_invoices
 * rebuilds the items from AccessoryToolsUtil.getAttachControl and keeps the current selection only
 * if it is still offered.
 */
package yem.base.common.module.attach.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import yem.base.common.module.attach.util.AccessoryToolsUtil;

public class SetfightattachBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only changes to yem_invoices are handled; any other field does nothing here.
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_invoices":
                fillEntityCombo();
                break;
        }
    }

    private void fillEntityCombo() {
        DynamicObject entityObj = (DynamicObject) getModel().getValue("yem_invoices");
        String entityNumber = "";
        if (entityObj != null) {
            entityNumber = entityObj.getString("number");
        }
        //获取分录下拉框控件
        ComboEdit entryEditor = getView().getControl("yem_accessorypanel");

        // With no entity chosen the number stays empty and the combo gets null items.
        if (!entityNumber.isEmpty()) {
            EntityMetadataCache.getDataEntityType(entityNumber);
            // 填充分录下拉列表
            List<ComboItem> entryItems = buildEntryComboItems(entityNumber);
            entryEditor.setComboItems(entryItems);
            // 回显选择的分录
            String yem_accessorypanel = (String) getModel().getValue("yem_accessorypanel");
            // The selection falls back to the blank item's value when the stored panel key is not
            // among the new items.
            String selectentity = "";
            for (ComboItem comboItem : entryItems) {
                if (comboItem.getValue().equals(yem_accessorypanel)) {
                    selectentity = yem_accessorypanel;
                }
            }
            getModel().setValue("yem_accessorypanel", selectentity);
        } else {
            entryEditor.setComboItems(null);
        }

    }

    private List<ComboItem> buildEntryComboItems(String entityNumber) {
        List<ComboItem> entryItems = new ArrayList<>();
        // 创建空白选项
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);
        if (entityNumber != null) {
            Map<String, String> attachControl = AccessoryToolsUtil.getAttachControl(entityNumber);
            for (String panelKey : attachControl.keySet()) {
                ComboItem entryItem = new ComboItem();
                entryItem.setValue(panelKey);
                entryItem.setCaption(new LocaleString(attachControl.get(panelKey)));
                entryItems.add(entryItem);
            }
        }

        return entryItems;
    }
}
