// Stand-in for the host platform: description of one entry entity (key, caption, parent key).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntityDto {
    private String key;
    private LocaleString name;
    private String parentKey;

    public EntryEntityDto() {
    }

    public EntryEntityDto(String key, LocaleString name, String parentKey) {
        this.key = key;
        this.name = name;
        this.parentKey = parentKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }
}
