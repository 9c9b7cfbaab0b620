// Stand-in for the host platform: DynamicObject type; grows a property whenever an unknown name is set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType extends DataEntityType implements Cloneable {
    protected DynamicPropertyCollection properties = new DynamicPropertyCollection();
    protected ISimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public <T extends DynamicProperty> T getProperty(String name) {
        return (T) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        if (property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).isPrimaryKey()) {
            primaryKey = (DynamicSimpleProperty) property;
        }
    }

    public DynamicProperty registerProperty(DynamicProperty property) {
        addProperty(property);
        return property;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        if (primaryKey == null) {
            IDataEntityProperty p = properties.get("id");
            if (p instanceof ISimpleProperty) {
                primaryKey = (ISimpleProperty) p;
            } else {
                PKFieldProp pk = new PKFieldProp();
                pk.setName("id");
                pk.setPrimaryKey(true);
                pk.setParent(this);
                primaryKey = pk;
            }
        }
        return primaryKey;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Type of the rows of a new entry (collection) property of this type. */
    public DynamicObjectType newEntryType(String entryName) {
        DynamicObjectType t = new DynamicObjectType(entryName);
        t.setParent(this);
        return t;
    }

    /** Adds a property for the given value when the name is unknown; returns the property. */
    public IDataEntityProperty growProperty(String propName, Object value) {
        IDataEntityProperty p = properties.get(propName);
        if (p != null || value == null) {
            return p;
        }
        DynamicProperty np;
        if (value instanceof DynamicObject) {
            BasedataProp bp = new BasedataProp();
            DynamicObjectType vt = ((DynamicObject) value).getDynamicObjectType();
            if (vt != null) {
                bp.setBaseEntityId(vt.getName());
                bp.setComplexType(vt);
            }
            np = bp;
        } else if (value instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataProp mp = new MulBasedataProp();
            mp.setItemType(itemTypeOf((DynamicObjectCollection) value, propName));
            np = mp;
        } else if (value instanceof DynamicObjectCollection) {
            EntryProp ep = new EntryProp();
            ep.setItemType(itemTypeOf((DynamicObjectCollection) value, propName));
            np = ep;
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            np = new DecimalProp();
        } else if (value instanceof Date) {
            np = new DateProp();
        } else if (value instanceof Boolean) {
            np = new BooleanProp();
        } else if (value instanceof Long) {
            np = new LongProp();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            np = new IntegerProp();
        } else if (value instanceof LocaleString) {
            np = new MuliLangTextProp();
        } else {
            np = new TextProp();
        }
        np.setName(propName);
        np.grown = true;
        addProperty(np);
        return np;
    }

    private DynamicObjectType itemTypeOf(DynamicObjectCollection col, String propName) {
        DynamicObjectType t = col.getDynamicObjectType();
        if (t == null) {
            t = newEntryType(propName);
            col.setDynamicObjectType(t);
        }
        return t;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType c = (DynamicObjectType) super.clone();
        c.properties = new DynamicPropertyCollection();
        c.properties.addAll(properties);
        return c;
    }
}
