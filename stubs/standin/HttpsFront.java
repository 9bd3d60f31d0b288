/*
 * The first call to serve builds one server from the keystore, and later calls only add hosts,
 * with each host's latest handler replacing the earlier one; stop only unregisters names, so the
 * port stays bound for as long as the process runs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Front of the stand-in servers (PC bridge, Slack, update server), which can't be had here:
 * HTTPS on 127.0.0.1:443 with the build's certificate (system property standin.keystore), whose
 * names are those of stubs/hosts. Each stand-in serves the host names it registers; a request for
 * a host that none serves is dropped, as a stopped server's would be.
 */
public final class HttpsFront {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    static HttpsServer server;
    private HttpsFront() {}

    public static synchronized void serve(HttpHandler handler, String... hosts) throws Exception {
        if (server == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream input = new FileInputStream(System.getProperty("standin.keystore"))) { keys.load(input, PASSWORD); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", exchange -> {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
                HttpHandler served = HOSTS.get(host);
                if (served == null) exchange.close(); else served.handle(exchange);
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        for (String host : hosts) HOSTS.put(host, handler);
    }

    public static void stop(String... hosts) { for (String host : hosts) HOSTS.remove(host); }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
