/*
 * Sends JSON requests from the watch to one paired phone over the Wearable message API and blocks
 * until the matching reply arrives. request registers the listener and picks a single reachable
 * phone that advertises the required capability. It then stores a future under a random id in
 * pending and sends an envelope on the request path. onMessageReceived completes that future when
 * a reply with the same id comes back on the response path. close unregisters the listener and
 * fails any requests still waiting.
 */
package dev.sollanix.watch;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public final class PhoneTransport implements MessageClient.OnMessageReceivedListener {
    final Context context;
    /**
     * Futures of in-flight requests, keyed by envelope id; a concurrent map because replies are
     * completed from the listener callback while request threads add and remove entries.
     */
    final Map<String, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    boolean listening;
    public PhoneTransport(Context context) {
        this.context = context.getApplicationContext();
    }
    /**
     * Registers this object as a message listener once per instance; the flag is set only after
     * registration succeeds, so a failed or timed-out await lets the next call try again.
     */
    public synchronized void listen() throws Exception {
        if (!listening) {
            Tasks.await(Wearable.getMessageClient(context).addListener(this), 10, TimeUnit.SECONDS);
            listening = true;
        }
    }
    /**
     * Blocks up to 10 seconds per Wearable task plus 55 seconds for the reply, so it has to run
     * off the main thread, where Tasks.await throws.
     */
    public JSONObject request(String route, JSONObject body) throws Exception {
        listen();
        CapabilityInfo capability = Tasks.await(
                Wearable.getCapabilityClient(context).getCapability("pulse_phone", CapabilityClient.FILTER_REACHABLE),
                10, TimeUnit.SECONDS
        );
        List<Node> nodes = new ArrayList<>(capability.getNodes());
        if (nodes.isEmpty()) throw new Exception("Instala y configura Codex Pulse en tu celular");
        // Nearby nodes sort first. A lone node is used as is, and a nearby node beside non-nearby
        // ones wins. If the top two nodes share the same nearby flag, both nearby or both not, the
        // call fails.
        nodes.sort((left, right) -> Boolean.compare(right.isNearby(), left.isNearby()));
        if (nodes.size() > 1 && nodes.get(0).isNearby() == nodes.get(1).isNearby()) {
            throw new Exception("Hay varios celulares: conecta solo el que usarás");
        }
        String id = UUID.randomUUID().toString();
        CompletableFuture<JSONObject> result = new CompletableFuture<>();
        // The future is registered before sending, so a fast reply cannot arrive before its entry
        // exists.
        pending.put(id, result);
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("id", id);
            envelope.put("route", route);
            if (body != null) envelope.put("body", body);
            Tasks.await(
                    Wearable.getMessageClient(context).sendMessage(
                            nodes.get(0).getId(), "/pulse/request", envelope.toString().getBytes("UTF-8")
                    ),
                    10, TimeUnit.SECONDS
            );
            JSONObject response = result.get(55, TimeUnit.SECONDS);
            if (response.has("error")) throw new Exception(response.optString("error"));
            return response.getJSONObject("result");
        } catch (TimeoutException error) {
            throw new Exception("Celular sin respuesta. Revisa Slack antes de reenviar.");
        } finally {
            pending.remove(id);
        }
    }
    @Override public void onMessageReceived(MessageEvent event) {
        if (!event.getPath().equals("/pulse/response")) return;
        try {
            // Replies on other paths, unparsable data and ids with no waiting request are all
            // ignored silently.
            JSONObject response = new JSONObject(new String(event.getData(), "UTF-8"));
            CompletableFuture<JSONObject> result = pending.get(response.optString("id"));
            if (result != null) result.complete(response);
        } catch (Exception ignored) {}
    }
    public void close() {
        if (listening) Wearable.getMessageClient(context).removeListener(this);
        // Callers blocked in request get an ExecutionException from get instead of sitting out the
        // full timeout.
        for (CompletableFuture<JSONObject> result : pending.values()) {
            result.completeExceptionally(new Exception("Reloj cerrado"));
        }
        pending.clear();
    }
}
