/*
 * Sets up each test's API server, device keystore and language, and steps the app's background
 * work from tests. api() must run first, because it fills the static server that issue and device
 * read and points the app's API URL at it. select and presence reach app types through reflection.
 * play advances the main looper one second at a time and waits after each second until Presence
 * and History's sender are idle. button and text search a view tree depth first.
 */
package store.jedflix.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdano.Config.mConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.DeviceKeyStore;

/** The stand-ins every test runs against, and waiting for the app's own threads. */
final class Stand {
    /**
     * Created on the first api() call and reused after that; issue and device throw a
     * NullPointerException until api() has run.
     */
    private static ApiServer api;

    /** The API stand-in and the device keystore, with the app's text in Portuguese. */
    static ApiServer api() throws Exception {
        if (api == null) api = new ApiServer();
        DeviceKeyStore.install();
        mConfig.mApiUrl = api.api();
        api.panel("versions", new JSONObject().put("support_report_version", 1).put("playlist_report_version", 1));
        Context app = RuntimeEnvironment.getApplication();
        // Written with commit and before UiText.install, so the language is already stored when
        // the texts are installed; the tests compare against Portuguese labels.
        app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("language_code", "pt-BR").commit();
        UiText.install(app);
        History.reset();
        return api;
    }

    static JSONArray packages(String... names) throws Exception {
        JSONArray list = new JSONArray();
        // Ids count up from 700 in argument order, so the second name gets 701, the playlist_id
        // the support tests expect after selecting position 1.
        for (int i = 0; i < names.length; i++) list.put(new JSONObject().put("id", 700 + i).put("name", names[i])
                .put("url", "http://provider.test/get.php?username=u&password=p").put("expires_on", "2099-12-31"));
        return list;
    }

    /** A credential and its reference, issued by the panel with these packages. */
    static JSONObject issue(String... names) throws Exception {
        return api.panel("issue", new JSONObject().put("playlists", packages(names)));
    }

    /** The host's package list made from the credential's config, with the package at position selected. */
    static void select(String credential, int position) throws Exception {
        Object helper = Class.forName("com.super.tela.parent.helper.PreferenceHelper").getConstructor(Context.class).newInstance(RuntimeEnvironment.getApplication());
        // The app info is stored before the position, which picks an entry of the package list
        // that info carries.
        helper.getClass().getMethod("setSharedPreferenceAppInfo", JSONObject.class).invoke(helper, VuBridge.adapt(VuBridge.config(credential), credential));
        helper.getClass().getMethod("setSharedPreferencePlaylistPosition", int.class).invoke(helper, position);
    }

    /**
     * Presence installed on this test's Application, as PilotApp installs it on the device's one. PilotApp
     * did so only if no earlier test's Application holds it: one instance ticks, as on the device.
     */
    static void presence() throws Exception {
        Field instance = Presence.class.getDeclaredField("instance"), app = Presence.class.getDeclaredField("app");
        instance.setAccessible(true);
        app.setAccessible(true);
        // Returns early only when the held instance is bound to this test's Application; otherwise
        // the static is cleared so install builds a new one rather than keeping an earlier test's.
        if (instance.get(null) != null && app.get(instance.get(null)) == RuntimeEnvironment.getApplication()) return;
        instance.set(null, null);
        Presence.install(RuntimeEnvironment.getApplication());
    }

    /** Lets the given seconds pass, one Presence tick at a time, each tick's requests answered. */
    static void play(int seconds) throws Exception {
        Field instance = Presence.class.getDeclaredField("instance"), sending = Presence.class.getDeclaredField("sending");
        instance.setAccessible(true);
        sending.setAccessible(true);
        // Needs presence() to have run, since reading this instance field from a null instance
        // throws.
        AtomicBoolean busy = (AtomicBoolean) sending.get(instance.get(null));
        ThreadPoolExecutor queue = sender();
        for (int i = 0; i < seconds; i++) {
            pass(1);
            // A second ends only when Presence is not sending and History's executor has nothing
            // running or queued, so the requests started by that tick finish before the clock
            // moves on.
            await(() -> !busy.get() && queue.getActiveCount() == 0 && queue.getQueue().isEmpty());
        }
    }

    /** History's queue of watch segments to send. */
    static ThreadPoolExecutor sender() throws Exception {
        Field sender = History.class.getDeclaredField("sender");
        sender.setAccessible(true);
        return (ThreadPoolExecutor) sender.get(null);
    }

    static JSONObject device(String reference) throws Exception { return api.panel("devices", new JSONObject()).getJSONObject(reference); }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so one that is already true returns at once;
        // the 10 ms sleep lets background threads progress, and after 10 s of real time the wait
        // fails.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Moves the looper clock forward and runs the tasks due by then; pass(0) runs only what is
     * already due.
     */
    static void pass(long seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static Button button(View view, String label) {
        // Matches the text UiText.t gives for the label, not the label itself, and returns the
        // first match in depth-first order, or null.
        if (view instanceof Button && ((Button) view).getText().toString().equals(UiText.t(label))) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Buttons are TextViews, so their labels appear too; every text ends with a newline, in
        // pre-order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
