// Stand-in for the host platform: transactions over the stand-in's in-memory store (a rollback puts its rows back).
package kd.bos.db.tx;

import stubs.host.Store;

public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** Joins the running transaction, or starts one. */
    public static TXHandle required() {
        TXHandle outer = CURRENT.get();
        TXHandle tx = new TXHandle(outer, outer == null ? Store.snapshot() : null);
        CURRENT.set(tx);
        return tx;
    }

    static void closed(TXHandle tx) {
        CURRENT.set(tx.outer);
    }
}
