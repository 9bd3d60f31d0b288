/*
 * Fetches, validates and checks app updates against a fixed download host. manifest downloads the
 * small version JSON, and release checks its entry for one device type, phone or watch. download
 * streams the APK into a file while reporting progress. verify then checks the file's size,
 * SHA-256, package name, version, signing certificates and device type. autoCheck refreshes a
 * cached copy of the manifest in the "updates" preferences at most every six hours, and
 * buttonLabel reads that cache to decide whether to advertise a newer version.
 */
package dev.sollanix.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateFiles {
    static final String BASE = "https://downloads.example";
    /**
     * Upper bound in bytes for an accepted APK size.
     */
    static final int MAX = 16_000_000;
    interface Progress { void update(int percent); }
    static HttpURLConnection connection(String path) throws Exception {
        // Only the manifest path and APK paths of the form /updates/phone-v<n>.apk or
        // /updates/watch-v<n>.apk pass, so a path taken from a manifest cannot reach any other
        // resource on the host.
        if (!path.matches("/updates/(latest\\.json|(?:phone|watch)-v[0-9]+\\.apk)")) throw new Exception("Ruta de actualización inválida");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so a 3xx answer reaches the callers' status check and fails
        // it like any other non-200 code.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        return connection;
    }
    static JSONObject manifest() throws Exception {
        HttpURLConnection connection = connection("/updates/latest.json");
        try {
            if (connection.getResponseCode() != 200) throw new Exception("No se pudo consultar la versión");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // The read stops as soon as the buffered body passes 20,000 bytes, so an
                    // oversized reply is rejected early rather than read in full.
                    if (output.size() > 20_000) throw new Exception("Manifiesto demasiado grande");
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    static JSONObject release(JSONObject manifest, String target) throws Exception {
        if (manifest.getInt("schema") != 1) throw new Exception("Formato de versión no disponible");
        JSONObject release = manifest.getJSONObject(target);
        int version = release.getInt("versionCode");
        // The declared path must match the version it names: target watch with versionCode 42 must
        // give exactly /updates/watch-v42.apk.
        String expectedPath = "/updates/" + target + "-v" + version + ".apk";
        // The hash must be 64 lowercase hex characters, the same form hash() produces, and the
        // size must lie in 1..MAX.
        if (!release.getString("path").equals(expectedPath) || !release.getString("sha256").matches("[a-f0-9]{64}")
                || release.getLong("size") <= 0 || release.getLong("size") > MAX) throw new Exception("Información de actualización inválida");
        return release;
    }
    static void download(File file, JSONObject release, Progress progress) throws Exception {
        HttpURLConnection connection = connection(release.getString("path"));
        try {
            if (connection.getResponseCode() != 200) throw new Exception("Descarga no disponible");
            long expected = release.getLong("size"), total = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65_536]; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Checked before writing, so the file never holds more than the declared size;
                    // a short stream is caught after the loop.
                    if (total > expected) throw new Exception("Tamaño de descarga inválido");
                    output.write(buffer, 0, read);
                    // Percent of the declared size, e.g. 2,500,000 of 10,000,000 bytes gives 25.
                    // On failure the partly written file is left for the caller to remove.
                    progress.update((int) (total * 100 / expected));
                }
                if (total != expected) throw new Exception("Descarga incompleta");
            }
        } finally { connection.disconnect(); }
    }
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 255 stops negative bytes from sign-extending, so each byte becomes exactly
        // two lowercase hex digits.
        for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }
    static void verify(Context context, File file, JSONObject release, String target) throws Exception {
        // The cheap length check runs first; the file is hashed only when the length matches.
        if (file.length() != release.getLong("size") || !hash(file).equals(release.getString("sha256"))) {
            throw new Exception("El APK no coincide con la descarga publicada");
        }
        PackageManager manager = context.getPackageManager();
        // GET_CONFIGURATIONS is what fills reqFeatures, which the device-type check below reads.
        int flags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_CONFIGURATIONS;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // getPackageArchiveInfo gives null for a file it cannot parse. The archive must be this
        // same app, carry exactly the manifest's versionCode and be strictly newer than the
        // installed build.
        if (archive == null || !installed.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != release.getInt("versionCode")
                || archive.getLongVersionCode() <= installed.getLongVersionCode()) {
            throw new Exception("Paquete o versión incorrectos");
        }
        if (installed.signingInfo == null || archive.signingInfo == null
                || !Arrays.equals(installed.signingInfo.getApkContentsSigners(), archive.signingInfo.getApkContentsSigners())) {
            throw new Exception("La firma no corresponde a Codex Pulse");
        }
        boolean targetIsWatch = target.equals("watch");
        boolean archiveIsWatch = false;
        if (archive.reqFeatures != null) {
            for (FeatureInfo feature : archive.reqFeatures) {
                if ("android.hardware.type.watch".equals(feature.name)) archiveIsWatch = true;
            }
        }
        // A watch build must declare the watch hardware feature and a phone build must not; the
        // result has to agree with the requested target.
        if (archiveIsWatch != targetIsWatch) throw new Exception("El APK es para otro dispositivo");
    }
    static long installed(Context context) {
        // Returns 0 when the lookup fails, so any valid cached release then counts as newer.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode(); }
        catch (Exception ignored) { return 0; }
    }
    static String target(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH) ? "watch" : "phone";
    }
    static String buttonLabel(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
            // An empty cache parses to {}, whose missing schema makes release throw, so the plain
            // label is shown.
            JSONObject manifest = new JSONObject(preferences.getString("manifest", "{}"));
            JSONObject release = release(manifest, target(context));
            return release.getInt("versionCode") > installed(context)
                    ? "Actualizar app: nueva version" : "Actualizar app";
        } catch (Exception ignored) { return "Actualizar app"; }
    }
    static void autoCheck(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences("updates", Context.MODE_PRIVATE);
        // Skips the network when the last successful check is under six hours (21,600,000 ms) old.
        if (System.currentTimeMillis() - preferences.getLong("checkedAt", 0) < 6 * 60 * 60 * 1000) return;
        new Thread(() -> {
            try {
                JSONObject manifest = manifest();
                // The manifest is cached only if it holds a valid entry for this device. checkedAt
                // moves only on success, so a failed check is retried on the next call.
                release(manifest, target(app));
                preferences.edit().putString("manifest", manifest.toString())
                        .putLong("checkedAt", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {}
        }).start();
    }
}
