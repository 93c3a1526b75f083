/*
 * Checks the app's start-up wiring and that a second screen inflates its layout, then tests how
 * WatchClock counts played seconds and decides where segments are cut.
 */
package store.jedflix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import com.galdano.web.Today_all_TV_Sport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherOpensThePilotScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PilotApp);
        Field presence = Presence.class.getDeclaredField("instance"), languages = Languages.class.getDeclaredField("installed"), bound = Languages.class.getDeclaredField("application");
        presence.setAccessible(true);
        languages.setAccessible(true);
        bound.setAccessible(true);
        // The runner has already created the Application, so these statics are cleared first and
        // the assertions below reflect this onCreate call.
        presence.set(null, null);
        languages.set(null, false);
        app.onCreate();
        assertNotNull(presence.get(null));
        assertEquals(app, bound.get(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PilotActivity.class.getName(), launcher.getComponent().getClassName());
        PilotActivity screen = Robolectric.buildActivity(PilotActivity.class, launcher).setup().get();
        assertTrue(Stand.text(screen.getWindow().getDecorView()).startsWith("JEDFLIX"));
        // 90013 is the installed versionCode that the update tests compare releases against.
        assertEquals(90013, SettingsCompat.versionCode(screen));
    }

    @Test public void sportsScreenShowsItsLayout() {
        Today_all_TV_Sport screen = Robolectric.buildActivity(Today_all_TV_Sport.class).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }

    @Test public void watchClockCountsPlayedSecondsAndCutsSegments() {
        WatchClock clock = new WatchClock();
        // Two playing samples, with third values 1_000 and 2_000 and fourth values 100 and 101,
        // count one second and make a segment that spans 100 to 101.
        clock.sample("A", true, 1_000, 100);
        clock.sample("A", true, 2_000, 101);
        assertEquals(1, clock.seconds());
        assertEquals(100, clock.start);
        assertEquals(101, clock.end);
        // Advancing one step in both values is no boundary. Pausing is a boundary, and so are a
        // different key, a ten-step advance and a jump in the fourth value.
        assertFalse(clock.boundary("A", true, 3_000, 102));
        assertTrue(clock.boundary("A", false, 3_000, 102));
        assertTrue(clock.boundary("B", true, 3_000, 102));
        assertTrue(clock.boundary("A", true, 12_000, 111));
        assertTrue(clock.boundary("A", true, 3_000, 500));
        clock.sample("A", true, 3_000, 102);
        // After drained the count restarts at zero and the segment starts at the last sample; the
        // paused samples that follow add nothing.
        clock.drained();
        assertEquals(0, clock.seconds());
        assertEquals(102, clock.start);
        clock.sample("A", false, 4_000, 103);
        clock.sample("A", false, 5_000, 104);
        assertEquals(0, clock.seconds());
        clock.reset();
        // Right after reset there is nothing to compare, so even a different key is no boundary,
        // yet the very next second, 97_200, is one.
        assertFalse(clock.boundary("B", true, 1_000, 97_199));
        clock.sample("A", true, 1_000, 97_199);
        assertTrue(clock.boundary("A", true, 2_000, 97_200));
    }
}
