/*
 * Resolves each request path against the folder through HttpsFront under HOST; built() reads that
 * folder from the standin.updates property.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the update server (https://downloads.example), which can't be had here: a static
 * file server for a folder, 404 for what it lacks. The build fills target/update-server with
 * updates/latest.json and the phone and watch APKs, packaged by aapt from stubs/updates and signed
 * by a test key (target/update-signing.p12); tests may serve a copy they change.
 */
public final class UpdateServer {
    public static final String HOST = "downloads.example";
    private UpdateServer() {}

    public static File built() { return new File(System.getProperty("standin.updates")); }

    public static void serve(File folder) throws Exception {
        HttpsFront.serve(exchange -> {
            File file = new File(folder, exchange.getRequestURI().normalize().getPath());
            if (file.isFile()) HttpsFront.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            else HttpsFront.send(exchange, 404, "text/plain", new byte[0]);
        }, HOST);
    }

    public static void stop() { HttpsFront.stop(HOST); }
}
