/*
 * Robolectric tests of the watch's home and Reset tracker pages: the home page shows its title, a
 * waiting message and every navigation button before any data arrives, and the tracker page opens
 * the site with a VIEW intent, while back returns home within the same activity.
 */
package dev.sollanix.watch;

import static dev.sollanix.watch.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    @Test public void homeOpensWithItsButtonsBeforeAnyData() {
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shows(watch, "CODEX PULSE"));
        assertTrue(shows(watch, "Consultando tu cuenta mediante el celular"));
        assertTrue(described(watch, "Sin datos"));
        // The loop asserts nothing itself; a missing button has to make button() fail.
        for (String label : new String[] {"Actualizar consumos", "Actualizar app", "Hablar con Ver", "Chats", "Turnos terminados", "Curva y ventanas", "Reset tracker", "Conectar celular"}) button(watch, label);
    }

    @Test public void trackerPageOpensTheSiteAndBackReturnsHome() {
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(watch, "Reset tracker");
        assertTrue(shows(watch, "RESET TRACKER"));
        click(watch, "Abrir sitio");
        Intent site = shadowOf(watch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://aiidelist.com/codex-reset"), site.getData());
        // Back on a sub-page switches this activity to the home page instead of finishing it.
        watch.onBackPressed();
        assertTrue(shows(watch, "CODEX PULSE"));
        assertFalse(shows(watch, "RESET TRACKER"));
    }
}
