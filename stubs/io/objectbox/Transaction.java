// Stand-in for io.objectbox.Transaction (objectbox-java), whose native library has no Arm build here.
// The in-memory store has no real transactions: Box makes one per write only to hand it to the
// entity's generated Cursor, as the real library does.
package io.objectbox;

public class Transaction {

    /**
     * Holds no native transaction and needs no close, unlike the real Transaction.
     */
    Transaction() {
    }
}
