package dev.sollanix.watch;

import static dev.sollanix.watch.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.UpdateServer;

/** UpdatesActivity on phone and watch against the update-server stand-in; the test plays Android's installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();
    File updates;

    @Before public void serveReleasesToTheInstalledFirstVersion() throws Exception {
        updates = folder.newFolder("updates");
        for (File file : new File(UpdateServer.built(), "updates").listFiles()) Files.copy(file.toPath(), new File(updates, file.getName()).toPath());
        UpdateServer.serve(folder.getRoot());
        installed(1, releaseSigner());
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }
    @After public void stopServer() { UpdateServer.stop(); }

    static Signature releaseSigner() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(UpdateServer.built().getParentFile(), "update-signing.p12"))) { keys.load(input, "changeit".toCharArray()); }
        return new Signature(keys.getCertificate("release").getEncoded());
    }
    void installed(long version, Signature signer) {
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        info.setLongVersionCode(version);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
    }
    static UpdatesActivity open() { return Robolectric.buildActivity(UpdatesActivity.class).setup().get(); }
    /** Every status text the screen shows, in order. */
    static List<String> shown(UpdatesActivity activity) {
        List<String> texts = new ArrayList<>();
        activity.status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        return texts;
    }
    int session() { return app.getSharedPreferences("updates", Context.MODE_PRIVATE).getInt("activeSession", -1); }
    /** Android's installer answering the session's status receiver. */
    void answer(int session, int status, Intent confirm) throws Exception {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm);
        PendingIntent.getBroadcast(app, session, new Intent(app, UpdateReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0, result);
    }

    @Test public void checkFindsEachDevicesReleaseElseSaysCurrentOrUnreachable() throws Exception {
        UpdatesActivity phone = open();
        untilShown(phone, "Nueva versión disponible\nCelular: conexión con el reloj más estable");
        assertTrue(phone.update.isEnabled());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        UpdatesActivity watch = open();
        untilShown(watch, "Nueva versión disponible\nReloj: curva semanal más clara");
        installed(2, releaseSigner());
        click(watch, "Buscar actualización");
        untilShown(watch, "Tienes la versión más reciente");
        assertFalse(watch.update.isEnabled());
        UpdateServer.stop();
        click(watch, "Buscar actualización");
        untilShown(watch, "No se pudo consultar. Revisa la conexión y vuelve a intentar.");
    }

    @Test public void updateNowAsksForPermissionThenDownloadsVerifiesAndInstalls() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(false);
        UpdatesActivity phone = open();
        untilShown(phone, "Nueva versión disponible");
        click(phone, "Actualizar ahora");
        Intent settings = shadowOf(phone).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:dev.sollanix.watch", settings.getDataString());

        shadowOf(pm).setCanRequestPackageInstalls(true);
        List<String> shown = shown(phone);
        click(phone, "Actualizar ahora");
        untilShown(phone, "Android verifica la actualización");
        assertTrue(shown.containsAll(List.of("Descargando · 100 %", "Verificando APK y firma…")));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer(session(), PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        until(() -> shadowOf(phone).peekNextStartedActivity() != null);
        assertEquals(confirm.getAction(), shadowOf(phone).getNextStartedActivity().getAction());
        installed(2, releaseSigner());
        untilShown(phone, "Actualización completada");

        installed(1, releaseSigner());
        click(phone, "Actualizar ahora");
        untilShown(phone, "Android verifica la actualización");
        answer(session(), PackageInstaller.STATUS_FAILURE, null);
        untilShown(phone, "Instalación cancelada o no disponible");
        click(phone, "Actualizar ahora");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(phone.update.isEnabled());
        untilShown(phone, "Android verifica la actualización");
    }

    void refused(String message) {
        UpdatesActivity activity = open();
        untilShown(activity, "Nueva versión disponible");
        click(activity, "Actualizar ahora");
        untilShown(activity, "No se instaló: " + message);
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test public void verifyRefusesAnotherDigestAnotherSignerAndTheOtherDevicesApk() throws Exception {
        JSONObject latest = read(updates, "latest.json"), wrong = read(updates, "latest.json");
        wrong.getJSONObject("phone").put("sha256", "0".repeat(64));
        write(updates, "latest.json", wrong);
        refused("El APK no coincide con la descarga publicada");
        write(updates, "latest.json", latest);
        installed(1, new Signature("0102"));
        refused("La firma no corresponde a Codex Pulse");
        installed(1, releaseSigner());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        Files.copy(new File(updates, "phone-v2.apk").toPath(), new File(updates, "watch-v2.apk").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        JSONObject phone = latest.getJSONObject("phone");
        latest.getJSONObject("watch").put("sha256", phone.getString("sha256")).put("size", phone.getLong("size"));
        write(updates, "latest.json", latest);
        refused("El APK es para otro dispositivo");
    }

    @Test public void watchFetchesTheApkInChunksThroughThePhoneOnceTheServerIsGone() throws Exception {
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        UpdatesActivity watch = open();
        untilShown(watch, "Nueva versión disponible");
        PhoneTransport transport = new PhoneTransport(app);
        JSONObject first = request(transport, "/v1/update-chunk", new JSONObject().put("versionCode", 2).put("offset", 0));
        assertEquals(48000, Base64.decode(first.getString("data"), Base64.NO_WRAP).length);
        ExecutionException off = assertThrows(ExecutionException.class, () -> request(transport, "/v1/update-chunk", new JSONObject().put("versionCode", 2).put("offset", 1000)));
        assertEquals("Fragmento inválido", off.getCause().getMessage());
        UpdateServer.stop();
        List<String> shown = shown(watch);
        click(watch, "Actualizar ahora");
        untilShown(watch, "Android verifica la actualización");
        long size = read(updates, "latest.json").getJSONObject("watch").getLong("size");
        assertTrue(shown.containsAll(List.of("Descargando · " + 48000 * 100 / size + " %", "Descargando · " + 96000 * 100 / size + " %", "Descargando · 100 %", "Verificando APK y firma…")));
    }

    @Test public void autoCheckMarksTheWatchButtonAndBothAppsOpenUpdates() {
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> app.getSharedPreferences("updates", Context.MODE_PRIVATE).contains("manifest"));
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(watch, "Actualizar app: nueva version");
        assertEquals(UpdatesActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        click(phone, "Actualizar app");
        assertEquals(UpdatesActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
    }
}
