/*
 * Replacement of the embedded database runtime: told of each step of a synchronization.
 */
package com.ianywhere.ultralitejni12;

public interface SyncObserver {
    boolean syncProgress(int syncEvent, SyncResult result);
}
