/*
 * Stand-in for the Wear OS Data Layer of Google Play services (play-services-wearable), which
 * needs Google Play services on a paired watch and phone. Here both sides of this app run in one
 * process, and this package joins them: only the members that the app calls.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Started by MessageClient for each message whose path its manifest filter names. */
public abstract class WearableListenerService extends Service {
    /**
     * Returns null, unlike the Play services service, which returns the binder that events are
     * delivered through.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    public void onMessageReceived(MessageEvent event) {}
    void attach(Context base) { attachBaseContext(base); }
}
