/*
 * Sends a periodic presence heartbeat for the resumed activity. install registers a single
 * instance for lifecycle callbacks and starts a tick that re-posts itself every second on the main
 * looper. Each tick runs sample, which reads the selected list ID and player state by reflection
 * and feeds Support, History and ConnectionMetrics. When the state changed and 5 s have passed, or
 * 30 s have passed in any case, sample posts a heartbeat from a background thread through
 * VuBridge. A generation counter, bumped by reset, lets an in-flight request see that it is stale
 * and skip its writes, while the sending flag limits requests to one at a time.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class Presence implements Application.ActivityLifecycleCallbacks {
    /**
     * Written from both the main thread and the sender thread, hence volatile.
     */
    static volatile String status = "Aguardando envio de presenca.";

    private final Application app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Taken by compareAndSet in sample and cleared in the sender thread's finally, so at most one
     * heartbeat is in flight.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Held weakly so tracking an activity does not keep it alive after it is gone.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);
    private volatile boolean foreground;
    private volatile boolean rejected;
    /**
     * Captured per request and compared again later; reset increments it so requests already
     * running stop updating status and history.
     */
    private volatile long generation;
    /**
     * Starting at -30 s lets the first sample send at once: at elapsedRealtime 1000, 1000 -
     * (-30000) = 31000, which is past even the 30 s interval.
     */
    private long lastAttempt = -30_000;
    private String lastState = "";
    private long lastList = -1;
    private String lastContentKey = "";
    private static Presence instance;

    /**
     * The re-post sits in finally, so an exception in sample only changes status and never stops
     * the once-a-second loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            try { sample(); } catch (Exception error) {
                status = "Presenca indisponivel; reproducao preservada.";
            } finally { main.postDelayed(this, 1000); }
        }
    };

    private Presence(Application application) { app = application; }

    /**
     * Synchronized with the null check so a repeated install returns early, leaving one lifecycle
     * registration and one tick loop.
     */
    public static synchronized void install(Application application) {
        if (instance != null) return;
        instance = new Presence(application);
        application.registerActivityLifecycleCallbacks(instance);
        instance.main.post(instance.tick);
    }

    /**
     * Bumping generation invalidates running requests, clearing rejected re-enables sampling after
     * a 401, and rewinding lastAttempt lets the next sample send without waiting.
     */
    public static void reset() {
        if (instance != null) {
            instance.generation++;
            instance.rejected = false;
            instance.lastAttempt = -30_000;
        }
        status = "Aguardando envio de presenca.";
    }

    /**
     * playing wins outright; buffering counts only with play-when-ready set, and ready without
     * play-when-ready is paused. Anything else is idle, so (false, READY, true) returns idle.
     */
    static String classify(boolean playing, int state, boolean ready) {
        if (playing) return "playing";
        if (state == com.google.android.exoplayer2.Player.STATE_BUFFERING && ready) return "buffering";
        if (state == com.google.android.exoplayer2.Player.STATE_READY && !ready) return "paused";
        return "idle";
    }

    /**
     * Uses reflection to get the stored app list and playlist position, returning 0 when the info
     * is null or the position falls outside the list; otherwise it parses the chosen item's getId
     * string, and a non-numeric ID throws.
     */
    static long selected(Context context) throws Exception {
        Class<?> preferences = Class.forName(
                "com.super.tela.parent.helper.PreferenceHelper");
        Object helper = preferences.getConstructor(Context.class).newInstance(context);
        Object info = preferences.getMethod("getSharedPreferenceAppInfo").invoke(helper);
        if (info == null) return 0;
        List<?> apps = (List<?>) info.getClass().getMethod("getResult").invoke(info);
        int position =
                (int) preferences.getMethod("getSharedPreferencePlaylistPosition").invoke(helper);
        if (position < 0 || position >= apps.size()) return 0;
        Object application = apps.get(position);
        Object id = application.getClass().getMethod("getId").invoke(application);
        return Long.parseLong((String) id);
    }

    /**
     * The next value is max(last + 1, current time), so it rises even if the clock goes back: last
     * 1000 and clock 900 give 1001. It is persisted with commit, and a failed write, or a value
     * not above last, throws IOException.
     */
    static synchronized long nextSequence(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("vu_presence", Context.MODE_PRIVATE);
        long last = preferences.getLong("sequence", 0);
        long next = Math.max(last + 1, System.currentTimeMillis());
        if (next <= last || !preferences.edit().putLong("sequence", next).commit()) {
            throw new IOException();
        }
        return next;
    }

    static JSONObject payload(String state, long listId, long sequence) throws Exception {
        return new JSONObject().put("app_version", "1.7-piloto.38-correcao-tv-teste")
                .put("state", state).put("playlist_id", listId).put("sequence", sequence);
    }

    /**
     * quality is added only when non-null, so without it the body keeps the four base keys.
     */
    static JSONObject payload(
            String state, long listId, long sequence, JSONObject quality) throws Exception {
        JSONObject value = payload(state, listId, sequence);
        if (quality != null) value.put("quality", quality);
        return value;
    }

    private void sample() throws Exception {
        Activity activity = current.get();
        // Nothing is sampled or sent without a foreground, non-finishing activity, or after a 401
        // has set rejected.
        if (!foreground || activity == null || activity.isFinishing() || rejected) return;
        // The list ID is looked up only for activities whose class is in that package; all others
        // report 0.
        long listId = activity.getClass().getName().startsWith(
                "com.super.tela.xc.activities.") ? selected(activity) : 0;
        String state = "idle";
        Object player = null;
        // The player is read only when a list is selected, through a public field named player. A
        // missing field leaves the state idle, while other reflection errors reach tick's catch.
        if (listId > 0) {
            try {
                Field field = activity.getClass().getField("player");
                player = field.get(activity);
                if (player != null) {
                    Class<?> exo = Class.forName(
                            "com.google.android.exoplayer2.Player");
                    state = classify(
                            (Boolean) exo.getMethod("isPlaying").invoke(player),
                            (Integer) exo.getMethod("getPlaybackState").invoke(player),
                            (Boolean) exo.getMethod("getPlayWhenReady").invoke(player));
                }
            } catch (NoSuchFieldException ignored) { }
        }
        Support.observe(activity, state, listId);
        boolean active = state.equals("playing") || state.equals("paused")
                || state.equals("buffering");
        // Content is captured only in the three active states and is null otherwise.
        JSONObject content = active ? History.content(activity) : null;
        History.sample(app, listId, state, content);
        // Saved now so the sender thread can tell whether consent changed after this sample.
        int consentVersion = History.version;
        long observedAt = SystemClock.elapsedRealtime();
        boolean includeQuality = History.enabled && History.qualitySupported;
        ConnectionMetrics.sample(player, state, observedAt, includeQuality,
                content == null ? "" : content.optString("kind") + ":"
                        + content.optString("id") + ":" + content.optString("name"));
        JSONObject playbackQuality = includeQuality ? ConnectionMetrics.snapshot() : null;
        if (ConnectionMetrics.diagnostics) Log.i("VuQuality", "sample state=" + state
                + " player=" + (player == null ? "null" : player.getClass().getName())
                + " consent=" + History.enabled + " api_support=" + History.qualitySupported
                + " payload=" + (playbackQuality != null));
        String contentKey = content == null ? "" : content.toString();
        boolean changed = !state.equals(lastState) || listId != lastList
                || !contentKey.equals(lastContentKey);
        // A change of state, list or content shortens the minimum gap between sends from 30 s to 5
        // s.
        long interval = changed ? 5_000 : 30_000;
        // The flag is taken only after the interval check passes, so an early return never leaves
        // sending set.
        if (observedAt - lastAttempt < interval
                || !sending.compareAndSet(false, true)) {
            return;
        }
        // The generation is captured here, before the thread starts, so a reset during the request
        // is detectable.
        long requestGeneration = generation;
        lastAttempt = observedAt;
        lastState = state;
        lastList = listId;
        lastContentKey = contentKey;
        // state is reassigned above, so it is copied into a variable that the anonymous class can
        // capture.
        String sentState = state;
        long sentList = listId;
        JSONObject sentQuality = playbackQuality;
        JSONObject sentContent = content;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Drops the request if the app went to the background, a reset happened, or
                    // more than 5 s passed since sampling.
                    if (!foreground || requestGeneration != generation
                            || SystemClock.elapsedRealtime() - observedAt > 5_000) return;
                    String token = VuBridge.read(app);
                    // Without a stored token no request is made.
                    if (token.isEmpty()) return;
                    long sequence = nextSequence(app);
                    // Checked again because nextSequence does a disk commit that can take time.
                    if (!foreground || requestGeneration != generation) return;
                    JSONObject body = payload(sentState, sentList, sequence, sentQuality);
                    // If consent was disabled or changed since sampling, the body keeps neither
                    // quality nor content nor consent_version.
                    if (!History.enabled || History.version != consentVersion) {
                        body.remove("quality");
                    } else {
                        if (sentContent != null) body.put("content", sentContent);
                        if (sentContent != null || sentQuality != null) {
                            body.put("consent_version", consentVersion);
                        }
                    }
                    JSONObject response = VuBridge.post(token, "heartbeat", body);
                    // Only a current-generation response may update History.
                    if (requestGeneration == generation) History.update(response);
                    Log.i("VuPresence", "accepted state=" + sentState + " list_id=" + sentList);
                    if (ConnectionMetrics.diagnostics) Log.i("VuQuality",
                            "heartbeat accepted quality_payload=" + (sentQuality != null));
                    if (requestGeneration == generation) status = "Presenca confirmada: "
                            + label(sentState) + ". Lista: "
                            + (sentList == 0 ? "nenhuma" : sentList) + ".";
                } catch (VuBridge.Failure failed) {
                    if (ConnectionMetrics.diagnostics) Log.w("VuPresence",
                            "heartbeat_failed status=" + failed.status + " type=api_failure");
                    // A 422 while quality is supported turns quality off and stops metrics, so
                    // later bodies carry no quality.
                    if (failed.status == 422 && History.qualitySupported) {
                        History.qualitySupported = false;
                        ConnectionMetrics.stop();
                    }
                    if (requestGeneration == generation) {
                        // A 401 sets rejected, which halts sample until reset; any other status
                        // clears it, and a 403 also resets History.
                        rejected = failed.status == 401;
                        if (failed.status == 403) History.reset();
                        status = rejected ? "Credencial rejeitada. Confira a ativacao."
                                : "Presenca sem confirmacao; nova tentativa automatica.";
                    }
                } catch (Exception failed) {
                    if (ConnectionMetrics.diagnostics) Log.w("VuPresence",
                            "heartbeat_failed type=" + failed.getClass().getSimpleName());
                    // Covers transport, token and sequence errors; the generation check keeps a
                    // stale request from overwriting status.
                    if (requestGeneration == generation) status = "Presenca sem conexao; sem fila de eventos antigos.";
                } finally { sending.set(false); }
            }
        }, "vu-presence").start();
    }

    /**
     * Maps the sent state to the status label, with idle and any unknown state shown as connected.
     */
    private static String label(String state) {
        if (state.equals("playing")) return "reproduzindo";
        if (state.equals("paused")) return "pausado";
        if (state.equals("buffering")) return "carregando";
        return "conectado";
    }

    /**
     * The resumed activity becomes the one sampled by the next tick.
     */
    @Override public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
        foreground = true;
        Resume.foreground(activity);
        Updates.home(activity);
    }

    /**
     * Support.leave runs for every paused activity, but tracking stops only if it is the current
     * one. A late pause of an older activity after a newer one resumed therefore leaves sampling
     * on.
     */
    @Override public void onActivityPaused(Activity activity) {
        Support.leave(activity);
        if (current.get() == activity) {
            foreground = false;
            current.clear();
            ConnectionMetrics.stop();
            History.stop(app);
        }
    }

    /**
     * Same cleanup as on pause, for an activity destroyed without a matching pause being handled
     * first.
     */
    @Override public void onActivityDestroyed(Activity activity) {
        if (current.get() == activity) {
            foreground = false;
            current.clear();
            ConnectionMetrics.stop();
            History.stop(app);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
