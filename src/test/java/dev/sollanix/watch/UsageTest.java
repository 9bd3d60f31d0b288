package dev.sollanix.watch;

import static dev.sollanix.watch.Screen.*;
import static org.junit.Assert.*;

import java.io.File;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Watch usage pages, fed by the bridge stand-in through the phone. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    File data;

    @Before public void pairWithBridge() throws Exception { data = bridge(folder.newFolder()); }

    MainActivity refreshed() {
        MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(watch, "Actualizar consumos");
        until(() -> !shows(watch, "Consultando tu cuenta"));
        return watch;
    }
    JSONObject snapshot(String key, Object value) throws Exception {
        JSONObject snapshot = read(data, "snapshot.json"); snapshot.put(key, value); write(data, "snapshot.json", snapshot); return snapshot;
    }

    @Test public void homeShowsTheWeeklyWindowAndStaleOrFailedRefreshes() throws Exception {
        MainActivity watch = refreshed();
        assertTrue(described(watch, "63 por ciento disponible semanal"));
        assertTrue(shows(watch, "37 % usado"));
        assertTrue(shows(watch, "Reinicio · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(1797843600_000L))));
        assertTrue(shows(watch, "Actualizado · 2026-12-15 09:30 UTC"));
        snapshot("stale", true);
        click(watch, "Actualizar consumos");
        untilShown(watch, "Sin conexión / datos anteriores");
        write(data, "pairing.json", new JSONObject().put("code", "other"));
        click(watch, "Actualizar consumos");
        untilToast("Puente del PC no disponible o código incorrecto");
    }

    @Test public void chatsListEveryThreadAndFinishedTurnsOnlyCompletedOnes() throws Exception {
        snapshot("truncated", true);
        MainActivity watch = refreshed();
        click(watch, "Chats");
        for (String text : new String[] {"Migrar el parser", "En curso", "Último turno: in_progress", "Revisar pruebas", "Requiere atención",
                "Script de despliegue", "Error", "20 chats recientes; lista parcial"}) assertTrue(text, shows(watch, text));
        watch.onBackPressed();
        click(watch, "Turnos terminados");
        assertTrue(shows(watch, "Revisar pruebas"));
        assertFalse(shows(watch, "Migrar el parser"));
        assertFalse(shows(watch, "Script de despliegue"));
        snapshot("truncated", false);
        snapshot("threads", new JSONArray());
        MainActivity empty = refreshed();
        click(empty, "Chats");
        assertTrue(shows(empty, "Sin turnos disponibles"));
        assertFalse(shows(empty, "lista parcial"));
    }

    @Test public void usagePageListsWindowsCurveAndSevenDayTokens() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        write(data, "account-usage.json", new JSONObject().put("stale", false).put("dailyUsageBuckets", new JSONArray()
                .put(new JSONObject().put("startDate", today.toString()).put("tokens", 1_000_000))
                .put(new JSONObject().put("startDate", today.minusDays(6).toString()).put("tokens", 234_567))
                .put(new JSONObject().put("startDate", today.minusDays(7).toString()).put("tokens", 50_000))));
        MainActivity watch = refreshed();
        click(watch, "Curva y ventanas");
        for (String text : new String[] {"5 horas · 300 min", "18 % usado · 82 % libre", "Semanal · 10080 min", "37 % usado · 63 % libre",
                "1,234,567 tokens / 7 fechas UTC", "Historial diario de la cuenta"}) assertTrue(text, shows(watch, text));
        assertTrue(described(watch, "Uso semanal de cero a cien por ciento"));
        assertTrue(described(watch, "Tokens diarios de treinta fechas UTC"));
        assertEquals(read(data, "history.json").getJSONArray("samples").toString(), watch.history.toString());
        snapshot("windows", new JSONArray());
        MainActivity empty = refreshed();
        click(empty, "Curva y ventanas");
        assertTrue(shows(empty, "Sin ventanas disponibles"));
        assertFalse(described(empty, "Uso semanal"));
    }
}
