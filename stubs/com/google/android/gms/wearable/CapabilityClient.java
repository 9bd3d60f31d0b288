/*
 * Stand-in for the Wear OS Data Layer of Google Play services (play-services-wearable), which
 * needs Google Play services on a paired watch and phone. Here both sides of this app run in one
 * process, and this package joins them: only the members that the app calls.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * The paired peer offers the capabilities listed in the app's android_wear_capabilities array
 * while it is in reach.
 */
public class CapabilityClient {
    public static final int FILTER_REACHABLE = 1;
    static final Node PEER = new Node() {
        @Override public String getId() { return "paired-node"; }
        @Override public boolean isNearby() { return true; }
    };
    static volatile boolean reachable = true;
    final Context context;
    CapabilityClient(Context context) { this.context = context.getApplicationContext(); }
    /**
     * The filter is ignored and the task comes back already complete, unlike Play services, where
     * FILTER_ALL also lists nodes that are out of reach.
     */
    public Task<CapabilityInfo> getCapability(String name, int filter) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        boolean offered = reachable && id != 0 && Arrays.asList(resources.getStringArray(id)).contains(name);
        Set<Node> nodes = offered ? Collections.singleton(PEER) : Collections.emptySet();
        return Tasks.forResult(() -> nodes);
    }
    /** The stand-in's own control, for tests: whether the paired phone is in reach. */
    public static void setPeerReachable(boolean value) { reachable = value; }
}
