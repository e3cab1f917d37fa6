/*
 * Replacement of the embedded database runtime: the parameters of one synchronization.
 */
package com.ianywhere.ultralitejni12;

public class SyncParms {
    final String userName;
    final String scriptVersion;
    String publications = "";
    String password = "";
    SyncObserver observer;
    private final StreamHTTPParms streamParms = new StreamHTTPParms();
    private final SyncResult result = new SyncResult();

    SyncParms(String userName, String scriptVersion) {
        this.userName = userName;
        this.scriptVersion = scriptVersion;
    }

    public void setPublications(String publications) {
        this.publications = publications;
    }

    /**
     * Kept only; this stub never sends it, while the runtime authenticates the user with it.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setSyncObserver(SyncObserver observer) {
        this.observer = observer;
    }

    public StreamHTTPParms getStreamParms() {
        return streamParms;
    }

    public SyncResult getSyncResult() {
        return result;
    }
}
