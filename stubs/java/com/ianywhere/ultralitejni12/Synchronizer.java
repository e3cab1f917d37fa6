/*
 * Replacement of the embedded database runtime: synchronization with the sync server that
 * holds the central database (the stand-in standin.SyncServer, reached with H2's TCP protocol
 * at the host and port of the stream parameters). It uploads what changed since the last
 * download in the tables the app writes, then downloads every row of every table, replacing
 * the local ones, in one local transaction.
 */
package com.ianywhere.ultralitejni12;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

final class Synchronizer {
    private static final String[] UPLOADED = {"TCRP_PRESENZE", "TCRP_REFETTORI_TURNI", "TCRP_UTENZE_TARIFFE", "TCRM_RELEASE"};
    private static final int CONNECTING = 1, SENDING = 4, FINISHING_UPLOAD = 5, UPLOAD_ACK = 6,
            RECEIVING = 7, DISCONNECTING = 12, DONE = 13, ERROR = 14;

    /**
     * The user name, script version and URL suffix of the parameters are never sent, unlike the
     * runtime, whose synchronization gives the sync server the user name and script version to
     * choose the server's scripts. Here the publication only names the central in-memory database.
     */
    static void synchronize(java.sql.Connection local, SyncParms parms) throws ULjException {
        SyncResult result = parms.getSyncResult();
        result.receivedRowCount = result.syncedTableCount = result.totalTableCount = 0;
        try {
            // the rows last downloaded, to tell what the app changed since
            try (Statement st = local.createStatement()) {
                for (String table : UPLOADED) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + sent(table) + " AS SELECT * FROM " + table + " WITH NO DATA");
                }
            }
            progress(parms, CONNECTING);
            StreamHTTPParms stream = parms.getStreamParms();
            Properties info = new Properties();
            info.setProperty("user", "sa");
            info.setProperty("password", "");
            try (java.sql.Connection central = org.h2.Driver.load().connect(
                    "jdbc:h2:tcp://" + stream.host + ":" + stream.port + "/mem:" + parms.publications, info)) {
                central.setAutoCommit(false);
                progress(parms, SENDING);
                for (String table : UPLOADED) {
                    upload(local, central, table);
                }
                progress(parms, FINISHING_UPLOAD);
                central.commit();
                progress(parms, UPLOAD_ACK);

                progress(parms, RECEIVING);
                List<String> tables = tables(local);
                result.totalTableCount = tables.size();
                for (String table : tables) {
                    result.receivedRowCount += download(central, local, table);
                    result.syncedTableCount++;
                }
                try (Statement st = local.createStatement()) {
                    for (String table : UPLOADED) {
                        st.execute("DELETE FROM " + sent(table));
                        st.execute("INSERT INTO " + sent(table) + " SELECT * FROM " + table);
                    }
                }
                try (PreparedStatement ps = local.prepareStatement(
                        "MERGE INTO " + Connection.INTERNAL + ".DOWNLOADS KEY (PUBLICATION) VALUES (?, ?)")) {
                    ps.setString(1, parms.publications);
                    ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    ps.execute();
                }
                local.commit();
                progress(parms, DISCONNECTING);
            }
            progress(parms, DONE);
        } catch (SQLException e) {
            try {
                local.rollback();
            } catch (SQLException ignored) {
            }
            progress(parms, ERROR);
            throw new ULjException(e);
        }
    }

    private static String sent(String table) {
        return Connection.INTERNAL + ".SENT_" + table;
    }

    private static void progress(SyncParms parms, int event) {
        // The observer's answer is ignored in this stub, so returning true does not stop the
        // synchronization, unlike the runtime, where true cancels it.
        if (parms.observer != null) parms.observer.syncProgress(event, parms.getSyncResult());
    }

    private static List<String> tables(java.sql.Connection local) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = local.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"BASE TABLE"})) {
            while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
        }
        return tables;
    }

    private static List<String> primaryKey(java.sql.Connection db, String table) throws SQLException {
        List<String> key = new ArrayList<>();
        try (ResultSet rs = db.getMetaData().getPrimaryKeys(null, "PUBLIC", table)) {
            while (rs.next()) key.add(rs.getString("COLUMN_NAME"));
        }
        return key;
    }

    /** Deletes centrally the rows deleted here, and writes the rows added or changed here. */
    private static void upload(java.sql.Connection local, java.sql.Connection central, String table) throws SQLException {
        List<String> key = primaryKey(local, table);
        String keyList = String.join(", ", key);
        try (Statement st = local.createStatement();
             ResultSet deleted = st.executeQuery("SELECT " + keyList + " FROM " + sent(table)
                     + " EXCEPT SELECT " + keyList + " FROM " + table);
             PreparedStatement delete = central.prepareStatement("DELETE FROM " + table + " WHERE "
                     + String.join(" = ? AND ", key) + " = ?")) {
            copyRows(deleted, delete);
        }
        try (Statement st = local.createStatement();
             ResultSet changed = st.executeQuery("SELECT * FROM " + table + " EXCEPT SELECT * FROM " + sent(table))) {
            try (PreparedStatement merge = central.prepareStatement("MERGE INTO " + table
                    + " (" + columns(changed.getMetaData()) + ") KEY (" + keyList + ") VALUES ("
                    + marks(changed.getMetaData().getColumnCount()) + ")")) {
                copyRows(changed, merge);
            }
        }
    }

    private static int download(java.sql.Connection central, java.sql.Connection local, String table) throws SQLException {
        try (Statement del = local.createStatement()) {
            del.execute("DELETE FROM " + table);
        }
        try (Statement st = central.createStatement();
             ResultSet rows = st.executeQuery("SELECT * FROM " + table);
             PreparedStatement insert = local.prepareStatement("INSERT INTO " + table + " ("
                     + columns(rows.getMetaData()) + ") VALUES (" + marks(rows.getMetaData().getColumnCount()) + ")")) {
            return copyRows(rows, insert);
        }
    }

    private static int copyRows(ResultSet rows, PreparedStatement target) throws SQLException {
        int n = 0;
        int count = rows.getMetaData().getColumnCount();
        while (rows.next()) {
            for (int i = 1; i <= count; i++) target.setObject(i, rows.getObject(i));
            target.addBatch();
            n++;
        }
        if (n > 0) target.executeBatch();
        return n;
    }

    private static String columns(ResultSetMetaData meta) throws SQLException {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) names.add(meta.getColumnName(i));
        return String.join(", ", names);
    }

    private static String marks(int n) {
        return String.join(", ", Collections.nCopies(n, "?"));
    }
}
