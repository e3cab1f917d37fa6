/*
 * Stand-in for the sync server: holds the central database, an H2 in-memory database named
 * after the publication (Moby2), built at start from the app's schema (res/raw/upgrade.sql)
 * and the central data file stubs/central-data.sql, and served by H2's TCP server on port 80
 * of the loopback address (-Dh2.bindAddress=127.0.0.1). The runtime replacement's
 * Connection.synchronize talks to it.
 */
package standin;

import org.h2.tools.Server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public final class SyncServer {
    public static final String CENTRAL_URL = "jdbc:h2:mem:Moby2;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static Server server;
    private static Connection central;

    public static synchronized void start() throws SQLException {
        if (server != null) return;
        central = connect();
        try (Statement st = central.createStatement()) {
            st.execute("RUNSCRIPT FROM 'src/main/res/raw/upgrade.sql' CHARSET 'UTF-8'");
            st.execute("RUNSCRIPT FROM 'stubs/central-data.sql' CHARSET 'UTF-8'");
        }
        server = Server.createTcpServer("-tcpPort", "80").start();
    }

    public static synchronized void stop() throws SQLException {
        if (server == null) return;
        server.stop();
        server = null;
        try (Statement st = central.createStatement()) {
            st.execute("SHUTDOWN");
        }
        central = null;
    }

    /** A connection of this process to the central database. */
    public static Connection connect() throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", "sa");
        info.setProperty("password", "");
        return org.h2.Driver.load().connect(CENTRAL_URL, info);
    }
}
