/*
 * Checks a remote manifest for a newer build for this device type, downloads and verifies that
 * APK, and hands it to Android's PackageInstaller as a session. Network and install work run on a
 * single background worker thread and post results back to the UI thread, where render recomputes
 * the button states, the progress bar and the keep-screen-on flag. The session id, wanted version
 * and cached manifest live in the "updates" shared preferences, so reopening the screen can resume
 * waiting on a session started earlier. While resumed, a half-second poll forwards confirmation
 * intents from UpdateReceiver and ends the busy state when the install finishes or a result is
 * stored.
 */
package dev.sollanix.watch;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UpdatesActivity extends Activity {
    Button check, update;
    TextView status, details;
    ProgressBar progress;
    JSONObject release;
    /**
     * busy gates both check and install, so a second tap returns early; resumed keeps the poll
     * from starting activities while the screen is paused.
     */
    boolean busy = false, resumed;
    /**
     * active is -1 when no install session is known; wanted is the versionCode the installed app
     * must reach for the install to count as done.
     */
    int active = -1, wanted;
    long started;
    /**
     * phase keeps the last label so the poll can append the elapsed seconds under it.
     */
    String phase = "";
    final Handler handler = new Handler();
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Polls twice a second while resumed: forwards install confirmations and tracks the running session.
    final Runnable poll = new Runnable() { @Override public void run() {
        if (!resumed) return;
        Intent confirm = UpdateReceiver.takeConfirmation();
        if (confirm != null) try { startActivity(confirm); } catch (Exception e) { label("Abre de nuevo Actualizaciones para continuar"); }
        if (busy && active >= 0) {
            // Completion is judged by installed version, not by the session result: with wanted
            // 42, an installed 42 ends the wait even if no result broadcast was seen.
            if (UpdateFiles.installed(UpdatesActivity.this) >= wanted) { busy = false; prefs().edit().remove("activeSession").apply(); label("Actualización completada"); }
            else if (prefs().getInt("resultSession", -2) == active && prefs().getInt("status", 999) > 0 && prefs().getInt("status", 999) != 999) { busy = false; label(prefs().getString("message", "Instalación cancelada")); prefs().edit().remove("activeSession").apply(); }
            else status.setText(phase + "\n" + ((SystemClock.elapsedRealtime() - started) / 1000) + " s");
            // Runs on every tick while busy so the buttons and screen flag follow the state the
            // poll just changed.
            render();
        }
        // Reposts itself; onPause removes the pending callback and onResume starts it again.
        handler.postDelayed(this, 500);
    }};

    /**
     * Converts dp to pixels, e.g. density 2.0 turns dp(24) into 48.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    void label(String s) { phase = s; status.setText(s); }
    SharedPreferences prefs() { return getSharedPreferences("updates", MODE_PRIVATE); }
    Button button(LinearLayout box, String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setTextSize(14); b.setAllCaps(false); b.setMinHeight(dp(48));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.setMargins(0, dp(4), 0, dp(4)); box.addView(b, p); b.setOnClickListener(v -> action.run()); return b;
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Color.BLACK);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL);
        // On the watch target the side padding is 15% of the screen width, e.g. 60 px on a 400 px
        // screen.
        int side = UpdateFiles.target(this).equals("watch") ? (int)(getResources().getDisplayMetrics().widthPixels * 0.15f) : dp(24);
        box.setPadding(side, dp(36), side, dp(40)); scroll.addView(box); setContentView(scroll);
        TextView title = new TextView(this); title.setText("ACTUALIZACIONES"); title.setTextColor(Color.WHITE); title.setTextSize(16); title.setGravity(Gravity.CENTER); box.addView(title);
        details = new TextView(this); details.setTextColor(Color.LTGRAY); details.setGravity(Gravity.CENTER); details.setTextSize(13); box.addView(details);
        status = new TextView(this); status.setTextSize(14); status.setTextColor(Color.WHITE); status.setGravity(Gravity.CENTER); status.setPadding(0, dp(12), 0, dp(8)); box.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); box.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(16)));
        check = button(box, "Buscar actualización", this::check); update = button(box, "Actualizar ahora", this::install); button(box, "Inicio", this::finish);
        // started is reset, so the seconds counter after a restart counts from reopening, not from
        // the original install.
        active = prefs().getInt("activeSession", -1); wanted = prefs().getInt("wanted", 0); started = SystemClock.elapsedRealtime();
        // Three cases: an earlier session already reached wanted, there is no live session
        // (rebuild release from the cached manifest and check again), or a session still exists
        // and the screen waits for Android.
        if (active >= 0 && UpdateFiles.installed(this) >= wanted) { prefs().edit().remove("activeSession").apply(); label("Actualización completada"); }
        else if (active < 0 || getPackageManager().getPackageInstaller().getSessionInfo(active) == null) { try { release = UpdateFiles.release(new JSONObject(prefs().getString("manifest", "{}")), UpdateFiles.target(this)); } catch (Exception ignored) {} check(); }
        else { busy = true; label("Esperando a Android"); }
        render();
    }
    void render() {
        // optInt yields 0 when versionCode is missing, so such a release never enables the update
        // button.
        check.setEnabled(!busy); update.setEnabled(!busy && release != null && release.optInt("versionCode") > UpdateFiles.installed(this));
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        details.setText("Instalada: " + UpdateFiles.installed(this) + (release == null ? "" : " · disponible: " + release.optInt("versionCode")) + "\nupdates.example");
        if (busy) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * shutdown lets a running task finish but the executor accepts no new ones.
     */
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
    @Override protected void onPause() { super.onPause(); resumed = false; handler.removeCallbacks(poll); }
    @Override protected void onResume() { super.onResume(); resumed = true; handler.post(poll); }

    void check() {
        // busy is set before the task is queued, so taps during a check do nothing.
        if (busy) return; busy = true; progress.setIndeterminate(true); label("Consultando versiones…"); render();
        worker.execute(() -> {
            try {
                JSONObject m = UpdateTransfer.manifest(this), r = UpdateFiles.release(m, UpdateFiles.target(this));
                // The manifest is cached so onCreate can rebuild the release without a network
                // call.
                prefs().edit().putString("manifest", m.toString()).putLong("checkedAt", System.currentTimeMillis()).apply();
                // Fields are changed only inside runOnUiThread, keeping them on the thread render
                // and the poll use.
                runOnUiThread(() -> { busy = false; release = r; label(r.optInt("versionCode") > UpdateFiles.installed(this) ? "Nueva versión disponible\n" + r.optString("notes") : "Tienes la versión más reciente"); render(); });
            } catch (Exception e) { runOnUiThread(() -> { busy = false; label("No se pudo consultar. Revisa la conexión y vuelve a intentar."); render(); }); }
        });
    }

    void install() {
        if (busy || release == null) return;
        // Without install permission the user is sent to this package's settings page, and the
        // method returns so the install must be tapped again after granting.
        if (!getPackageManager().canRequestPackageInstalls()) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); label("Autoriza Codex Pulse y vuelve a Actualizar"); }
            catch (Exception e) { label("Este dispositivo no ofrece el permiso de instalación"); }
            return;
        }
        // The worker installs this snapshot of the release, and wanted records its version for the
        // completion check. active is cleared until the new session exists, so the poll can't take
        // an earlier session's result for this one.
        JSONObject selected = release; wanted = selected.optInt("versionCode"); active = -1; busy = true; started = SystemClock.elapsedRealtime(); progress.setIndeterminate(false); progress.setProgress(0); label("Descargando · 0 %"); render();
        worker.execute(() -> {
            // id stays -1 until a session exists, so the catch abandons only a session that was
            // really created; the cache file has a fixed name and is overwritten each run.
            int id = -1; PackageInstaller installer = getPackageManager().getPackageInstaller(); File file = new File(getCacheDir(), "pulse-update.apk");
            try {
                UpdateTransfer.download(this, file, selected, p -> runOnUiThread(() -> { progress.setProgress(p); label("Descargando · " + p + " %"); }));
                runOnUiThread(() -> { progress.setIndeterminate(true); label("Verificando APK y firma…"); });
                // Verification runs before any session is created, so a bad file throws straight
                // into the catch with nothing to abandon.
                UpdateFiles.verify(this, file, selected, UpdateFiles.target(this));
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName()); params.setSize(file.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                // commit() writes synchronously, so the session id and wanted version are stored
                // before the session is committed; status 999 marks no result yet, which the poll
                // treats as still pending.
                id = installer.createSession(params); active = id; prefs().edit().putInt("activeSession", id).putInt("wanted", wanted).putInt("status", 999).commit();
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    // The APK streams must be closed before the session can be committed.
                    try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                        // Copies in 64 KiB chunks; fsync flushes the written data to disk before
                        // the stream closes.
                        byte[] buffer = new byte[65536]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); session.fsync(out);
                    }
                    // The session id serves as the request code, so each session gets its own
                    // PendingIntent; FLAG_MUTABLE lets the installer add its status extras to the
                    // broadcast.
                    runOnUiThread(() -> label("Android verifica la actualización\nConfirma cuando lo solicite")); session.commit(PendingIntent.getBroadcast(this, id, new Intent(this, UpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                }
            } catch (Exception e) {
                // The inner try keeps a failed abandon from skipping the cleanup and the UI reset
                // below.
                try { if (id >= 0) installer.abandonSession(id); } catch (Exception ignored) {}
                file.delete(); prefs().edit().remove("activeSession").apply(); runOnUiThread(() -> { busy = false; label("No se instaló: " + e.getMessage()); render(); });
            }
        });
    }
}
