/*
 * Stand-in for the sign-in service: an HTTPS server on port 8995 of the loopback address, with
 * its own self-signed key for auth-server.example (stubs/auth-server.p12; the app trusts its
 * certificate, res/raw/multiutilitycard_it). GET /mobileAuth?OP=CHECK answers
 * OK_AUTHENTICATION:<token>:<ml user> for a token and password listed in stubs/auth-tokens.txt
 * and KO_AUTHENTICATION otherwise; OP=CONFIRMED records the token as confirmed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AuthServer {
    public static final int PORT = 8995;
    /** Tokens whose setup the app confirmed. */
    public static final Set<String> CONFIRMED = ConcurrentHashMap.newKeySet();
    private static final char[] KEY_PASSWORD = "standin".toCharArray();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        Map<String, String[]> tokens = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/auth-tokens.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) tokens.put(f[0], f);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/auth-server.p12")) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/mobileAuth", exchange -> answer(exchange, tokens));
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange, Map<String, String[]> tokens) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String[] known = tokens.get(q.getOrDefault("TOKEN", ""));
        boolean valid = known != null && known[1].equals(q.get("PWD"));
        String body;
        if ("CHECK".equals(q.get("OP"))) {
            body = valid ? "OK_AUTHENTICATION:" + known[0] + ":" + known[2] : "KO_AUTHENTICATION";
        } else if ("CONFIRMED".equals(q.get("OP")) && valid) {
            CONFIRMED.add(known[0]);
            body = "OK_CONFIRMED";
        } else {
            body = "KO_" + q.get("OP");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
