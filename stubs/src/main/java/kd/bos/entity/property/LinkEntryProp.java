// Stand-in for the host platform: link (source rows) entry property.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
