// Stand-in for the host platform: sub-entry property.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
