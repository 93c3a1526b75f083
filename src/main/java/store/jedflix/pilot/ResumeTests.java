/*
 * Instrumentation test that runs Resume against its own preferences file and reports PASS or FAIL
 * under the "stream" key. The first part calls checkpoint, read, findSeason, findEpisode and hash
 * directly with hand-built identities. The second part, on the main thread, puts a proxy player
 * into Resume's private session map and drives pause, the tick and release. It ends by loading the
 * target app's activity classes and committing a write; the file is cleared before the run and
 * again in finally.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public final class ResumeTests extends Instrumentation {
    /**
     * The AssertionError reaches the outer catch in onStart and turns the run into FAIL with this
     * message.
     */
    static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }
    /**
     * Stub episode exposing the public getId and getUrl that episodeId() calls reflectively. The
     * empty URL is never used because the id is always set.
     */
    public static final class Episode { String id; Episode(String id) { this.id = id; }
        public String getId() { return id; } public String getUrl() { return ""; } }
    public static final class Season { String name; Season(String name) { this.name = name; }
        public String getName() { return name; } }
    /**
     * Overrides getSharedPreferences so Resume.prefs(activity) returns the test store. The
     * activity is never started; it serves only as a session key and preferences source.
     */
    public static final class LocalActivity extends Activity { SharedPreferences store;
        @Override public SharedPreferences getSharedPreferences(String name, int mode) { return store; } }

    /**
     * start() runs onStart on a new instrumentation thread, so runOnMainSync below can post to the
     * main thread without deadlocking.
     */
    @Override public void onCreate(Bundle args) { super.onCreate(args); start(); }

    @Override public void onStart() {
        Bundle out = new Bundle(); SharedPreferences prefs = getTargetContext().getSharedPreferences("vu_resume_tests", Context.MODE_PRIVATE);
        try {
            // commit() clears synchronously, so entries from an earlier run cannot satisfy the
            // checks.
            prefs.edit().clear().commit();
            // The three scopes differ only in list id (683 vs 684) or server, while the content id
            // 42 is shared. This shows the scope alone separates their bookmarks.
            Resume.Identity movie = new Resume.Identity(Resume.hash("683", "server-a", "user"), "movie", "42", "", "", "");
            Resume.Identity difference = new Resume.Identity(Resume.hash("684", "server-a", "user"), "movie", "42", "", "", "");
            Resume.Identity provider = new Resume.Identity(Resume.hash("683", "server-b", "user"), "movie", "42", "", "", "");
            check(Resume.checkpoint(prefs, movie, Player.STATE_READY, 45_000, 600_000), "short playback");
            check(Resume.read(prefs, movie) == 45_000, "45 second bookmark");
            check(Resume.read(prefs, difference) == 0 && Resume.read(prefs, provider) == 0, "provider/list isolation");
            Resume.checkpoint(prefs, movie, Player.STATE_READY, 300_000, 600_000); check(Resume.read(prefs, movie) == 300_000, "five minutes");
            // Buffering and idle are ignored even with a zero position or odd duration.
            Resume.checkpoint(prefs, movie, Player.STATE_BUFFERING, 0, C.TIME_UNSET); Resume.checkpoint(prefs, movie, Player.STATE_IDLE, 0, 0);
            check(Resume.read(prefs, movie) == 300_000, "loading/error cannot erase");
            // An unset duration applies no clamping.
            Resume.checkpoint(prefs, movie, Player.STATE_READY, 310_000, C.TIME_UNSET); check(Resume.read(prefs, movie) == 310_000, "unknown duration");
            Resume.checkpoint(prefs, movie, Player.STATE_READY, 590_000, 600_000); check(Resume.read(prefs, movie) == 590_000, "near end preserved");
            // ENDED resets the bookmark to 0 even though the position equals the duration.
            Resume.checkpoint(prefs, movie, Player.STATE_ENDED, 600_000, 600_000); check(Resume.read(prefs, movie) == 0, "completed reset");
            Resume.checkpoint(prefs, movie, Player.STATE_READY, 5_000, 600_000); check(Resume.read(prefs, movie) == 5_000, "restart updates bookmark");
            // one and two share series and season. otherSeason repeats one's id with another
            // season, so its key differs.
            Resume.Identity one = new Resume.Identity("scope", "episode", "1", "series", "season1", "id:1");
            Resume.Identity two = new Resume.Identity("scope", "episode", "2", "series", "season1", "id:2");
            Resume.Identity otherSeason = new Resume.Identity("scope", "episode", "1", "series", "season2", "id:1");
            // two is written last, so the "s:" selection now points at season1 and id:2.
            Resume.checkpoint(prefs, one, Player.STATE_READY, 61_000, 600_000); Resume.checkpoint(prefs, two, Player.STATE_READY, 12_000, 600_000);
            check(Resume.read(prefs, one) == 61_000 && Resume.read(prefs, two) == 12_000 && Resume.read(prefs, otherSeason) == 0, "episode isolation");
            JSONObject selection = new JSONObject(prefs.getString("s:" + two.series, "{}"));
            // Episode("2") yields "id:2", whose hash matches the saved episode, so index 0 is
            // found even though it now comes first.
            check(Resume.findEpisode(Arrays.asList(new Episode("2"), new Episode("1")), selection.getString("episode")) == 0, "stable episode after reorder");
            check(Resume.findSeason(Arrays.asList(new Season("season2"), new Season("season1")), selection.getString("season")) == 1, "stable season after reorder");
            // An episode no longer in the list gives -1; season() and episode() map that to 0.
            check(Resume.findEpisode(Arrays.asList(new Episode("9")), selection.getString("episode")) == -1, "removed episode");
            check(!Resume.hash("ab", "c").equals(Resume.hash("a", "bc")), "unambiguous key");

            // Holds an error raised on the main thread so it can be rethrown on this thread and
            // reported as FAIL.
            final Throwable[] failure = new Throwable[1];
            // Runs on the main thread, where Resume's handler runs the tick.
            runOnMainSync(new Runnable() { @Override public void run() {
                try {
                    final long[] position = {77_000};
                    Class<?> playerType = Class.forName("com.google.android.exoplayer2.Player");
                    // The proxy answers only the three methods save() calls. position[0] is
                    // mutable, so each step can report a new playback position.
                    Object player = Proxy.newProxyInstance(playerType.getClassLoader(), new Class<?>[]{playerType}, new InvocationHandler() { public Object invoke(Object p, Method method, Object[] values) {
                        if (method.getName().equals("getPlaybackState")) return Player.STATE_READY; if (method.getName().equals("getCurrentPosition")) return position[0];
                        if (method.getName().equals("getDuration")) return 600_000L; return null; } });
                    LocalActivity activity = new LocalActivity(); activity.store = prefs;
                    // Seeds the private session map directly, because bind() would need player and
                    // content fields on the activity.
                    Field field = Resume.class.getDeclaredField("sessions"); field.setAccessible(true); Map sessions = (Map) field.get(null);
                    sessions.put(activity, new Resume.Session(player, one));
                    Resume.pause(activity); check(Resume.read(prefs, one) == 77_000, "pause flush");
                    // Running the tick directly avoids waiting 10 s. It also posts the next tick,
                    // since a session is still bound.
                    position[0] = 88_000; Field runnableField = Resume.class.getDeclaredField("tick");
                    runnableField.setAccessible(true); ((Runnable) runnableField.get(null)).run();
                    check(Resume.read(prefs, one) == 88_000, "periodic callback");
                    // release() saves under identity one from its session, and two's 12_000
                    // bookmark stays untouched.
                    position[0] = 99_000; Resume.release(activity);
                    check(Resume.read(prefs, one) == 99_000 && Resume.read(prefs, two) == 12_000, "release stays bound to old episode");
                    check(!sessions.containsKey(activity), "release removes session");
                } catch (Throwable e) { failure[0] = e; }
            } });
            if (failure[0] != null) throw failure[0];
            String[] patched = {"XCMoviePlayerActivity", "XCSeriesPlayActivity", "XCSeriesInfoActivity"};
            // Class.forName throws if a target activity class is absent, which fails the run.
            for (String name : patched) check(Class.forName("com.super.tela.xc.activities." + name) != null, "class verification");
            // commit() returns true only when the write reached storage.
            check(prefs.edit().putBoolean("flush", true).commit(), "disk persistence");
            out.putString("stream", "PASS: short/five-minute playback, list/provider/episode isolation, loading/error preservation, unknown duration, completion/restart, stable episode selection and patched class verification.\n"); finish(Activity.RESULT_OK, out);
        } catch (Throwable error) { out.putString("stream", "FAIL: " + error.getClass().getSimpleName() + " " + error.getMessage() + "\n"); finish(Activity.RESULT_CANCELED, out); }
        finally { prefs.edit().clear().commit(); }
    }
}
