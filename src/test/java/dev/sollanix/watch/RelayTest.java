package dev.sollanix.watch;

import static dev.sollanix.watch.Screen.background;
import static org.junit.Assert.*;


import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    final PhoneTransport watch = new PhoneTransport(RuntimeEnvironment.getApplication());

    @Test public void watchRequestReachesThePhoneListenerAndComesBack() throws Exception {
        JSONObject dot = background(() -> watch.request("/v1/dot", null)).get(60, TimeUnit.SECONDS);
        assertFalse(dot.getBoolean("connected"));
        assertEquals("Configura Slack en Codex Pulse del celular", dot.getString("note"));
        ExecutionException unknown = assertThrows(ExecutionException.class, () -> background(() -> watch.request("/v1/nope", null)).get(60, TimeUnit.SECONDS));
        assertEquals("Operación no disponible", unknown.getCause().getMessage());
    }
}
