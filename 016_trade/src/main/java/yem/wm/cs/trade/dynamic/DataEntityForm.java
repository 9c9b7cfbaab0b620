/*
 * Lets the user pick fields of an entity, whose number is passed in as the custom parameter
 * "number", and returns the picked rows to the parent form. On opening, it fills grid
 * yem_cs_djsj_d with that entity's structure, and btnok sends the rows selected in that grid back
 * to the parent view, then closes.
 */
package yem.wm.cs.trade.dynamic;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataEntityForm extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object number = showParameter.getCustomParam("number");
        // With no entity number, the grid stays empty.
        if (null == number){
            return;
        }

        DynamicObjectCollection dataDc = this.getModel().getEntryEntity("yem_cs_djsj_d");


        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number.toString());
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            // A null entity type ends the whole fill, not just this entry, so the entities after
            // it are not listed.
            if (entry.getValue() == null){
                return;
            }
            // An entity type that is not a BasedataEntityType gives one row carrying its name and
            // caption, with yem_entity set to true. A BasedataEntityType instead gives one row for
            // each of its fields.
            if (!(entry.getValue() instanceof BasedataEntityType)) {
                String tag = entry.getValue().getName();
                String name = entry.getValue().getDisplayName().getLocaleValue();
                DynamicObject row = dataDc.addNew();
                row.set("yem_fieldname", name);
                row.set("yem_fieldtag", tag);
                row.set("yem_entity", true);
                continue;
            }
            Map<String, IDataEntityProperty> fields = entry.getValue().getFields();
            for (Map.Entry<String, IDataEntityProperty> filed : fields.entrySet()) {
                DynamicObject row = dataDc.addNew();
                String name = filed.getValue().getDisplayName().getLocaleValue();
                String tag = filed.getKey();
                row.set("yem_fieldname", name);
                row.set("yem_fieldtag", tag);
            }
        }


    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)){
            DynamicObjectCollection dataDc = this.getModel().getEntryEntity("yem_cs_djsj_d");
            DynamicObjectCollection rs = new DynamicObjectCollection();
            EntryGrid d = this.getControl("yem_cs_djsj_d");
            // The selected row indexes point into the same grid collection, so rows are returned
            // in the order the grid reports them as selected.
            int[] chanceRows = d.getSelectRows();
            for (int rowId : chanceRows) {
                rs.add(dataDc.get(rowId));
            }
            this.getView().returnDataToParent(rs);
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here for click to receive their events.
        this.addClickListeners("btnok","btncancel");
    }


}
