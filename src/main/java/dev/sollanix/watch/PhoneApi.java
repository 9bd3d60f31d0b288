/*
 * Answers requests relayed from the watch, chosen by route. handle sends each route to one of four
 * paths: a pass-through to the HTTPS bridge, Slack Web API calls for one direct-message
 * conversation, an avatar lookup, or serving an update package in 48000-byte chunks. Every Slack
 * call goes through slack, which posts a form with the stored user token and turns non-200
 * statuses and ok=false replies into exceptions. validate checks the stored channel and recipient
 * before history and send use them. The preferences hold the channel, recipient, bridge URL and
 * per-request send receipts, while the manifest cache, the verified-hash set and locks on
 * PhoneApi.class are shared across instances.
 */
package dev.sollanix.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneApi {
    final Context context;
    final SharedPreferences prefs;
    /**
     * Hashes of cached packages that have already passed the SHA-256 check. The set is static, so
     * the fresh PhoneApi built for each request still sees earlier checks; it starts empty in a
     * new process.
     */
    static final Set<String> verifiedUpdates = ConcurrentHashMap.newKeySet();
    /**
     * Manifest cached by relayRelease, with the wall-clock millisecond time it was fetched.
     */
    static JSONObject updateManifest;
    static long updateManifestAt;
    PhoneApi(Context context) { this.context = context.getApplicationContext(); prefs = this.context.getSharedPreferences("pulse", Context.MODE_PRIVATE); }
    /**
     * An unknown route raises an exception, and the listener sends its message back to the watch
     * as the error.
     */
    JSONObject handle(String route, JSONObject body) throws Exception {
        return switch (route) {
            case "/v1/snapshot", "/v1/history", "/v1/account-usage" -> bridge(route);
            case "/v1/dot" -> history(); case "/v1/dot/messages" -> send(body); case "/v1/avatar" -> avatar(); case "/v1/updates" -> UpdateFiles.manifest(); case "/v1/update-chunk" -> updateChunk(body); default -> throw new Exception("Operación no disponible"); }; }
    /**
     * Refetches the manifest when none is cached or the cached one is more than 60000 ms old, so a
     * call 61 s after the last fetch downloads it again. Being static synchronized, concurrent
     * requests share one fetch; the 'watch' release is then picked from it.
     */
    static synchronized JSONObject relayRelease() throws Exception {
        if (updateManifest == null || System.currentTimeMillis() - updateManifestAt > 60_000) {
            updateManifest = UpdateFiles.manifest(); updateManifestAt = System.currentTimeMillis(); }
        return UpdateFiles.release(updateManifest, "watch"); }
    /**
     * The watch must send the versionCode it is assembling. A mismatch means the published release
     * changed mid-transfer, and the request fails instead of mixing bytes from two packages.
     */
    synchronized JSONObject updateChunk(JSONObject body) throws Exception {
        JSONObject release = relayRelease();
        if (body == null || body.optInt("versionCode") != release.getInt("versionCode")) throw new Exception("La versión publicada cambió");
        int offset = body.optInt("offset", -1);
        // The offset must lie inside the file and on a chunk boundary, such as 96000 for the third
        // chunk; the -1 default rejects a missing offset.
        if (offset < 0 || offset >= release.getLong("size") || offset % 48000 != 0) throw new Exception("Fragmento inválido");
        // The cache path includes the versionCode, so each published version gets its own file and
        // every chunk request for it reads the same path.
        File cached = new File(context.getCacheDir(), "watch-update-v" + release.getInt("versionCode") + ".apk");
        // Download and verify the package once per published hash; later chunks are served from the cache.
        synchronized (PhoneApi.class) { if (!cached.exists() || cached.length() != release.getLong("size") || !verifiedUpdates.contains(release.getString("sha256"))) {
                UpdateFiles.download(cached, release, progress -> {});
                // On a hash mismatch the file is deleted, so the next request downloads again
                // instead of serving those bytes.
                if (!UpdateFiles.hash(cached).equals(release.getString("sha256"))) { cached.delete(); throw new Exception("Descarga inválida"); }
                // The hash is recorded only after it matches. In a new process the set is empty,
                // so the cached file is downloaded and checked once more before it is served.
                verifiedUpdates.add(release.getString("sha256")); } }
        // The last chunk is shorter: for a 100000-byte package, offset 96000 yields a 4000-byte
        // chunk.
        byte[] chunk = new byte[(int) Math.min(48000L, release.getLong("size") - offset)];
        try (RandomAccessFile packageFile = new RandomAccessFile(cached, "r")) { packageFile.seek(offset); packageFile.readFully(chunk); }
        JSONObject response = new JSONObject(); response.put("offset", offset); response.put("size", release.getLong("size")); response.put("sha256", release.getString("sha256")); response.put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)); return response; }
    /**
     * Reads in 4096-byte blocks and checks the total after each write. It fails as soon as more
     * than max bytes have arrived, so at most max plus one block is buffered before rejecting.
     */
    byte[] read(InputStream input, int max) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; for (int n; (n = input.read(buffer)) != -1;) { out.write(buffer, 0, n); if (out.size() > max) throw new Exception("Respuesta demasiado grande"); } return out.toByteArray(); }
    /**
     * Calls a Slack Web API method as a form POST with the stored token. Only tokens starting with
     * xoxp- are accepted; any other value, including an empty one, fails before a connection is
     * opened.
     */
    JSONObject slack(String method, Map<String, String> values) throws Exception {
        String token = Secrets.get(context, "slackToken");
        if (!token.startsWith("xoxp-")) throw new Exception("Configura el User OAuth Token en el celular");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://slack.com/api/" + method).openConnection();
        // Redirects are not followed, so any redirect surfaces as a non-200 status error.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Keys and values are URL-encoded in map iteration order, which for params is the order
        // the caller passed them.
        try { StringBuilder form = new StringBuilder(); for (Map.Entry<String, String> value : values.entrySet()) { if (form.length() > 0) form.append('&'); form.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value.getValue(), "UTF-8")); }
            try (OutputStream output = connection.getOutputStream()) { output.write(form.toString().getBytes("UTF-8")); }
            // The 429 message here and the ok=false message below carry the "Slack pide" and
            // "Slack:" prefixes that send checks to tell a definite rejection from an unknown
            // outcome.
            int code = connection.getResponseCode(); if (code == 429) throw new Exception("Slack pide esperar " + connection.getHeaderField("Retry-After") + " segundos"); if (code != 200) throw new Exception("Slack no disponible (" + code + ")");
            // Slack can answer HTTP 200 with ok=false, so the body's ok flag decides success.
            // Bodies over 1000000 bytes are rejected.
            try (InputStream input = connection.getInputStream()) { JSONObject response = new JSONObject(new String(read(input, 1_000_000), "UTF-8")); if (!response.optBoolean("ok")) throw new Exception("Slack: " + response.optString("error", "no disponible")); return response; }
        } finally { connection.disconnect(); } }
    /**
     * Pairs the arguments as key, value, key, value; if a key repeats, the later value wins.
     */
    Map<String, String> params(String... values) { Map<String, String> output = new LinkedHashMap<>(); for (int i = 0; i < values.length; i += 2) output.put(values[i], values[i + 1]); return output; }
    /**
     * The channel must look like a D-prefixed direct-message ID and the recipient like a U or W
     * user ID. The token must not belong to a bot, and Slack must report the channel as an IM with
     * that same user. This costs two Slack calls on every use.
     */
    JSONObject validate() throws Exception {
        String channel = prefs.getString("channel", ""), user = prefs.getString("dotUser", ""); if (!channel.matches("D[A-Z0-9]+") || !user.matches("[UW][A-Z0-9]+")) throw new Exception("Configura el DM privado de Ver en el celular");
        JSONObject auth = slack("auth.test", params()); if (auth.has("bot_id")) throw new Exception("Usa un token de usuario para hablar con tu Dot como tú");
        JSONObject info = slack("conversations.info", params("channel", channel)).getJSONObject("channel"); if (!info.optBoolean("is_im") || !user.equals(info.optString("user"))) throw new Exception("El canal no coincide con el destinatario elegido");
        JSONObject result = new JSONObject(); result.put("workspace", auth.optString("team")); result.put("sender", auth.optString("user")); result.put("channel", channel); result.put("recipient", user); return result; }
    /**
     * Without a token, history returns a disconnected placeholder instead of failing. Otherwise it
     * validates and fetches 15 messages, which conversations.history lists newest first; the loop
     * below walks them backwards into oldest-first order.
     */
    JSONObject history() throws Exception {
        if (Secrets.get(context, "slackToken").isEmpty()) { JSONObject output = new JSONObject(); output.put("connected", false); output.put("name", "Ver"); output.put("messages", new JSONArray()); output.put("note", "Configura Slack en Codex Pulse del celular"); return output; }
        validate(); JSONObject response = slack("conversations.history", params("channel", prefs.getString("channel", ""), "limit", "15")); JSONArray raw = response.getJSONArray("messages"); JSONArray output = new JSONArray(); String user = prefs.getString("dotUser", "");
        // Messages from the stored recipient are labeled Ver and all others Tú; long text is cut
        // by shortText.
        for (int i = raw.length() - 1; i >= 0; i--) { JSONObject message = raw.getJSONObject(i); JSONObject value = new JSONObject(); String text = shortText(message.optString("text")); value.put("id", message.optString("ts")); value.put("text", text); value.put("sender", user.equals(message.optString("user")) ? "Ver" : "Tú"); output.put(value); }
        // Only the first thread with replies is expanded.
        for (int i = 0; i < raw.length(); i++) { JSONObject parent = raw.getJSONObject(i); if (parent.optInt("reply_count") > 0) { JSONObject replies = slack("conversations.replies", params("channel", prefs.getString("channel", ""), "ts", parent.optString("ts"), "limit", "15")); JSONArray messages = replies.optJSONArray("messages"); if (messages != null) for (int j = 1; j < messages.length(); j++) { JSONObject message = messages.getJSONObject(j); JSONObject value = new JSONObject(); value.put("id", message.optString("ts")); value.put("text", shortText(message.optString("text"))); value.put("sender", user.equals(message.optString("user")) ? "Ver" : "Tú"); output.put(value); } break; } }
        // Top-level messages and thread replies are merged through a TreeMap keyed by ts. This
        // drops duplicate IDs and orders the result by the ts string. Replies are read from index
        // 1 because conversations.replies lists the parent first, and the parent is already among
        // the top-level messages.
        Map<String, JSONObject> unique = new TreeMap<>(); for (int i = 0; i < output.length(); i++) { JSONObject value = output.getJSONObject(i); unique.put(value.getString("id"), value); } JSONArray ordered = new JSONArray(); for (JSONObject value : unique.values()) ordered.put(value); JSONObject result = new JSONObject(); result.put("connected", true); result.put("name", "Ver"); result.put("messages", ordered); return result; }
    JSONObject send(JSONObject body) throws Exception {
        // requestId must be a 36-character string of lowercase hex digits and dashes, UUID-shaped.
        // It is sent as Slack's client_msg_id and keys both the receipt and the pending marker.
        if (body == null) throw new Exception("Mensaje vacío"); String text = body.optString("text").trim(), id = body.optString("requestId"); if (text.isEmpty() || text.length() > 4000 || !id.matches("[a-f0-9-]{36}")) throw new Exception("Mensaje inválido");
        // A stored receipt makes retries idempotent; a pending marker blocks resending when the outcome is unknown.
        synchronized (PhoneApi.class) { String existing = prefs.getString("sent-" + id, ""); if (!existing.isEmpty()) return new JSONObject(existing); if (prefs.getBoolean("pending-" + id, false)) throw new Exception("Envío previo sin confirmar. Revisa el DM de Ver en Slack antes de repetirlo."); validate(); prefs.edit().putBoolean("pending-" + id, true).commit();
            // On success, one synchronous commit removes the pending marker and stores the
            // receipt, so a retry with the same requestId returns this same ts. On failure, only
            // messages starting "Slack:" or "Slack pide" clear the marker, since Slack answered
            // and the post was refused. Timeouts and other statuses keep the marker, so the next
            // retry asks the user to check first.
            try { JSONObject response = slack("chat.postMessage", params("channel", prefs.getString("channel", ""), "text", text, "client_msg_id", id)); JSONObject value = new JSONObject(); value.put("accepted", true); value.put("id", response.getString("ts")); prefs.edit().remove("pending-" + id).putString("sent-" + id, value.toString()).commit(); return value; }
            catch (Exception requestError) { if (requestError.getMessage() != null && (requestError.getMessage().startsWith("Slack:") || requestError.getMessage().startsWith("Slack pide"))) prefs.edit().remove("pending-" + id).commit(); throw requestError; } } }
    /**
     * Prefers an avatar file chosen on the phone. Otherwise it fetches the recipient's Slack
     * profile image, using image_192 and falling back to image_72. Both paths cap the image at
     * 60000 bytes.
     */
    JSONObject avatar() throws Exception {
        File chosen = new File(context.getFilesDir(), "ver-avatar.webp");
        if (chosen.exists()) { byte[] image; try (InputStream input = new FileInputStream(chosen)) { image = read(input, 60_000); } JSONObject value = new JSONObject(); value.put("base64", Base64.encodeToString(image, Base64.NO_WRAP)); value.put("source", "Avatar elegido en tu celular"); return value; }
        String user = prefs.getString("dotUser", ""); if (!user.matches("[UW][A-Z0-9]+")) throw new Exception("Ver sin vincular"); JSONObject profile = slack("users.info", params("user", user)).getJSONObject("user").getJSONObject("profile"); String candidate = profile.optString("image_192", profile.optString("image_72")); URI imageUri = new URI(candidate); String host = imageUri.getHost();
        // Because && binds tighter than ||, the host test fails only when all four host forms
        // miss. The endsWith checks include the leading dot, so a host such as notslack.com does
        // not match.
        if (!"https".equals(imageUri.getScheme()) || host == null || !host.equals("slack-edge.com") && !host.endsWith(".slack-edge.com") && !host.equals("slack.com") && !host.endsWith(".slack.com")) throw new Exception("Avatar Slack no disponible");
        // Redirects are not followed, so a redirected image counts as unavailable instead of being
        // fetched from an unchecked host.
        HttpURLConnection connection = (HttpURLConnection) new URL(candidate).openConnection(); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setInstanceFollowRedirects(false); try { if (connection.getResponseCode() != 200) throw new Exception("Avatar no disponible"); byte[] image; try (InputStream input = connection.getInputStream()) { image = read(input, 60_000); } JSONObject value = new JSONObject(); value.put("base64", Base64.encodeToString(image, Base64.NO_WRAP)); value.put("source", "Perfil Slack del contacto de Ver"); return value; } finally { connection.disconnect(); } }
    /**
     * Forwards the route as a GET to the configured bridge URL with the bridge token. The URL must
     * be HTTPS, have a host and carry no user info.
     */
    JSONObject bridge(String route) throws Exception {
        String url = prefs.getString("url", "https://relay.host.example"); URI bridge = new URI(url); if (!"https".equals(bridge.getScheme()) || bridge.getHost() == null || bridge.getUserInfo() != null) throw new Exception("El puente requiere HTTPS");
        // History replies with more than 150 samples are downsampled. For 400 samples, step is
        // ceil(400/150)=3, so indices 0, 3, …, 399 are kept, giving 134 points; the last sample is
        // kept even when it falls off-step. A kept point connects only if every adjacent pair
        // since the previous kept point is at most 180000 ms apart and has the same windows.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + route).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setRequestProperty("Authorization", "Bearer " + Secrets.get(context, "bridgeToken")); try { if (connection.getResponseCode() != 200) throw new Exception("Puente del PC no disponible o código incorrecto"); try (InputStream input = connection.getInputStream()) { JSONObject response = new JSONObject(new String(read(input, 4_000_000), "UTF-8")); if (route.equals("/v1/history")) { JSONArray samples = response.optJSONArray("samples"); if (samples != null && samples.length() > 150) response.put("samples", reduceHistory(samples)); } return response; } } finally { connection.disconnect(); } }
    // Downsamples to about 150 points; a point connects to the previous one only if no gap or window reset lies between them.
    JSONArray reduceHistory(JSONArray samples) throws Exception { JSONArray output = new JSONArray(); int step = (int) Math.ceil(samples.length() / 150.0d), lastIndex = -1; for (int i = 0; i < samples.length(); i++) { if (i % step != 0 && i != samples.length() - 1) continue; JSONObject selected = new JSONObject(samples.getJSONObject(i).toString()); boolean connect = lastIndex >= 0; for (int j = Math.max(1, lastIndex + 1); j <= i && connect; j++) { JSONObject older = samples.getJSONObject(j - 1), newer = samples.getJSONObject(j); long interval = Instant.parse(newer.getString("observedAt")).toEpochMilli() - Instant.parse(older.getString("observedAt")).toEpochMilli(); connect = interval <= 180_000 && windowEpochs(older).equals(windowEpochs(newer)); } selected.put("connectPrevious", connect); output.put(selected); lastIndex = i; } return output; }
    /**
     * Maps each window id to its resetsAt, with 0 when absent. Using a TreeMap makes equals ignore
     * array order, so two samples match only when they list the same window ids with the same
     * reset times.
     */
    Map<String, Long> windowEpochs(JSONObject sample) throws Exception { Map<String, Long> output = new TreeMap<>(); JSONArray windows = sample.getJSONArray("windows"); for (int i = 0; i < windows.length(); i++) { JSONObject window = windows.getJSONObject(i); output.put(window.getString("id"), window.optLong("resetsAt")); } return output; }
    /**
     * Keeps the first 2000 characters and appends a marker, so the result can exceed 2000 by the
     * marker's length.
     */
    String shortText(String value) { return value.length() > 2000 ? value.substring(0, 2000) + "… [continúa en Slack]" : value; }
}
