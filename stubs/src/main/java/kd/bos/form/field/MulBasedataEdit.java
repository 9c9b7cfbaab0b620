// Stand-in for the host platform: multi-select basedata field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
    }

    public MulBasedataEdit(String key) {
        super(key);
    }

    /** The basedata entity of the field's rows (their fbasedataid), unless declared. */
    @Override
    public String getBaseEntityId() {
        String id = super.getBaseEntityId();
        if (id != null) {
            return id;
        }
        kd.bos.dataentity.metadata.IDataEntityProperty p = getProperty();
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getItemType() != null) {
            kd.bos.dataentity.metadata.IDataEntityProperty f = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p)
                    .getItemType().getProperties().get("fbasedataid");
            if (f instanceof kd.bos.entity.property.BasedataProp) {
                return ((kd.bos.entity.property.BasedataProp) f).getBaseEntityId();
            }
        }
        return null;
    }
}
