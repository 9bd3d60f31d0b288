/*
 * Gets the update manifest and APK directly when possible and otherwise relays them through the
 * paired phone. download tries UpdateFiles.download first and deletes any partial file on failure.
 * It then pulls the APK in chunks via PhoneTransport, and manifest falls back the same way.
 */
package dev.sollanix.watch;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class UpdateTransfer {
    static void download(Context context, File file, JSONObject release, UpdateFiles.Progress progress) throws Exception {
        // Any failure of the direct download, including a size mismatch, triggers the phone
        // fallback after the partial file is deleted.
        try { UpdateFiles.download(file, release, progress); return; }
        catch (Exception ignored) { file.delete(); }
        // Direct download failed: fetch the APK in chunks through the paired phone.
        PhoneTransport phone = new PhoneTransport(context);
        try (OutputStream output = new FileOutputStream(file)) {
            long expected = release.getLong("size");
            for (int offset = 0; offset < expected;) {
                JSONObject body = new JSONObject();
                body.put("versionCode", release.getInt("versionCode"));
                body.put("offset", offset);
                JSONObject response = phone.request("/v1/update-chunk", body);
                // Each reply must echo the requested offset and the release's size and hash, so
                // chunks from a different release are rejected instead of spliced together.
                if (response.getInt("offset") != offset || response.getLong("size") != expected
                        || !response.getString("sha256").equals(release.getString("sha256"))) {
                    throw new Exception("La versión cambió durante la descarga; vuelve a intentar");
                }
                byte[] data = Base64.decode(response.getString("data"), Base64.NO_WRAP);
                // A chunk must hold 1 to 48,000 bytes and end within the declared size; an empty
                // chunk would otherwise loop forever at the same offset.
                if (data.length == 0 || data.length > 48_000 || offset + data.length > expected) {
                    throw new Exception("Descarga incompleta");
                }
                output.write(data);
                offset += data.length;
                // Computed in long, e.g. offset 4,000,000 of 16,000,000 reports 25.
                progress.update((int) (offset * 100L / expected));
            }
        } finally { phone.close(); }
    }
    static JSONObject manifest(Context context) throws Exception {
        try { return UpdateFiles.manifest(); }
        catch (Exception ignored) {}
        PhoneTransport phone = new PhoneTransport(context);
        // The phone's manifest is returned as received, and the transport is closed however the
        // request ends.
        try { return phone.request("/v1/updates", null); }
        finally { phone.close(); }
    }
}
