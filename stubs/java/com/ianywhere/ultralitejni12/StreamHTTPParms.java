/*
 * Replacement of the embedded database runtime: where the sync server is.
 */
package com.ianywhere.ultralitejni12;

public class StreamHTTPParms {
    String host = "localhost";
    int port = 80;
    String urlSuffix = "";

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setURLSuffix(String urlSuffix) {
        this.urlSuffix = urlSuffix;
    }
}
