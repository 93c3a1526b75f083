package store.jedflix.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdano.Config.mConfig;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import stubs.DeviceKeyStore;

/** The stand-ins every test runs against, and waiting for the app's own threads. */
final class Stand {
    private static ApiServer api;

    /** The API stand-in and the device keystore, with the app's text in Portuguese. */
    static ApiServer api() throws Exception {
        if (api == null) api = new ApiServer();
        DeviceKeyStore.install();
        mConfig.mApiUrl = api.api();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("language_code", "pt-BR").commit();
        UiText.install(app);
        History.reset();
        return api;
    }

    static JSONArray packages(String... names) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length; i++) list.put(new JSONObject().put("id", 700 + i).put("name", names[i])
                .put("url", "http://provider.test/get.php?username=u&password=p").put("expires_on", "2099-12-31"));
        return list;
    }

    /** A credential and its reference, issued by the panel with these packages. */
    static JSONObject issue(String... names) throws Exception {
        return api.panel("issue", new JSONObject().put("playlists", packages(names)));
    }

    static JSONObject device(String reference) throws Exception { return api.panel("devices", new JSONObject()).getJSONObject(reference); }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void pass(long seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(UiText.t(label))) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
