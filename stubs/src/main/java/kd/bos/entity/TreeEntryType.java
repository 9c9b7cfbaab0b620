// Stand-in for the host platform: TreeEntryType (entry row type).
package kd.bos.entity;

public class TreeEntryType extends EntryType {
    public TreeEntryType() {
    }

    public TreeEntryType(String name) {
        super(name);
    }
}
