/*
 * Starts the stand-ins of the app's outside servers: the sync server and the sign-in service.
 */
package standin;

public final class StandIns {
    public static void start() throws Exception {
        SyncServer.start();
        AuthServer.start();
    }

    public static void stop() throws Exception {
        SyncServer.stop();
        AuthServer.stop();
    }
}
