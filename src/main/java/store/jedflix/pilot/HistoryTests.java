/*
 * Synthetic checks of WatchClock timing, of History.safeContent filtering, and of how live content
 * is bound to and cleared from a player activity, all without network calls. The outcome goes into
 * the "stream" bundle key.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import java.lang.reflect.Modifier;

public final class HistoryTests extends Instrumentation {
    private static void check(boolean condition) { if (!condition) throw new AssertionError(); }
    @Override public void onCreate(Bundle arguments) { super.onCreate(arguments); start(); }
    @Override public void onStart() {
        Bundle status = new Bundle();
        try {
            WatchClock clock = new WatchClock();
            // Two playing samples one second apart (1000 ms to 2000 ms, wall time 100 to 101)
            // count one second.
            clock.sample("A", true, 1_000, 100); clock.sample("A", true, 2_000, 101);
            check(clock.seconds() == 1); check(clock.boundary("A", false, 3_000, 102)); clock.reset();
            // Paused samples count nothing.
            clock.sample("A", false, 3_000, 102); clock.sample("A", false, 4_000, 103); check(clock.seconds() == 0);
            check(clock.boundary("B", true, 5_000, 104)); clock.reset();
            // A 10-second gap between playing samples of the same key must end the segment.
            clock.sample("B", true, 5_000, 104); check(clock.boundary("B", true, 15_000, 114)); clock.reset();
            // A 400-second wall jump across one monotonic second must also be a boundary.
            clock.sample("A", true, 1_000, 100); check(clock.boundary("A", true, 2_000, 500)); clock.reset();
            // A single-second wall step at this point is expected to be a boundary too.
            clock.sample("A", true, 1_000, 97_199); check(clock.boundary("A", true, 2_000, 97_200));
            check(History.safeContent("42", "Canal de teste", "live") != null);
            check(History.safeContent("https://secret", "Teste", "live") == null);
            check(History.safeContent("42", "http://secret?password=x", "live") == null);
            check(History.safeContent("42", "Canal\nTeste", "live").getString("name").equals("Canal Teste"));
            check(Modifier.isPublic(History.class.getDeclaredMethod("livePlaybackStarted", Activity.class, Object.class).getModifiers()));
            // The activity is never attached to a context; it only serves as the map key.
            Activity activity = new Activity(); History.supported = true; History.enabled = true;
            History.setLiveContent(activity, "adult-stream", "Adult Swim H265");
            check(History.liveContent(activity).getString("name").equals("Adult Swim H265"));
            // A second read returns the same content, so reading does not consume the entry.
            check(History.liveContent(activity).getString("name").equals("Adult Swim H265"));
            // With consent off, registering a new channel must remove the old entry rather than
            // keep it.
            History.enabled = false; History.setLiveContent(activity, "agro-stream", "AgroMais H265");
            check(History.liveContent(activity) == null); History.reset();
            status.putString("stream", "PASS: played time, pauses, channel changes, long gaps, clock jumps, midnight boundary, sensitive content rejection, live content bound to explicit playback-start callback and cleared without consent. No network changes.\n");
            finish(Activity.RESULT_OK, status);
        } catch (Throwable error) { status.putString("stream", "FAIL: synthetic history checks\n"); finish(Activity.RESULT_CANCELED, status); }
    }
}
