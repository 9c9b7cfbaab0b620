// Stand-in for the host platform: base entity type (also describes plain Java bean classes).
package kd.bos.dataentity.metadata.clr;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityType implements IDataEntityType {
    private static final Map<Class<?>, DataEntityType> BEAN_TYPES = new HashMap<>();

    protected String name;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected String alias;
    protected Class<?> beanClass;

    public DataEntityType() {
    }

    public static synchronized DataEntityType getDataEntityType(Class<?> cls) {
        DataEntityType t = BEAN_TYPES.get(cls);
        if (t == null) {
            t = new DataEntityType();
            t.name = cls.getSimpleName();
            t.beanClass = cls;
            BEAN_TYPES.put(cls, t);
        }
        return t;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        // Each call builds a new empty list, so types here never have properties and getPrimaryKey
        // gives null, while the host's types list their properties and key.
        return new DataEntityPropertyCollection();
    }

    public ISimpleProperty getPrimaryKey() {
        return null;
    }

    public String getAlias() {
        return alias != null ? alias : name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return name;
    }
}
