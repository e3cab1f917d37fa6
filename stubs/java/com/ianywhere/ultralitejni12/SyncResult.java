/*
 * Replacement of the embedded database runtime: what the last synchronization did.
 */
package com.ianywhere.ultralitejni12;

public class SyncResult {
    int receivedRowCount;
    int syncedTableCount;
    int totalTableCount;

    public int getReceivedRowCount() {
        return receivedRowCount;
    }

    public int getSyncedTableCount() {
        return syncedTableCount;
    }

    public int getTotalTableCount() {
        return totalTableCount;
    }
}
