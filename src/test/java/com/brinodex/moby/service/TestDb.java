package com.brinodex.moby.service;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The app's local database, as the runtime replacement holds it, for a test's own reads and writes. */
public final class TestDb {
    public static java.sql.Connection jdbc() throws Exception {
        Field f = com.ianywhere.ultralitejni12.Connection.class.getDeclaredField("jdbc");
        f.setAccessible(true);
        return (java.sql.Connection) f.get(Database.conn);
    }

    public static ResultSet query(String sql) throws Exception {
        return jdbc().createStatement().executeQuery(sql);
    }

    public static void execute(String sql) throws Exception {
        java.sql.Connection c = jdbc();
        c.createStatement().execute(sql);
        c.commit();
    }
}
