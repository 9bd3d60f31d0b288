/*
 * The pairing code and the file are looked up on every request; a wrong or missing Bearer code
 * gets 401 before the path is checked, so only paired callers ever see 404 for an unknown path.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the PC bridge (the Windows app behind the phone's bridge URL: https://pulse.example,
 * the one PhoneActivity stores, else https://relay.host.example), which can't be had here. Serves
 * /v1/snapshot, /v1/history and /v1/account-usage from snapshot.json, history.json and
 * account-usage.json of its data folder (stubs/bridge/data, or one a test gives), to requests
 * bearing the pairing code of that folder's pairing.json; others get 401.
 * The files are read at each request, so they can be changed while it runs.
 */
public final class Bridge {
    public static final String HOST = "relay.host.example", STORED_HOST = "pulse.example";
    static final Map<String, String> FILES = Map.of("/v1/snapshot", "snapshot.json", "/v1/history", "history.json", "/v1/account-usage", "account-usage.json");
    private Bridge() {}

    public static File shipped() { return new File(System.getProperty("standin.data"), "bridge/data"); }

    public static void serve(File data) throws Exception {
        HttpsFront.serve(exchange -> {
            String code = code(data);
            String file = FILES.get(exchange.getRequestURI().getPath());
            if (!("Bearer " + code).equals(exchange.getRequestHeaders().getFirst("Authorization"))) HttpsFront.send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            else if (file == null || !new File(data, file).exists()) HttpsFront.send(exchange, 404, "application/json", "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
            else HttpsFront.send(exchange, 200, "application/json", Files.readAllBytes(new File(data, file).toPath()));
        }, HOST, STORED_HOST);
    }

    /** The pairing code of data/pairing.json; none matches while that file is missing or unreadable. */
    static String code(File data) {
        try { return new JSONObject(new String(Files.readAllBytes(new File(data, "pairing.json").toPath()), StandardCharsets.UTF_8)).getString("code"); }
        catch (Exception error) { return "\n"; }
    }
}
