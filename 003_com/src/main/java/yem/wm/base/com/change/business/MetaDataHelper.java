/*
 * Resolves entity metadata properties and turns dotted property paths into readable captions or
 * identifier-style signs. findPropertys splits a path such as "entry.material.name" into segments
 * and resolves each one in turn against the main type, entry item types, basedata reference types
 * and multi-basedata item types. It returns an ordered map from each segment to its property, with
 * null where a segment cannot be resolved. The path-based caption and sign builders walk that map
 * after adding a prefix for the first property's container. The alias lookups and the
 * single-property builders read metadata directly, and every method is static and keeps no state.
 */
package yem.wm.base.com.change.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MetaDataHelper {
    public MetaDataHelper() {
    }

    /**
     * Scans only the top-level properties of dt and skips entry properties, so a field inside an
     * entry is never matched here. Returns the display name of the first property whose name
     * equals propertyName, or null when none matches.
     */
    public static String getPropertyAlias(IDataEntityType dt, String propertyName) {
        DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
        Iterator propIterator = dynPropColl.iterator();

        IDataEntityProperty dataEntityProp;
        // The loop advances while the current property is an entry or its name differs, so it
        // leaves only on a match or through the null return.
        do {
            if (!propIterator.hasNext()) {
                return null;
            }

            dataEntityProp = (IDataEntityProperty)propIterator.next();
        } while(dataEntityProp instanceof EntryProp || !dataEntityProp.getName().equals(propertyName));

        return dataEntityProp.getDisplayName().toString();
    }

    /**
     * Returns the display name of field propertyName inside the entry named entryName. Top-level
     * entries are searched first, and entries with a different name are then searched one level
     * down for a sub-entry with that name. Returns null when nothing matches.
     */
    public static String getEntryPropertyAlias(IDataEntityType dt, String entryName, String propertyName) {
        DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
        Iterator propIterator = dynPropColl.iterator();

        while(propIterator.hasNext()) {
            IDataEntityProperty dataEntityProp = (IDataEntityProperty)propIterator.next();
            if (dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)) {
                DataEntityPropertyCollection entry = ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                Iterator entryIterator = entry.iterator();

                while(entryIterator.hasNext()) {
                    IDataEntityProperty dataEntityPropEntry = (IDataEntityProperty)entryIterator.next();
                    // A field with a null display name is not returned, and the scan moves on to
                    // the next field.
                    if (dataEntityPropEntry.getName().equals(propertyName) && dataEntityPropEntry.getDisplayName() != null) {
                        return dataEntityPropEntry.getDisplayName().toString();
                    }
                }
                // If the named entry lacks the field, the scan moves to the next top-level
                // property and does not look inside this entry's own sub-entries.
                continue;
            }

            // Look for the named entry nested inside another entry
            if (dataEntityProp instanceof EntryProp) {
                DataEntityPropertyCollection entry = ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                Iterator entryIterator = entry.iterator();

                while(entryIterator.hasNext()) {
                    IDataEntityProperty dataEntityPropEntry = (IDataEntityProperty)entryIterator.next();
                    if (dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)) {
                        DataEntityPropertyCollection subEntry = ((EntryProp)dataEntityPropEntry).getDynamicCollectionItemPropertyType().getProperties();
                        Iterator subEntryIterator = subEntry.iterator();

                        while(subEntryIterator.hasNext()) {
                            IDataEntityProperty dataEntityPropSubEntry = (IDataEntityProperty)subEntryIterator.next();
                            if (dataEntityPropSubEntry.getName().equals(propertyName) && dataEntityPropSubEntry.getDisplayName() != null) {
                                return dataEntityPropSubEntry.getDisplayName().toString();
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns a LinkedHashMap so iteration follows the path order, and callers rely on its first
     * entry. A path equal to the main type's name or "billhead", ignoring case, maps to the
     * primary key. Every branch puts at least one entry, so the result is never empty.
     */
    public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap();
        if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
            props.put(fullPropName, mainType.getPrimaryKey());
            return props;
        } else {
            IDataEntityProperty prop = null;
            // The argument is a regex, so the dot is escaped to split on literal dots.
            String[] keys = fullPropName.split("\\.");
            // Holds the segments not yet resolved, and each success removes the head. Whatever
            // remains is the unresolved tail of the path.
            List<String> unknowKeys = new ArrayList(10);
            unknowKeys.addAll(Arrays.asList(keys));
            String key1 = keys[0];
            int nextKeyIndex = 1;
            Object currentProp;
            if (keys.length == 1) {
                prop = mainType.findProperty(key1);
                if (prop != null) {
                    props.put(key1, prop);
                } else {
                    props.put(key1, null);
                }

                // A single segment is fully handled by the put above, so nothing should be
                // reported again as unknown.
                unknowKeys.clear();
            } else {
                currentProp = mainType.findProperty(key1);
                // An unknown first segment makes the whole path map to null, so nothing after it
                // is resolved.
                if (currentProp == null) {
                    props.put(fullPropName, null);
                    unknowKeys.clear();
                } else {
                    ((Map)props).put(key1, currentProp);
                    unknowKeys.remove(0);
                    String key2 = keys[nextKeyIndex];
                    // For an entry, the second segment is looked up on the main type first and
                    // then as "entry.field". For example, "entryentity.qty" tries "qty" and then
                    // "entryentity.qty".
                    if (currentProp instanceof EntryProp) {
                        currentProp = mainType.findProperty(key2);
                        if (currentProp == null) {
                            currentProp = mainType.findProperty(key1 + "." + key2);
                        }

                        // The index advances even when the lookup fails, and currentProp is then
                        // null, so no later branch runs and the segment stays in unknowKeys.
                        ++nextKeyIndex;
                        if (currentProp != null) {
                            ((Map)props).put(key2, currentProp);
                            unknowKeys.remove(0);
                        }
                    }

                    BasedataProp bdProp1;
                    MainEntityType baseEntityType1;
                    // A basedata reference is followed into its referenced type for the next
                    // segment. A name equal to that type's primary key name resolves to the key
                    // itself, and other names go through findProperty.
                    if (currentProp instanceof BasedataProp && keys.length > nextKeyIndex) {
                        key2 = keys[nextKeyIndex];
                        ++nextKeyIndex;
                        bdProp1 = (BasedataProp)currentProp;
                        baseEntityType1 = (MainEntityType)bdProp1.getComplexType();
                        if (baseEntityType1.getPrimaryKey().getName().equals(key2)) {
                            currentProp = baseEntityType1.getPrimaryKey();
                        } else {
                            currentProp = baseEntityType1.findProperty(key2);
                        }

                        // A failed lookup leaves currentProp null, so the nested basedata and
                        // multi-basedata branches below are skipped.
                        if (currentProp != null) {
                            ((Map)props).put(key2, currentProp);
                            unknowKeys.remove(0);
                        }

                        // Allows one more basedata hop, so at most two chained references are
                        // followed here.
                        if (currentProp instanceof BasedataProp && keys.length > nextKeyIndex) {
                            key2 = keys[nextKeyIndex];
                            ++nextKeyIndex;
                            bdProp1 = (BasedataProp)currentProp;
                            baseEntityType1 = (MainEntityType)bdProp1.getComplexType();
                            if (baseEntityType1.getPrimaryKey().getName().equals(key2)) {
                                currentProp = baseEntityType1.getPrimaryKey();
                            } else {
                                currentProp = baseEntityType1.findProperty(key2);
                            }

                            if (currentProp != null) {
                                ((Map)props).put(key2, currentProp);
                                unknowKeys.remove(0);
                            }
                        }
                    }

                    // For a multi-basedata property, the next segment is compared with the item
                    // type's "fbasedataid" property and is never put in the map. The segment after
                    // it, if present, is resolved on the type that fbasedataid references.
                    if (currentProp instanceof MulBasedataProp && keys.length > nextKeyIndex) {
                        key2 = keys[nextKeyIndex];
                        ++nextKeyIndex;
                        DynamicObjectType subEntityType = ((MulBasedataProp)currentProp).getDynamicCollectionItemPropertyType();
                        BasedataProp basedataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");
                        if (basedataProp.getName().equals(key2)) {
                            unknowKeys.remove(0);
                        }

                        Object property;
                        if (keys.length > nextKeyIndex) {
                            String key3 = keys[nextKeyIndex];
                            ++nextKeyIndex;
                            MainEntityType baseEntityType2 = (MainEntityType)basedataProp.getComplexType();
                            if (baseEntityType2.getPrimaryKey().getName().equals(key3)) {
                                property = baseEntityType2.getPrimaryKey();
                            } else {
                                property = baseEntityType2.findProperty(key3);
                            }

                            if (property != null) {
                                ((Map)props).put(key3, property);
                                unknowKeys.remove(0);
                            }
                        }
                    }
                }
            }

            // Keys that could not be resolved are kept together under a single null entry
            if (unknowKeys.size() > 0) {
                // For example, "a.b.c" where only "a" resolves gives {a: prop, "b.c": null}.
                props.put(StringUtils.join(unknowKeys, "."), null);
            }

            return props;
        }
    }

    /**
     * Builds a dot-joined caption: a prefix for the first property's container, then one element
     * per entry of the findPropertys map.
     */
    public static String buildPropFullCaption(EntityType mainType, String fullPropName) {
        List<String> captions = new ArrayList();
        Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);
        // The map always has at least one entry, so next() cannot run out here.
        IDataEntityProperty firstProp = (IDataEntityProperty)((java.util.Map.Entry)props.entrySet().iterator().next()).getValue();
        if (firstProp != null) {
            IDataEntityType parentType = null;
            // An entry takes its prefix from its item type, and other properties use their parent.
            // If the first value is null, no prefix is added.
            if (firstProp instanceof EntryProp) {
                parentType = ((EntryProp)firstProp).getItemType();
            } else {
                parentType = firstProp.getParent();
            }

            // The main type gets the localized header label, and other entity types add their
            // display name or an empty string.
            if (parentType instanceof MainEntityType) {
                captions.add(ResManager.loadKDString("单据头", "EntityParseHelper_0", "bos-botp-formplugin", new Object[0]));
            } else if (parentType instanceof EntityType) {
                LocaleString displayCaption = ((EntityType)parentType).getDisplayName();
                captions.add(displayCaption == null ? "" : displayCaption.toString());
            }
        }

        Iterator entryIterator = props.entrySet().iterator();

        while(true) {
            while(entryIterator.hasNext()) {
                java.util.Map.Entry<String, IDataEntityProperty> item = (java.util.Map.Entry)entryIterator.next();
                // Unresolved segments, including a joined unknown tail, appear as their raw key.
                if (item.getValue() == null) {
                    captions.add(item.getKey());
                } else {
                    IDataEntityProperty property = item.getValue();
                    // A DynamicProperty adds its display name, falling back to the key. Any other
                    // property adds its key unless it is an EntryProp.
                    if (property instanceof DynamicProperty) {
                        LocaleString displayCaption = ((DynamicProperty)property).getDisplayName();
                        captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
                    } else if (!(property instanceof DynamicProperty) && !(property instanceof EntryProp)) {
                        captions.add(item.getKey());
                    }
                }
            }

            return StringUtils.join(captions.toArray(), ".");
        }
    }

    /**
     * Same as the path overload but for one property: its parent's label, then its display name or
     * its name when that is null.
     */
    public static String buildPropFullCaption(IDataEntityProperty property) {
        List<String> captions = new ArrayList();
        IDataEntityType parentType = property.getParent();
        if (parentType instanceof MainEntityType) {
            captions.add(ResManager.loadKDString("单据头", "EntityParseHelper_0", "bos-botp-formplugin", new Object[0]));
        } else if (parentType instanceof EntityType) {
            LocaleString displayCaption = ((EntityType)parentType).getDisplayName();
            captions.add(displayCaption == null ? "" : displayCaption.toString());
        }

        if (property instanceof DynamicProperty) {
            LocaleString displayCaption = ((DynamicProperty)property).getDisplayName();
            captions.add(displayCaption == null ? property.getName() : displayCaption.toString());
        } else {
            captions.add(property.getName());
        }

        return StringUtils.join(captions.toArray(), ".");
    }

    /**
     * Mirrors the path-based caption builder but uses identifiers: "header" or the container
     * type's name, then property names. For example, a header field "billno" gives
     * "header.billno".
     */
    public static String buildPropFullSign(EntityType mainType, String fullPropName) {
        List<String> captions = new ArrayList();
        Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);
        IDataEntityProperty firstProp = (IDataEntityProperty)((java.util.Map.Entry)props.entrySet().iterator().next()).getValue();
        if (firstProp != null) {
            IDataEntityType parentType = null;
            if (firstProp instanceof EntryProp) {
                parentType = ((EntryProp)firstProp).getItemType();
            } else {
                parentType = firstProp.getParent();
            }

            if (parentType instanceof MainEntityType) {
                captions.add("header");
            } else if (parentType instanceof EntityType) {
                // This prefix reads getName, not getDisplayName, so the sign stays independent of
                // locale.
                String Caption = parentType.getName();
                captions.add(Caption == null ? "" : Caption);
            }
        }

        Iterator entryIterator = props.entrySet().iterator();

        while(true) {
            while(entryIterator.hasNext()) {
                java.util.Map.Entry<String, IDataEntityProperty> item = (java.util.Map.Entry)entryIterator.next();
                if (item.getValue() == null) {
                    captions.add(item.getKey());
                } else {
                    IDataEntityProperty property = item.getValue();
                    // Unlike the caption builder, non-DynamicProperty values, entries included,
                    // are never skipped but add their key.
                    if (property instanceof DynamicProperty) {
                        String Caption = property.getName();
                        captions.add(Caption == null ? item.getKey() : Caption);
                    } else {
                        captions.add(item.getKey());
                    }
                }
            }

            return StringUtils.join(captions.toArray(), ".");
        }
    }

    /**
     * Gives "header" or the parent type's name, then the property name.
     */
    public static String buildPropFullSign(IDataEntityProperty property) {
        List<String> captions = new ArrayList();
        IDataEntityType parentType = property.getParent();
        if (parentType instanceof MainEntityType) {
            captions.add("header");
        } else if (parentType instanceof EntityType) {
            String Caption = parentType.getName();
            captions.add(Caption == null ? "" : Caption);
        }

        if (property instanceof DynamicProperty) {
            String Caption = property.getName();
            // Both branches of the ternary call getName, so the property name is always added.
            captions.add(Caption == null ? property.getName() : Caption);
        } else {
            captions.add(property.getName());
        }

        return StringUtils.join(captions.toArray(), ".");
    }
}
