/*
 * Receives watch requests on /pulse/request, runs each one through a new PhoneApi and replies to
 * the sending node on /pulse/response. Requests over 20000 bytes, or without a UUID-shaped id, are
 * dropped without any reply. Exceptions become an error field.
 */
package dev.sollanix.watch;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PhoneListener extends WearableListenerService {
    @Override public void onMessageReceived(MessageEvent event) {
        if (!event.getPath().equals("/pulse/request") || event.getData().length > 20_000) return; JSONObject response = new JSONObject();
        try { JSONObject request = new JSONObject(new String(event.getData(), "UTF-8")); String id = request.optString("id");
            if (!id.matches("[a-f0-9-]{36}")) return;
            response.put("id", id); response.put("result", new PhoneApi(this).handle(request.optString("route"), request.optJSONObject("body"))); }
        catch (Exception requestError) { try { response.put("error", requestError.getMessage() == null ? "No disponible" : requestError.getMessage()); } catch (Exception ignored) {} }
        // A reply over 90000 bytes loses its result but keeps the id, so the watch can still match
        // the error to its request.
        try { byte[] payload = response.toString().getBytes("UTF-8"); if (payload.length > 90_000) { response.remove("result"); response.put("error", "Respuesta muy grande para el reloj; consulta el resto en el celular"); payload = response.toString().getBytes("UTF-8"); }
            // Waits up to 10 seconds for delivery; send failures are ignored, and the watch then
            // gets no reply.
            Tasks.await(Wearable.getMessageClient(this).sendMessage(event.getSourceNodeId(), "/pulse/response", payload), 10, TimeUnit.SECONDS); } catch (Exception ignored) {}
    }
}
