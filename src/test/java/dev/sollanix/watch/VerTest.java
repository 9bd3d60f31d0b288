/*
 * Robolectric tests of the watch's Ver and phone-connection pages, driven through MainActivity:
 * where the avatar comes from, a send that posts once with a fresh client_msg_id, replies that are
 * listed and spoken, a dictated draft that survives page switches and recreation, and the messages
 * shown when Slack or the phone is missing. Sends and replies cross to the phone off the main
 * thread, so the tests wait with the until helpers instead of checking right after a click.
 */
package dev.sollanix.watch;

import static dev.sollanix.watch.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.google.android.gms.wearable.CapabilityClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Slack;

/** The watch's "Hablar con Ver" and "Conectar celular" pages, through the phone to the Slack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VerTest {
    @Before public void slackSetUpOnThePhone() throws Exception { slackOnPhone(Slack.shipped()); }

    /**
     * Builds a fully set-up activity and opens the Ver page; each call gives a new instance, which
     * the avatar test uses to load the avatar again.
     */
    static MainActivity dot() {
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(watch, "Hablar con Ver");
        return watch;
    }
    /**
     * Nothing is posted until the confirmation dialog's positive button is pressed, so this takes
     * the latest dialog, the one that Enviar a Ver opened.
     */
    static void send(MainActivity watch) {
        click(watch, "Enviar a Ver");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * With no ver-avatar.webp in the files folder the Slack avatar is shown, 96 pixels wide here;
     * once a 40 by 30 image is written there, a new activity shows it 40 wide, so the chosen file
     * wins.
     */
    @Test public void avatarComesFromTheChosenFileElseFromSlack() throws Exception {
        MainActivity watch = dot();
        until(() -> watch.avatar != null);
        assertEquals(96, watch.avatar.getWidth());
        assertTrue(described(watch, "Avatar de Ver"));
        Bitmap chosen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream output = new FileOutputStream(new File(watch.getFilesDir(), "ver-avatar.webp"))) { chosen.compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, output); }
        MainActivity again = dot();
        until(() -> again.avatar != null);
        assertEquals(40, again.avatar.getWidth());
    }

    @Test public void sendPostsTheDraftOnceAndVersRepliesAreListedAndSpoken() throws Exception {
        MainActivity watch = dot();
        untilShown(watch, "Aún sin mensajes");
        click(watch, "Enviar a Ver");
        assertEquals("Dicta o escribe un mensaje", ShadowToast.getTextOfLatestToast());
        shadowOf(watch.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(watch, "Escuchar respuesta");
        assertEquals("No hay respuesta disponible para leer", ShadowToast.getTextOfLatestToast());

        // Text of 4001 characters is refused with Mensaje inválido; the id pending for that send
        // is kept to show that the accepted send does not reuse it.
        watch.draft.setText("x".repeat(4001));
        send(watch);
        untilToast("Mensaje inválido");
        String refused = watch.pendingId;
        watch.draft.setText("Hola Ver");
        click(watch, "Inicio");
        click(watch, "Hablar con Ver");
        send(watch);
        untilToast("Enviado a Ver por Slack");
        assertEquals("", watch.draft.getText().toString());
        // A single message in the DM shows that the confirmed send posted once; its client_msg_id
        // is 36 characters of lower-case hex digits and dashes, the length of a UUID's text form.
        JSONArray posted = slack(VER, "conversations.history", "channel", DM).getJSONArray("messages");
        assertEquals(1, posted.length());
        JSONObject mine = posted.getJSONObject(0);
        assertEquals("Hola Ver", mine.getString("text"));
        assertTrue(mine.getString("client_msg_id").matches("[a-f0-9-]{36}"));
        assertNotEquals(refused, mine.getString("client_msg_id"));

        slack(VER, "chat.postMessage", "channel", DM, "text", "Hola, aquí Ver");
        slack(VER, "chat.postMessage", "channel", DM, "text", "Y en el hilo", "thread_ts", mine.getString("ts"));
        click(watch, "Actualizar respuesta");
        untilShown(watch, "Ver\nY en el hilo");
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < watch.messages.getChildCount(); i++) listed.add(((TextView) watch.messages.getChildAt(i)).getText().toString());
        // Oldest first, each with its sender above the text; the thread reply is listed even
        // though standin.Slack's conversations.history leaves thread replies out, so it has to
        // arrive through conversations.replies.
        assertEquals(List.of("Tú\nHola Ver", "Ver\nHola, aquí Ver", "Ver\nY en el hilo"), listed);
        click(watch, "Escuchar respuesta");
        assertEquals("Y en el hilo", shadowOf(watch.tts).getLastSpokenText());
    }

    @Test public void dictationFillsTheDraftWhichSurvivesPageSwitchesAndRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity watch = controller.get();
        click(watch, "Hablar con Ver");
        click(watch, "Dictar a Ver");
        // Dictar starts speech recognition for a result; delivering that result as the recognizer
        // would fills the draft.
        Intent asked = shadowOf(watch).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(watch).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Revisa el despliegue"))));
        assertEquals("Revisa el despliegue", watch.draft.getText().toString());
        click(watch, "Inicio");
        click(watch, "Hablar con Ver");
        assertEquals("Revisa el despliegue", watch.draft.getText().toString());
        // recreate() destroys the activity and builds a new one from its saved state, so the draft
        // has to come back on the new instance's page.
        MainActivity recreated = controller.recreate().get();
        click(recreated, "Hablar con Ver");
        assertEquals("Revisa el despliegue", recreated.draft.getText().toString());
    }

    /**
     * Clearing Secrets.prefs removes the Slack setup made before the test, so both pages report
     * Slack unconfigured while the phone is still reachable.
     */
    @Test public void withoutSlackOnThePhoneOrWithoutAPhoneThePagesSaySo() {
        Secrets.prefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        MainActivity watch = dot();
        untilShown(watch, "Configura Slack en Codex Pulse del celular");
        watch.onBackPressed();
        click(watch, "Conectar celular");
        click(watch, "Probar conexión");
        untilShown(watch, "Configura Slack en Codex Pulse del celular");
        // CapabilityClient's reachability is static, so the finally block restores it for the
        // tests that follow in the same process.
        CapabilityClient.setPeerReachable(false);
        try {
            click(watch, "Probar conexión");
            untilShown(watch, "Instala y configura Codex Pulse en tu celular");
        } finally { CapabilityClient.setPeerReachable(true); }
    }
}
