// Stand-in for the host platform: options for building an entity's property tree.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
    private List<String> excludeKeys;
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private boolean includeParentEntity;
    private boolean includeChildEntity = true;
    private boolean includePKField;
    private boolean includeEntryEntityAsKeyPrefix;

    public PropTreeBuildOption() {
    }

    /** Only properties of the given class (or its subclasses). */
    public PropTreeBuildOption(List<String> excludeKeys, Class<?> matchedClassType) {
        this.excludeKeys = excludeKeys;
        if (matchedClassType != null) {
            matchedClassTypes.add(matchedClassType);
        }
    }

    /** Only properties of the same class as the given property. */
    public PropTreeBuildOption(List<String> excludeKeys, IDataEntityProperty matchedProperty) {
        this(excludeKeys, matchedProperty == null ? null : matchedProperty.getClass());
    }

    public void addMatchedClassTypes(Class<?> type) {
        matchedClassTypes.add(type);
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public List<String> getExcludeKeys() {
        return excludeKeys;
    }

    public boolean isIncludeParentEntity() {
        return includeParentEntity;
    }

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }

    boolean matches(IDataEntityProperty p) {
        if (excludeKeys != null && excludeKeys.contains(p.getName())) {
            return false;
        }
        if (matchedClassTypes.isEmpty()) {
            return true;
        }
        for (Class<?> c : matchedClassTypes) {
            if (c.isInstance(p)) {
                return true;
            }
        }
        return false;
    }
}
