/*
 * Receives package installer results and stores the status, session id and a message in the
 * "updates" preferences. When the user must approve the install, it keeps the system confirmation
 * intent for takeConfirmation to hand out.
 */
package dev.sollanix.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class UpdateReceiver extends BroadcastReceiver {
    private static Intent confirmation;
    /**
     * Returns the stored intent and clears it, so each confirmation is handed out at most once;
     * null when none is waiting.
     */
    static synchronized Intent takeConfirmation() {
        Intent value = confirmation;
        confirmation = null; return value;
    }
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status falls back to 999, which matches neither checked status and records the
        // cancelled message; a missing session id is stored as -2.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 999);
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2);
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                .putInt("status", status)
                .putInt("resultSession", session)
                .putString("message", status == PackageInstaller.STATUS_SUCCESS ? "Actualización instalada"
                        : status == PackageInstaller.STATUS_PENDING_USER_ACTION ? "Confirma la instalación en Android"
                        : "Instalación cancelada o no disponible").apply();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) synchronized (UpdateReceiver.class) {
            confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
    }
}
