/*
 * Records watch time as short segments, and only while consent is in force, then sends each
 * segment to the server on a background thread. update applies the server's capability and consent
 * reply. content and livePlaybackStarted/setLiveContent identify what is playing. sample feeds
 * each playback tick to a WatchClock and calls flush at a boundary or once 25 seconds are counted,
 * and stop flushes on exit. All state is static and guarded by the class lock. epoch goes up
 * whenever consent changes or reset runs, so sends already queued can tell they are stale.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class History {
    /**
     * enabled is true only when the server confirmed history for the current consent version and
     * no withdrawal is in progress; supported is set once the server reports capture version 2.
     */
    static volatile boolean supported, enabled, withdrawing, qualitySupported; static volatile int version;
    private static final WatchClock clock = new WatchClock(); private static JSONObject lastContent;
    /**
     * epoch is read without the lock by the sender thread, hence volatile; each queued send
     * compares it with the value captured at flush time.
     */
    static volatile String status = "Historico desativado ate confirmar autorizacao no servidor."; private static volatile long epoch;
    /**
     * Weak keys let a destroyed player activity drop out on its own; the map is not thread-safe,
     * so every access goes through a synchronized method.
     */
    private static final WeakHashMap<Activity, JSONObject> livePlayback = new WeakHashMap<>();
    /**
     * -1 means no recording has started, so the first sample always adopts the current consent
     * version and starts from a clean clock.
     */
    private static int recordingVersion = -1;
    private static long lastList; private static String session = "", sessionKey = "";
    /**
     * One worker and a one-slot queue: at most one send runs and one waits, and DiscardPolicy
     * silently drops any further segment instead of blocking the caller.
     */
    private static final ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardPolicy());
    static String uuid() { return UUID.randomUUID().toString().replace("-", ""); }
    /**
     * A reply with a consent_version below the local one is ignored as stale. Example: version 3
     * and enabled; a reply with version 3 and history_enabled false bumps epoch, disables history
     * and clears the live map. A reply whose capture version is not 2 leaves supported as it was.
     */
    static synchronized void update(JSONObject j) {
        qualitySupported = j.optInt("connection_quality_version", 0) >= 1;
        if (j.optInt("history_capture_version", 0) != 2) return;
        supported = true; int confirmed = j.optInt("consent_version", 0); if (confirmed < version) return;
        boolean wanted = j.optBoolean("history_enabled", false);
        if (confirmed != version || wanted != enabled) epoch++;
        version = confirmed;
        enabled = wanted && !withdrawing;
        if (!enabled) livePlayback.clear();
        status = enabled ? "Historico autorizado. Coleta apenas durante reproducao em primeiro plano."
                : "Historico desativado. Canal atual nao e enviado.";
    }
    /**
     * Bumping epoch makes any send already picked up by the worker return early, and clearing the
     * queue drops the one still waiting.
     */
    static synchronized void reset() { withdrawing = false; epoch++; supported = enabled = qualitySupported = false; version = 0;
        clock.reset(); session = ""; sessionKey = ""; lastContent = null; livePlayback.clear(); recordingVersion = -1; sender.getQueue().clear(); }
    /**
     * getField and getMethod only find public members, so these helpers throw for private ones;
     * call turns a null result into the text "null".
     */
    static Object field(Object object, String name) throws Exception { return object.getClass().getField(name).get(object); }
    static String call(Object object, String name) throws Exception { return String.valueOf(object.getClass().getMethod(name).invoke(object)); }
    /**
     * Returns null instead of content when the id is not 1 to 80 letters, digits, underscores or
     * hyphens, or when the label is empty after cleanup or contains a URL or credential marker in
     * any letter case. Example: "Canal\nTeste" becomes "Canal Teste".
     */
    static JSONObject safeContent(String id, String label, String type) throws Exception {
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,80}") || label == null) return null;
        String name = label.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (name.isEmpty() || name.toLowerCase(Locale.ROOT).matches(".*(https?://|username=|password=|token=).*")) return null;
        while (name.getBytes("UTF-8").length > 160) name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        return new JSONObject().put("id", id).put("name", name).put("kind", type);
    }
    static JSONObject content(Activity activity) {
        if (!enabled || !supported) return null;
        // Live playback is read only from what the player registered through livePlaybackStarted;
        // other players are read by reflection.
        return activity.getClass().getSimpleName().equals("XCLiveActivity") ? liveContent(activity) : describeContent(activity);
    }

    /**
     * Public so a player outside this package can register the channel it just started. Any
     * reflection failure clears that activity's entry instead of keeping an older channel.
     */
    public static synchronized void livePlaybackStarted(Activity activity, Object channel) {
        if (activity == null) return;
        if (!enabled || !supported) { livePlayback.remove(activity); return; }
        try {
            setLiveContent(activity, String.valueOf(channel.getClass().getMethod("getStream_id").invoke(channel)),
                    String.valueOf(channel.getClass().getMethod("getName").invoke(channel)));
        } catch (Exception ignored) { synchronized (History.class) { livePlayback.remove(activity); } }
    }

    static synchronized void setLiveContent(Activity activity, String id, String label) {
        // Without consent the activity's entry is removed, so a channel started before consent was
        // withdrawn cannot be reported later.
        if (activity == null || !enabled || !supported) { if (activity != null) livePlayback.remove(activity); return; }
        try {
            JSONObject content = safeContent(id, label, "live");
            if (content == null) livePlayback.remove(activity); else livePlayback.put(activity, content);
        } catch (Exception ignored) { livePlayback.remove(activity); }
    }
    static synchronized JSONObject liveContent(Activity activity) { return livePlayback.get(activity); }
    /**
     * Picks fields by player class name. Any missing field, wrong type or out-of-range episode
     * yields null, so that playback is simply not recorded.
     */
    static JSONObject describeContent(Activity activity) {
        try {
            String name = activity.getClass().getSimpleName();
            if (name.equals("XCLiveActivity")) return safeContent((String) field(activity, "stream_id"), (String) field(activity, "channel_name"), "live");
            if (name.equals("XCMoviePlayerActivity")) return safeContent((String) field(activity, "stream_id"), (String) field(activity, "movie_name"), "movie");
            if (name.equals("XCSeriesPlayActivity")) {
                List<?> episodes = (List<?>) field(activity, "episodeModels"); int position = (int) field(activity, "episode_position");
                if (position < 0 || position >= episodes.size()) return null;
                Object episode = episodes.get(position);
                // The name combines series and episode title; safeContent may still trim it to 160
                // bytes.
                return safeContent(call(episode, "getId"), (String) field(activity, "series_name") + " — " + call(episode, "getTitle"), "episode");
            }
            if (name.equals("XCCatchUpPlayerActivity")) {
                String title = ((TextView) field(activity, "txt_name")).getText().toString();
                // Catch-up items have no id here, so the SHA-256 of the shown title serves as one.
                // Its 64 hex characters pass the 80-character id rule.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(title.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder(); for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
                return safeContent(hex.toString(), title, "catchup");
            }
        } catch (Exception ignored) { return null; }
        return null;
    }

    static synchronized void sample(Context context, long playlist, String state, JSONObject content) {
        if (!enabled || !supported) {
            // Time counted before consent was lost is discarded without a flush.
            clock.reset(); lastContent = null; sessionKey = ""; livePlayback.clear();
            return;
        }
        // A consent version change starts a fresh clock, so no segment spans two consent versions.
        if (recordingVersion != version) { clock.reset(); lastContent = null; sessionKey = ""; recordingVersion = version; }
        long monotonic = SystemClock.elapsedRealtime(), wall = System.currentTimeMillis() / 1000;
        // The key joins playlist, kind, id and name; any change ends the segment and starts a new
        // session id.
        String key = content == null ? "" : playlist + ":" + content.optString("kind") + ":" + content.optString("id") + ":" + content.optString("name");
        // state must not be null. Time counts only for a positive playlist, known content and the
        // exact state "playing".
        boolean playing = playlist > 0 && content != null && state.equals("playing");
        // The finished segment is flushed before this sample is counted, so it is sent with the
        // previous content and session.
        if (clock.boundary(key, playing, monotonic, wall)) { flush(context); clock.reset(); }
        // Pausing and resuming the same content keeps the key, so the session id survives; after
        // stop it is cleared, so replaying starts a new session.
        if (!sessionKey.equals(key)) { session = uuid(); sessionKey = key; }
        clock.sample(key, playing, monotonic, wall);
        lastContent = content; lastList = playlist;
        if (clock.seconds() >= 25) flush(context);
    }
    static synchronized void stop(Context context) { flush(context); clock.reset(); lastContent = null; sessionKey = ""; }

    /**
     * Runs under the class lock, since every caller is synchronized. The body is built now, but
     * its consent and staleness are checked again on the worker.
     */
    private static void flush(final Context context) {
        int seconds = clock.seconds();
        // Under one counted second, no content, or no consent: nothing is sent, but the clock is
        // still drained.
        if (seconds < 1 || lastContent == null || !enabled) { clock.drained(); return; }
        try {
            final JSONObject body = new JSONObject().put("event_id", uuid()).put("session_id", session)
                    .put("playlist_id", lastList).put("content", lastContent)
                    .put("started_at", clock.start).put("ended_at", clock.end)
                    .put("played_seconds", seconds).put("consent_version", recordingVersion);
            final Context app = context.getApplicationContext();
            // captured and ticket let the worker drop the segment if consent changed or more than
            // 10 seconds passed before it ran.
            final long captured = SystemClock.elapsedRealtime(); final long ticket = epoch;
            sender.execute(new Runnable() { public void run() {
                try {
                    // Drop the segment if consent changed or it waited too long in the queue.
                    if (!enabled || ticket != epoch || SystemClock.elapsedRealtime() - captured > 10000) return;
                    // Posts only when a non-empty credential is stored; a failure updates status
                    // and the segment is not resent.
                    String credential = VuBridge.read(app); if (!credential.isEmpty()) { VuBridge.post(credential, "watch", body); Log.i("VuHistory", "segment accepted"); }
                } catch (Exception ignored) { status = "Um trecho ficou sem confirmacao; sem reenvio de historico antigo."; }
            }});
        } catch (Exception ignored) {} finally {
            // Runs even when the executor discards the task or building the body fails, so the
            // counted seconds are not carried into the next segment.
            clock.drained();
        }
    }
}
