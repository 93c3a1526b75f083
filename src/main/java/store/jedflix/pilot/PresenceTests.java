/*
 * Runs as an instrumentation that checks the offline parts of Presence and then sends one real
 * heartbeat. It asserts classify for six player combinations, checks that two nextSequence calls
 * increase, and checks that payloads carry exactly four keys with no credential fields and nest
 * quality. It also checks that History.update turns quality support on only for the response
 * carrying connection_quality_version. It then reads the stored token and the selected list and
 * posts an idle heartbeat through VuBridge, expecting ok. The result goes into the stream extra
 * with RESULT_OK or RESULT_CANCELED.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/** Instrumented verification of presence states, sequence, payloads and heartbeat. */
public final class PresenceTests extends Instrumentation {
    @Override public void onCreate(Bundle arguments) { super.onCreate(arguments); start(); }

    /**
     * Throws without a message; the outer catch prints only the exception class name.
     */
    private static void check(boolean value) {
        if (!value) throw new AssertionError();
    }

    @Override
    public void onStart() {
        Bundle result = new Bundle();
        int code;
        try {
            check(Presence.classify(true, com.google.android.exoplayer2.Player.STATE_READY, true)
                    .equals("playing"));
            check(Presence.classify(false, com.google.android.exoplayer2.Player.STATE_BUFFERING, true)
                    .equals("buffering"));
            check(Presence.classify(false, com.google.android.exoplayer2.Player.STATE_READY, false)
                    .equals("paused"));
            check(Presence.classify(false, com.google.android.exoplayer2.Player.STATE_ENDED, true)
                    .equals("idle"));
            check(Presence.classify(false, com.google.android.exoplayer2.Player.STATE_IDLE, true)
                    .equals("idle"));
            // play-when-ready set but not playing, while ready, must give idle rather than paused.
            check(Presence.classify(false, com.google.android.exoplayer2.Player.STATE_READY, true)
                    .equals("idle"));
            Context context = getTargetContext();
            // Each call commits to the app's own preferences, so running the test also advances
            // the stored sequence.
            long sequence = Presence.nextSequence(context);
            long next = Presence.nextSequence(context);
            check(next > sequence);
            JSONObject idle = Presence.payload("idle", 0, next);
            // The four keys are app_version, state, playlist_id and sequence.
            check(idle.length() == 4);
            check(!idle.has("username") && !idle.has("password") && !idle.has("url"));
            JSONObject playing = Presence.payload("playing", 1, next + 1,
                    new JSONObject().put("session_id", History.uuid()).put("played_seconds", 30)
                            .put("buffering_count", 1).put("buffering_seconds", 2)
                            .put("longest_buffering_seconds", 2)
                            .put("bytes_loaded", 100_000).put("transfer_ms", 1_000));
            check(playing.getJSONObject("quality").getLong("bytes_loaded") == 100_000);
            // Quality must not bring in content or credential fields.
            check(!playing.has("content") && !playing.has("username")
                    && !playing.has("password") && !playing.has("url"));
            // Reset first so both update calls start from a cleared state.
            History.reset();
            History.update(new JSONObject().put("history_capture_version", 2)
                    .put("history_enabled", true).put("consent_version", 1));
            check(!History.qualitySupported);
            History.update(new JSONObject().put("history_capture_version", 2)
                    .put("connection_quality_version", 1)
                    .put("history_enabled", true).put("consent_version", 1));
            check(History.qualitySupported);
            String token = VuBridge.read(context);
            // A missing token is raised as a Failure, so it is reported through the API-status
            // branch.
            if (token.isEmpty()) throw new VuBridge.Failure("activation_required");
            long list = Presence.selected(context);
            check(list > 0);
            // A fresh sequence is taken so this heartbeat is numbered above the values used
            // earlier in the test.
            JSONObject response = VuBridge.post(
                    token, "heartbeat", Presence.payload("idle", list, Presence.nextSequence(context)));
            check(response.getBoolean("ok"));
            result.putString("stream", "PASS: playback states, persistent sequence, "
                    + "content-free quality payload, selected list ID=" + list
                    + ", HTTPS heartbeat accepted.\n");
            code = Activity.RESULT_OK;
        } catch (VuBridge.Failure failure) {
            // Prints only the status, never the token.
            result.putString("stream", "FAIL: API status=" + failure.status
                    + " (no credential printed).\n");
            code = Activity.RESULT_CANCELED;
        } catch (Throwable error) {
            // Only the simple class name is reported, so exception messages are not printed.
            result.putString("stream", "FAIL: " + error.getClass().getSimpleName() + "\n");
            code = Activity.RESULT_CANCELED;
        }
        // Reached from all three paths, so finish is called exactly once with the chosen code.
        finish(code, result);
    }
}
