// Stand-in for the host platform: an item (entity or field) of entity metadata.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public EntityItem() {
    }

    public EntityItem(String key, LocaleString name, String parentId) {
        this.id = key;
        this.key = key;
        this.name = name;
        this.parentId = parentId;
    }

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name == null ? new LocaleString(key) : name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
