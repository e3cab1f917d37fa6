/*
 * Replacement of the embedded database runtime: opens and creates the app's database, an H2
 * file database in MSSQLServer mode at the path the app gives (H2 adds .mv.db to the name).
 */
package com.ianywhere.ultralitejni12;

import android.content.Context;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

public class DatabaseManager {

    public static ConfigFileAndroid createConfigurationFileAndroid(String path, Context context) {
        return new ConfigFileAndroid(path);
    }

    /** Fails when the database does not exist yet. */
    public static Connection connect(ConfigFileAndroid config) throws ULjException {
        if (!new File(config.path + ".mv.db").exists()) {
            throw new ULjException("Database not found: " + config.path);
        }
        return open(config);
    }

    /** Makes a new database with the runtime's own properties: its remote id and database id. */
    public static Connection createDatabase(ConfigFileAndroid config) throws ULjException {
        Connection conn = open(config);
        try (Statement st = conn.jdbc.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS " + Connection.INTERNAL);
            st.execute("CREATE TABLE " + Connection.INTERNAL + ".PROPERTIES(NAME VARCHAR(64) PRIMARY KEY, VAL VARCHAR(64))");
            st.execute("CREATE TABLE " + Connection.INTERNAL + ".DOWNLOADS(PUBLICATION VARCHAR(64) PRIMARY KEY, LAST_DOWNLOAD TIMESTAMP)");
            java.sql.PreparedStatement ps = conn.jdbc.prepareStatement(
                    "INSERT INTO " + Connection.INTERNAL + ".PROPERTIES VALUES (?, ?), (?, ?)");
            ps.setString(1, "ml_remote_id");
            ps.setString(2, UUID.randomUUID().toString());
            ps.setString(3, "global_database_id");
            ps.setString(4, String.valueOf(1 + new Random().nextInt(1000000)));
            ps.execute();
            conn.jdbc.commit();
        } catch (SQLException e) {
            throw new ULjException(e);
        }
        return conn;
    }

    private static Connection open(ConfigFileAndroid config) throws ULjException {
        try {
            Properties info = new Properties();
            info.setProperty("user", config.userName);
            info.setProperty("password", config.password);
            java.sql.Connection jdbc = org.h2.Driver.load().connect(
                    "jdbc:h2:file:" + config.path + ";MODE=MSSQLServer", info);
            jdbc.setAutoCommit(false);
            return new Connection(jdbc);
        } catch (SQLException e) {
            throw new ULjException(e);
        }
    }
}
