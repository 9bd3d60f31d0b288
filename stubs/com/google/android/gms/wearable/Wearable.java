/*
 * Stand-in for the Wear OS Data Layer of Google Play services (play-services-wearable), which
 * needs Google Play services on a paired watch and phone. Here both sides of this app run in one
 * process, and this package joins them: only the members that the app calls.
 */
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {}
    public static MessageClient getMessageClient(Context context) { return new MessageClient(context); }
    public static CapabilityClient getCapabilityClient(Context context) { return new CapabilityClient(context); }
}
