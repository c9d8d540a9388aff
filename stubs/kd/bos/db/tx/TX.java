/* Stand-in for the platform's transactions. The store has no rollback, so a transaction is only a handle to close. */
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
