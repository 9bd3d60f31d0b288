/*
 * Stand-in for the Wear OS Data Layer of Google Play services (play-services-wearable), which
 * needs Google Play services on a paired watch and phone. Here both sides of this app run in one
 * process, and this package joins them: only the members that the app calls.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delivers each message off the calling thread to every listener added here and to each service
 * of the app whose MESSAGE_RECEIVED filter matches wear://node/path, created on the application
 * context as the system would start it. Events come from the paired peer.
 */
public class MessageClient {
    public interface OnMessageReceivedListener { void onMessageReceived(MessageEvent event); }
    static final String ACTION = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final Set<OnMessageReceivedListener> LISTENERS = new CopyOnWriteArraySet<>();
    static final ExecutorService DELIVERY = Executors.newCachedThreadPool();
    static final AtomicInteger SENT = new AtomicInteger();
    final Context context;
    MessageClient(Context context) { this.context = context.getApplicationContext(); }
    public Task<Void> addListener(OnMessageReceivedListener listener) { LISTENERS.add(listener); return Tasks.forResult(null); }
    public Task<Boolean> removeListener(OnMessageReceivedListener listener) { return Tasks.forResult(LISTENERS.remove(listener)); }
    /**
     * nodeId is never checked, so sends to an unknown node still succeed, unlike Play services,
     * which fails them; the task comes back complete with a local counter.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        MessageEvent event = new MessageEvent() {
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return data; }
            @Override public String getSourceNodeId() { return CapabilityClient.PEER.getId(); }
        };
        DELIVERY.execute(() -> deliver(nodeId, event));
        return Tasks.forResult(SENT.incrementAndGet());
    }
    void deliver(String nodeId, MessageEvent event) {
        // Listeners are called on the delivery thread, whereas Play services calls them on the
        // main thread by default.
        for (OnMessageReceivedListener listener : LISTENERS) listener.onMessageReceived(event);
        Intent intent = new Intent(ACTION, Uri.parse("wear://" + nodeId + event.getPath())).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                WearableListenerService service = (WearableListenerService) context.getClassLoader()
                        .loadClass(info.serviceInfo.name).getDeclaredConstructor().newInstance();
                service.attach(context); service.onCreate();
                try { service.onMessageReceived(event); } finally { service.onDestroy(); }
            } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
        }
    }
}
