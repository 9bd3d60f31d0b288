package dev.sollanix.watch;

import static dev.sollanix.watch.Screen.*;
import static org.junit.Assert.*;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Slack;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    final PhoneTransport watch = new PhoneTransport(RuntimeEnvironment.getApplication());

    @Test public void unknownRouteComesBackToTheWatchAsAnError() throws Exception {
        ExecutionException unknown = assertThrows(ExecutionException.class, () -> request(watch, "/v1/nope", null));
        assertEquals("Operación no disponible", unknown.getCause().getMessage());
    }

    @Test public void longHistoryIsDownsampledKeepingTheLastSampleAndBreakingAtGapsAndResets() throws Exception {
        JSONArray samples = new JSONArray();
        Instant at = Instant.parse("2026-12-10T00:00:00Z");
        for (int i = 0; i < 400; i++) {
            at = at.plusSeconds(i == 200 ? 600 : 60); // a ten-minute gap before sample 200
            long reset = i < 300 ? 1797843600L : 1798448400L; // the window resets at sample 300
            samples.put(new JSONObject().put("observedAt", at.toString()).put("windows", new JSONArray()
                    .put(new JSONObject().put("id", "secondary").put("usedPercent", i % 100).put("resetsAt", reset))));
        }
        write(bridge(folder.getRoot()), "history.json", new JSONObject().put("samples", samples));
        JSONArray reduced = request(watch, "/v1/history", null).getJSONArray("samples");
        assertEquals(134, reduced.length());
        assertEquals(samples.getJSONObject(399).getString("observedAt"), reduced.getJSONObject(133).getString("observedAt"));
        List<Integer> breaks = new ArrayList<>();
        for (int i = 0; i < reduced.length(); i++) if (!reduced.getJSONObject(i).getBoolean("connectPrevious")) breaks.add(i);
        assertEquals(List.of(0, 67, 100), breaks);
    }

    @Test public void sameRequestIdPostsOnceAndASlackErrorLetsTheRetryPost() throws Exception {
        JSONObject space = read(Slack.shipped().getParentFile(), "workspace.json");
        write(folder.getRoot(), "workspace.json", space.put("dm", space.getJSONObject("dm").put("archived", true)));
        slackOnPhone(new File(folder.getRoot(), "workspace.json"));
        JSONObject body = new JSONObject().put("text", "Hola Ver").put("requestId", UUID.randomUUID().toString());
        ExecutionException refused = assertThrows(ExecutionException.class, () -> request(watch, "/v1/dot/messages", body));
        assertEquals("Slack: is_archived", refused.getCause().getMessage());
        write(folder.getRoot(), "workspace.json", space.put("dm", space.getJSONObject("dm").put("archived", false)));
        String first = request(watch, "/v1/dot/messages", body).getString("id");
        String second = request(watch, "/v1/dot/messages", body).getString("id");
        assertEquals(first, second);
        assertEquals(1, slack(VER, "conversations.history", "channel", DM).getJSONArray("messages").length());
    }
}
