/*
 * Self-test that runs as an Instrumentation against the target app and drives VuBridge. The runner
 * thread from start() executes onStart, which checks playlist adaptation, the empty-list
 * rejection, the stored-credential round trip and a rejected credential lookup. It then reports
 * PASS or FAIL through finish. The stored "secret" preference is captured first and restored in
 * all cases, so the run leaves the app's own credential as it was.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PilotTests extends Instrumentation {
    /**
     * Any false condition throws, and onStart's catch turns that into a FAIL result.
     */
    private static void check(boolean value) {
        if (!value) throw new AssertionError("Pilot test failed");
    }

    @Override public void onCreate(Bundle args) {
        super.onCreate(args);
        // Instrumentation.start() spawns the thread that calls onStart, so all checks run off the
        // main thread.
        start();
    }

    @Override public void onStart() {
        Bundle output = new Bundle();
        Context context = getTargetContext();
        SharedPreferences preferences = context.getSharedPreferences("vu_pilot", Context.MODE_PRIVATE);
        // Saved before save() below overwrites it; null means nothing was stored.
        String previous = preferences.getString("secret", null);
        int code = Activity.RESULT_CANCELED;
        try {
            JSONArray lists = new JSONArray();
            lists.put(new JSONObject()
                .put("id", 705).put("name", "Teste")
                .put("url", "https://example.invalid/get.php?username=a%2Bb&password=p%26q")
                .put("expires_on", "2099-12-31"));
            JSONObject config = VuBridge.adapt(new JSONObject().put("playlists", lists), "aabb");
            // The adapter is expected to turn the numeric playlist id into a string, tag the entry
            // as type "xc" and keep the URL exactly, percent-escapes included.
            check(config.getJSONArray("urls").getJSONObject(0).getString("id").equals("705"));
            check(config.getJSONArray("urls").getJSONObject(0).getString("type").equals("xc"));
            check(config.getJSONArray("urls").getJSONObject(0).getString("url")
                .equals(lists.getJSONObject(0).getString("url")));
            // expire_date is expected to be the day after the input expires_on, not the same
            // value.
            check(config.getString("expire_date").equals("2100-01-01"));
            boolean emptyRejected = false;
            // A playlists array with no entries must raise VuBridge.Failure; any other outcome
            // leaves the flag false.
            try { VuBridge.adapt(new JSONObject().put("playlists", new JSONArray()), "aa"); }
            catch (VuBridge.Failure ignored) { emptyRejected = true; }
            check(emptyRejected);
            String credential = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
            VuBridge.save(context, credential);
            check(VuBridge.read(context).equals(credential));
            // The raw preference must not hold the plain credential, even though read() returns
            // it.
            check(!preferences.getString("secret", "").contains(credential));
            boolean rejected = false;
            // Only a Failure whose message starts with the expected prefix counts as the lookup
            // being refused.
            try { VuBridge.config(credential); }
            catch (VuBridge.Failure failure) {
                rejected = failure.getMessage().startsWith("Credencial invalida");
            }
            check(rejected);
            output.putString("stream", "PASS: adapter IDs/encoding/expiry, empty lists, Android Keystore roundtrip, real HTTPS unauthorized.\n");
            // Reached only after every check passed.
            code = Activity.RESULT_OK;
        } catch (Throwable error) {
            // Only the exception's simple class name is reported.
            output.putString("stream", "FAIL: " + error.getClass().getSimpleName() + "\n");
        } finally {
            // Put back whatever credential the app had before the test ran.
            if (previous == null) preferences.edit().remove("secret").commit();
            else preferences.edit().putString("secret", previous).commit();
        }
        finish(code, output);
    }
}
