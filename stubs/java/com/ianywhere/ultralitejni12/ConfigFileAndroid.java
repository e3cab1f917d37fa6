/*
 * Replacement of the embedded database runtime: where the database file lives and how it is
 * opened or created.
 */
package com.ianywhere.ultralitejni12;

public class ConfigFileAndroid {
    final String path;
    String userName = "";
    String password = "";
    String creationString = "";

    ConfigFileAndroid(String path) {
        this.path = path;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCreationString(String creationString) {
        this.creationString = creationString;
    }
}
