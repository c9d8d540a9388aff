/* Stand-in for the platform's handle of an open transaction. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    /** Marks the transaction for rollback; the store has no rollback (see TX), so nothing is undone. */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
