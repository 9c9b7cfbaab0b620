// Stand-in for the host platform: editor control of one field (header or entry field).
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected String entryKey;
    protected IDataEntityProperty property;
    protected boolean mustInput;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return key;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** Driver/grid: the entry this field belongs to (null for a header field). */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The field's property, looked up in the form's entity (header, then the entry). */
    public IDataEntityProperty getProperty() {
        if (property != null || view == null) {
            return property;
        }
        IDataModel model = view.getModel();
        if (model == null) {
            return null;
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p == null && entryKey != null) {
            DynamicObjectCollection rows = model.getEntryEntity(entryKey);
            if (rows != null && rows.getDynamicObjectType() != null) {
                p = rows.getDynamicObjectType().getProperty(key);
            }
        }
        return p;
    }

    /** Driver: declare the property of this field. */
    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    protected kd.bos.dataentity.entity.LocaleString caption;

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
