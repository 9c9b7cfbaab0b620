// Stand-in for the host platform: a transaction's handle; closing the outermost one marked for rollback restores the store.
package kd.bos.db.tx;

import stubs.host.Store;

public class TXHandle implements AutoCloseable {
    final TXHandle outer;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle outer, Object snapshot) {
        this.outer = outer;
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        TX.closed(this);
        if (outer == null && rollback) {
            Store.restore(snapshot);
        }
    }
}
