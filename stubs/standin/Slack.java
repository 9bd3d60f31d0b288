/*
 * answer reads the workspace, matches the Bearer token against the bot and the users, and then
 * runs the method under the class lock against MESSAGES, which serve clears. auth.test and
 * users.info need no channel, while every other method must name the one DM that the caller
 * belongs to.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Slack Web API (https://slack.com/api/METHOD, form POST with a Bearer token)
 * and its avatar host, avatars.slack-edge.com, which can't be had here. It does the work of the
 * methods the phone calls (auth.test, conversations.info, conversations.history,
 * conversations.replies, chat.postMessage, users.info) on the workspace of a data file
 * (stubs/slack/workspace.json, or one a test gives, read at each request: team, users with their
 * tokens, one DM, a bot) and on the messages it keeps in memory. Failures answer ok:false with
 * Slack's error name. The avatar host serves the images beside workspace.json in stubs/slack.
 */
public final class Slack {
    public static final String API = "slack.com", AVATARS = "avatars.slack-edge.com";
    static final long STARTED = System.currentTimeMillis() / 1000;
    static final List<JSONObject> MESSAGES = new ArrayList<>();
    static int sent;
    private Slack() {}

    public static File shipped() { return new File(System.getProperty("standin.data"), "slack/workspace.json"); }

    /** Starts with no messages. */
    public static synchronized void serve(File workspace) throws Exception {
        MESSAGES.clear();
        HttpsFront.serve(exchange -> {
            try { HttpsFront.send(exchange, 200, "application/json", answer(workspace, exchange).toString().getBytes(StandardCharsets.UTF_8)); }
            catch (IOException error) { throw error; }
            catch (Exception error) { throw new IOException(error); }
        }, API);
        HttpsFront.serve(exchange -> {
            File image = new File(shipped().getParentFile(), exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9.-]", ""));
            if (image.isFile()) HttpsFront.send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            else HttpsFront.send(exchange, 404, "text/plain", new byte[0]);
        }, AVATARS);
    }

    static JSONObject answer(File workspace, HttpExchange exchange) throws Exception {
        JSONObject space = new JSONObject(new String(Files.readAllBytes(workspace.toPath()), StandardCharsets.UTF_8));
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ")) return error("not_authed");
        String token = authorization.substring(7);
        JSONObject bot = space.getJSONObject("bot"), caller = token.equals(bot.getString("token")) ? new JSONObject().put("id", bot.getString("user")).put("name", bot.getString("name")) : null;
        JSONArray users = space.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (token.equals(users.getJSONObject(i).getString("token"))) caller = users.getJSONObject(i);
        if (caller == null) return error("invalid_auth");
        String method = exchange.getRequestURI().getPath().replaceFirst("^/api/", "");
        if (method.equals("auth.test")) {
            JSONObject ok = ok().put("team", space.getString("team")).put("user", caller.getString("name")).put("user_id", caller.getString("id"));
            return caller.has("token") ? ok : ok.put("bot_id", bot.getString("id"));
        }
        if (method.equals("users.info")) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                // Returns only id, name and profile.image_192, far fewer fields than Slack's
                // users.info.
                if (user.getString("id").equals(form.get("user"))) return ok().put("user", new JSONObject().put("id", user.getString("id")).put("name", user.getString("name"))
                        .put("profile", new JSONObject().put("image_192", user.optString("image_192"))));
            }
            return error("user_not_found");
        }
        JSONObject dm = space.getJSONObject("dm");
        String me = caller.getString("id"), first = dm.getJSONArray("members").getString(0), second = dm.getJSONArray("members").getString(1);
        if (!dm.getString("id").equals(form.get("channel")) || !me.equals(first) && !me.equals(second)) return error("channel_not_found");
        // limit cuts the answer with no has_more or cursor, unlike Slack's history and replies,
        // which page their results; the default here is 100.
        int limit = form.containsKey("limit") ? Integer.parseInt(form.get("limit")) : 100;
        synchronized (Slack.class) {
            switch (method) {
                case "conversations.info": {
                    return ok().put("channel", new JSONObject().put("id", dm.getString("id")).put("is_im", true).put("user", me.equals(first) ? second : first).put("is_archived", dm.optBoolean("archived")));
                }
                case "conversations.history": {
                    JSONArray out = new JSONArray();
                    for (int i = MESSAGES.size() - 1; i >= 0 && out.length() < limit; i--) {
                        JSONObject message = MESSAGES.get(i);
                        if (message.has("thread_ts")) continue;
                        JSONObject top = new JSONObject(message.toString());
                        int replies = replies(message.getString("ts")).size() - 1;
                        if (replies > 0) top.put("reply_count", replies).put("thread_ts", message.getString("ts"));
                        out.put(top);
                    }
                    return ok().put("messages", out);
                }
                case "conversations.replies": {
                    List<JSONObject> thread = replies(String.valueOf(form.get("ts")));
                    if (thread.isEmpty()) return error("thread_not_found");
                    return ok().put("messages", new JSONArray(thread.subList(0, Math.min(limit, thread.size()))));
                }
                case "chat.postMessage": {
                    String text = form.getOrDefault("text", ""), thread = form.get("thread_ts");
                    if (dm.optBoolean("archived")) return error("is_archived");
                    if (text.isEmpty()) return error("no_text");
                    if (thread != null && replies(thread).isEmpty()) return error("thread_not_found");
                    JSONObject message = new JSONObject().put("type", "message").put("user", me).put("text", text)
                            .put("ts", String.format(Locale.ROOT, "%d.%06d", STARTED, ++sent));
                    if (form.containsKey("client_msg_id")) message.put("client_msg_id", form.get("client_msg_id"));
                    if (thread != null) message.put("thread_ts", thread);
                    MESSAGES.add(message);
                    return ok().put("channel", dm.getString("id")).put("ts", message.getString("ts")).put("message", message);
                }
                default: return error("unknown_method");
            }
        }
    }

    /** The parent with the ts, then its replies, oldest first; empty when there is no such parent. */
    static List<JSONObject> replies(String ts) throws Exception {
        List<JSONObject> thread = new ArrayList<>();
        for (JSONObject message : MESSAGES) {
            if (message.getString("ts").equals(ts) && !message.has("thread_ts")) thread.add(0, message);
            else if (ts.equals(message.optString("thread_ts"))) thread.add(message);
        }
        return thread.isEmpty() || thread.get(0).has("thread_ts") ? new ArrayList<>() : thread;
    }
    static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }
    static JSONObject error(String name) throws Exception { return new JSONObject().put("ok", false).put("error", name); }
}
