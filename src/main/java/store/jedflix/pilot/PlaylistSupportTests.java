/*
 * Runs as an instrumentation that exercises PlaylistSupport without any network report. It first
 * checks that classify maps five exception types to fixed codes. Then, on the main thread, it
 * builds a Host activity and runs one pass per language code; each pass covers a begin, a callback
 * response and an attach that must produce the dialog, followed by retry, stale-callback and back
 * checks using small local classes. The language preference is overwritten on each pass and
 * restored in finally to its prior value, or removed if it had none, and the outcome is reported
 * through finish.
 */
package store.jedflix.pilot;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instrumented pilot diagnostic. It never performs a network report.
 */
public final class PlaylistSupportTests extends Instrumentation {
    /**
     * Calling start() makes the framework run onStart on a separate instrumentation thread, so the
     * checks do not block onCreate.
     */
    @Override public void onCreate(Bundle arguments) { super.onCreate(arguments); start(); }

    /**
     * The thrown AssertionError carries the message and reaches onStart's outer catch, which
     * reports it as FAIL.
     */
    static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }

    @Override
    public void onStart() {
        final Bundle result = new Bundle();
        final Context context = getTargetContext();
        final SharedPreferences preferences =
                context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // Read before any edit so the finally block can put it back; null means the key was absent
        // and must be removed again.
        final String previousLanguage = preferences.getString("language_code", null);
        try {
            // The exception messages include URL- and credential-like text, and only the resulting
            // code is compared here; the payload check further down confirms that such text never
            // reaches the report.
            check(PlaylistSupport.classify(new UnknownHostException(
                    "https://secret?password=x")).code.equals("dns"), "dns");
            check(PlaylistSupport.classify(new SocketTimeoutException()).code.equals("timeout"),
                    "timeout");
            check(PlaylistSupport.classify(new SSLException("secret")).code.equals("tls"),
                    "tls");
            check(PlaylistSupport.classify(new JSONException(
                    "token=secret")).code.equals("format"), "format");
            check(PlaylistSupport.classify(new NetworkErrorException())
                    .code.equals("network_unavailable"), "network");
            // runOnMainSync returns nothing and the anonymous Runnable can only capture
            // effectively final locals, so this one-slot array carries any main-thread failure
            // back out.
            final Throwable[] uiFailure = new Throwable[1];
            runOnMainSync(new Runnable() { @Override public void run() { try {
                // newActivity creates a Host instance without launching it, using UpdateActivity's
                // intent and component info, so it has a context but no real lifecycle.
                Host host = (Host) newActivity(Host.class, context, null,
                        (Application) context.getApplicationContext(),
                        new Intent(context, UpdateActivity.class),
                        context.getPackageManager().getActivityInfo(new ComponentName(context,
                                UpdateActivity.class), 0), "Test", null, null, null);
                String[] locales = {"pt-BR", "en", "es"};
                for (String language : locales) {
                    // commit writes synchronously, so the new language is stored before
                    // UiText.install reads it.
                    preferences.edit().putString("language_code", language).commit();
                    UiText.install(context);
                    PlaylistSupport.begin(host, new Model());
                    // The test relies on begin having stored an Attempt for host in the static
                    // attempts map.
                    PlaylistSupport.Attempt attempt = PlaylistSupport.attempts.get(host);
                    Callback callback = new Callback(host);
                    PlaylistSupport.register(callback);
                    // Response.code() is fixed at 503, and the next check expects that status to
                    // be recorded in the attempt's error.
                    PlaylistSupport.response(callback, new Response());
                    check(attempt.error.http == 503, "http observed");
                    Fragment fragment = new Fragment(host);
                    // attach gets a plain View and must return a LinearLayout; children 1 to 4 are
                    // then read by index as message, retry, report and back.
                    View surface = PlaylistSupport.attach(fragment, new View(host));
                    check(surface instanceof LinearLayout, "replacement dialog");
                    LinearLayout dialog = (LinearLayout) surface;
                    // The expected text goes through UiText.t, so the same comparison holds in
                    // each language of the loop.
                    check(((TextView) dialog.getChildAt(1)).getText().toString().equals(
                            UiText.t("Não foi possível carregar seu pacote. Tente novamente ou relate o problema ao suporte.")),
                            "localized message");
                    Button retry = (Button) dialog.getChildAt(2);
                    Button report = (Button) dialog.getChildAt(3);
                    Button back = (Button) dialog.getChildAt(4);
                    check(retry.getText().toString().equals(UiText.t("Tentar novamente"))
                            && report.getText().toString().equals(UiText.t("Relatar problema")),
                            "localized actions");
                    // Checks the remote-control focus chain: down from retry and up from back both
                    // land on report.
                    check(retry.getNextFocusDownId() == report.getId()
                            && back.getNextFocusUpId() == report.getId(), "remote order");
                    // Model.getId returns "715" and getUrl throws, so reaching 715L also shows the
                    // ID was used and the URL never read.
                    JSONObject first = PlaylistSupport.payload(attempt);
                    check(first.getJSONObject("payload").getLong("playlist_id") == 715L,
                            "correct selected ID");
                    check(!first.toString().contains("secret")
                            && !first.toString().contains("http://"), "sensitive data");
                    // A second payload for the same attempt must reuse the first event_id.
                    check(PlaylistSupport.payload(attempt).getString("event_id")
                            .equals(first.getString("event_id")), "stable retry ID");
                    // retries only rises through Host.loadingData, which also calls begin again,
                    // so the attempt fetched next is the one the retry created.
                    retry.performClick();
                    check(fragment.dismissed && host.retries > 0, "retry did not reload selected package");
                    PlaylistSupport.Attempt newer = PlaylistSupport.attempts.get(host);
                    // A failure delivered to the old callback after the retry must leave the newer
                    // attempt's error code at "unknown".
                    PlaylistSupport.callbackFailure(callback, new UnknownHostException());
                    check(newer.error.code.equals("unknown"), "old callback contaminated retry");
                    // A fresh fragment and dialog check that the back button, child 4, dismisses.
                    Fragment returning = new Fragment(host);
                    ((Button) ((LinearLayout) PlaylistSupport.attach(returning,
                            new View(host))).getChildAt(4)).performClick();
                    check(returning.dismissed, "back");
                }
                // Removes host from the static map so no entry outlives the test.
                PlaylistSupport.attempts.remove(host);
            } catch (Throwable error) { uiFailure[0] = error; }}});
            // Rethrown on the instrumentation thread so the outer catch turns a UI failure into a
            // FAIL result.
            if (uiFailure[0] != null) throw uiFailure[0];
            result.putString("result", "PASS: sanitized error types, selected ID, " +
                    "HTTP evidence, stale callback isolation, PT/EN/ES message/actions, " +
                    "retry/back/focus, stable event ID; no network report sent");
            finish(Activity.RESULT_OK, result);
        } catch (Throwable error) {
            result.putString("result", "FAIL: " + error);
            finish(Activity.RESULT_CANCELED, result);
        } finally {
            // Runs after either finish call, so the preference is restored whether the checks
            // passed or failed.
            SharedPreferences.Editor restoration = preferences.edit();
            if (previousLanguage == null) restoration.remove("language_code");
            else restoration.putString("language_code", previousLanguage);
            restoration.commit();
        }
    }

    /**
     * getUrl throws, so any code path that reads the URL fails the test.
     */
    public static final class Model {
        public String getId() { return "715"; }
        public String getUrl() { throw new AssertionError("URL read"); }
    }
    public static final class Response { public int code() { return 503; } }
    public static final class Callback {
        // Named like the outer-instance field of an anonymous callback.
        public Activity this$0; Callback(Activity value) { this$0 = value; }
    }
    /**
     * Records whether dismiss was called; getActivity returns the activity given to the
     * constructor.
     */
    public static final class Fragment {
        final Activity activity; boolean dismissed; Fragment(Activity value) { activity = value; }
        public void dismiss() { dismissed = true; }
        public Activity getActivity() { return activity; }
    }
    /**
     * retries counts reloads made through loadingData.
     */
    public static final class Host extends Activity {
        int retries;
        private void loadingData(Model model) { retries++; PlaylistSupport.begin(this, model); }
    }
}
