// Stand-in for the host platform: reads runtime metadata built from the entity type registry (plus stubs.host.Metadata).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.ContainerAp;
import kd.bos.metadata.form.control.FieldAp;
import stubs.host.Metadata;

public class MetadataDao {
    /** Metadata ids are the form/entity numbers. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        LocaleString name = type.getDisplayName();
        if (name == null || name.getLocaleValue() == null) {
            name = new LocaleString(id);
        }
        if (category == MetaCategory.Entity) {
            EntityMetadata meta = new EntityMetadata();
            meta.setId(id);
            meta.setKey(id);
            meta.setName(name);
            meta.getItems().add(new EntityItem<Object>(id, name, ""));
            addEntityItems(meta.getItems(), type, id);
            meta.getItems().addAll(Metadata.entityItems(id));
            return meta;
        }
        FormMetadata meta = new FormMetadata();
        meta.setId(id);
        meta.setKey(id);
        meta.setName(name);
        addFieldAps(meta.getItems(), type);
        for (ControlAp<?> c : Metadata.formControls(id)) {
            flatten(meta.getItems(), c);
        }
        return meta;
    }

    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        return Metadata.designerMetadata(id);
    }

    private static void addEntityItems(List<EntityItem<?>> items, IDataEntityType type, String parentId) {
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            if ("id".equals(p.getName())) {
                continue;
            }
            items.add(new EntityItem<Object>(p.getName(), nameOf(p), parentId));
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                addEntityItems(items, ((DynamicCollectionProperty) p).getItemType(), p.getName());
            }
        }
    }

    private static void addFieldAps(List<ControlAp<?>> items, IDataEntityType type) {
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            if ("id".equals(p.getName())) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                if (((DynamicCollectionProperty) p).getItemType() != null) {
                    addFieldAps(items, ((DynamicCollectionProperty) p).getItemType());
                }
            } else {
                items.add(new FieldAp(p.getName(), nameOf(p)));
            }
        }
    }

    private static void flatten(List<ControlAp<?>> items, ControlAp<?> c) {
        items.add(c);
        if (c instanceof ContainerAp) {
            for (ControlAp<?> child : ((ContainerAp<?>) c).getItems()) {
                flatten(items, child);
            }
        }
    }

    private static LocaleString nameOf(IDataEntityProperty p) {
        LocaleString n = p.getDisplayName();
        return n == null || n.getLocaleValue() == null ? new LocaleString(p.getName()) : n;
    }
}
