/*
 * Replacement of the embedded database runtime: a connection to the app's database. It hands
 * the app's SQL to H2 after Dialect has put it in a form H2 takes. The runtime keeps its own
 * tables (properties, download times) in a schema of its own, out of the app's reach.
 */
package com.ianywhere.ultralitejni12;

import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

public class Connection {
    static final String INTERNAL = "ULTRALITE";
    final java.sql.Connection jdbc;

    Connection(java.sql.Connection jdbc) {
        this.jdbc = jdbc;
    }

    public PreparedStatement prepareStatement(String sql) throws ULjException {
        return new PreparedStatement(ULjException.of(() -> jdbc.prepareStatement(Dialect.translate(sql))));
    }

    public String getDatabaseProperty(String name) throws ULjException {
        String value = ULjException.of(() -> {
            try (java.sql.PreparedStatement ps = jdbc.prepareStatement(
                    "SELECT VAL FROM " + INTERNAL + ".PROPERTIES WHERE NAME = ?")) {
                ps.setString(1, name);
                java.sql.ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        });
        if (value == null) throw new ULjException("Unknown database property " + name);
        return value;
    }

    /** The time of the publication's last download, 1900-01-01 when there was none. */
    public Date getLastDownloadTime(String publication) throws ULjException {
        return ULjException.of(() -> {
            try (java.sql.PreparedStatement ps = jdbc.prepareStatement(
                    "SELECT LAST_DOWNLOAD FROM " + INTERNAL + ".DOWNLOADS WHERE PUBLICATION = ?")) {
                ps.setString(1, publication);
                java.sql.ResultSet rs = ps.executeQuery();
                if (rs.next()) return new Date(rs.getTimestamp(1).getTime());
                Calendar never = Calendar.getInstance();
                never.clear();
                never.set(1900, Calendar.JANUARY, 1);
                return never.getTime();
            }
        });
    }

    public void commit() throws ULjException {
        ULjException.of(() -> { jdbc.commit(); return null; });
    }

    public void rollback() throws ULjException {
        ULjException.of(() -> { jdbc.rollback(); return null; });
    }

    public void checkpoint() throws ULjException {
        ULjException.of(() -> {
            try (Statement st = jdbc.createStatement()) {
                return st.execute("CHECKPOINT");
            }
        });
    }

    public SyncParms createSyncParms(int streamType, String userName, String scriptVersion) {
        return new SyncParms(userName, scriptVersion);
    }

    public void synchronize(SyncParms parms) throws ULjException {
        Synchronizer.synchronize(jdbc, parms);
    }
}
