// Stand-in for the host platform: dirty / change flags of a data entity.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private boolean dirty;
    private boolean bizChanged;
    private boolean fromDatabase;
    private BitSet dirtyFlags = new BitSet();
    private BitSet bizChangeFlags = new BitSet();

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public BitSet getDirtyFlags() {
        return dirtyFlags;
    }

    public void setDirtyFlags(BitSet dirtyFlags) {
        this.dirtyFlags = dirtyFlags;
    }

    public BitSet getBizChangeFlags() {
        return bizChangeFlags;
    }

    public void setBizChangeFlags(BitSet bizChangeFlags) {
        this.bizChangeFlags = bizChangeFlags;
    }
}
