/*
 * Accumulates playback and network-transfer statistics for one playback session and reports them
 * as JSON once enough has been played and downloaded. A caller feeds sample() with the player, its
 * state and a clock reading. sample() tracks which player and content form the session, times
 * playing and buffering, and hooks an ExoPlayer AnalyticsListener proxy onto the player by
 * reflection. attachDataSourceFactory() separately hooks a TransferListener proxy that adds
 * network bytes and transfer time, but only while the collecting flag set by a successful attach()
 * is raised. All state is static and guarded by the class lock, which the proxies also take
 * because their callbacks arrive from player threads.
 */
package store.jedflix.pilot;

import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.IdentityHashMap;

import org.json.JSONObject;

/** Coleta métricas de reprodução e transferência por reflexão sobre o ExoPlayer. */
public final class ConnectionMetrics {
    /**
     * Gates every VuQuality log line; it is package-visible, so other code in the package can
     * switch logging off.
     */
    static boolean diagnostics = true;
    private static Object analyticsListener;
    /**
     * Weak references let the player be garbage-collected even if stop() is never called;
     * observedPlayer marks the session's player, listenerPlayer the one currently carrying the
     * analytics proxy.
     */
    private static WeakReference<Object> observedPlayer = new WeakReference<>(null);
    private static WeakReference<Object> listenerPlayer = new WeakReference<>(null);
    private static Object transferListener;
    private static Object observedFactory;
    /**
     * Raised just before the analytics proxy is added, lowered when adding fails or on detach; the
     * transfer proxy ignores callbacks while it is false.
     */
    private static boolean collecting;
    /**
     * Empty means no session: snapshot() refuses to report, and sample() skips the content-change
     * check until a session id is assigned.
     */
    private static String session = "";
    private static String contentKey = "";
    private static long transferMs;
    private static long bytesLoaded;
    private static long longestBufferingMs;
    private static long currentBufferMs;
    private static boolean stalled;
    private static long bufferingMs;
    private static long playedMs;
    private static long lastSample;
    private static int transferCallbacks;
    private static int loadReadErrors;
    private static int loadCallbacks;
    private static int bufferingCount;
    /**
     * Start time of each open transfer, keyed by the data source's object identity, so each source
     * pairs its own start and end even if its equals() is overridden.
     */
    private static final IdentityHashMap<Object, Long> activeTransfers = new IdentityHashMap<>();

    private ConnectionMetrics() {}

    public static synchronized void attachDataSourceFactory(Object factory) {
        // Repeated calls with the same factory instance return at once, so one factory is not
        // given a second proxy.
        if (factory == null || observedFactory == factory) return;
        try {
            Class<?> listener = Class.forName("com.google.android.exoplayer2.upstream.TransferListener");
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, new InvocationHandler() {
                @Override public Object invoke(Object target, Method method, Object[] args) {
                    // A dynamic proxy routes Object methods to the handler too; identity semantics
                    // keep the proxy usable as a map key or in listener lists.
                    if (method.getDeclaringClass() == Object.class) {
                        if ("equals".equals(method.getName())) return target == args[0];
                        if ("hashCode".equals(method.getName())) return System.identityHashCode(target);
                        if ("toString".equals(method.getName())) return "JedflixTransferMetricsListener";
                    }
                    String name = method.getName();
                    // TransferListener callbacks take (source, dataSpec, isNetwork, ...), so
                    // anything with fewer than three arguments is not a transfer event, and
                    // non-network reads such as cache or file reads are dropped.
                    if (args == null || args.length < 3) return null;
                    if (!Boolean.TRUE.equals(args[2])) return null;
                    synchronized (ConnectionMetrics.class) {
                        if (!collecting) return null;
                        Object source = args[0];
                        long now = SystemClock.elapsedRealtime();
                        if ("onTransferStart".equals(name)) activeTransfers.put(source, now);
                        else if ("onBytesTransferred".equals(name) && args.length > 3
                                && args[3] instanceof Number) {
                            // The fourth argument is the byte count; e.g. two callbacks of 16384
                            // bytes bring bytesLoaded to 32768, exactly the minimum snapshot()
                            // needs.
                            int bytes = ((Number) args[3]).intValue();
                            if (bytes > 0) {
                                // The total is held within int range even though the field is a
                                // long.
                                bytesLoaded = Math.min(Integer.MAX_VALUE, bytesLoaded + bytes);
                                transferCallbacks++;
                                if (diagnostics && transferCallbacks == 1) {
                                    Log.i("VuQuality", "transfer_bytes_started source=" + factory.getClass()
                                            .getSimpleName());
                                }
                            }
                        }
                        else if ("onTransferEnd".equals(name)) {
                            Long started = activeTransfers.remove(source);
                            // A transfer with no recorded start, such as one begun while not
                            // collecting or before a clear(), or one with a non-positive duration,
                            // adds nothing; e.g. a start at 1000 and an end at 1600 adds 600 ms,
                            // with the sum capped at one day of milliseconds.
                            if (started != null && now > started) {
                                transferMs = Math.min(86400000L,
                                        transferMs + now - started);
                            }
                        }
                        return null;
                    }
                }
            });
            // The setter is found by reflection, so any factory class with a public
            // setTransferListener(TransferListener) works; one without it throws, the failure is
            // logged, and the factory stays unrecorded so a later call tries again.
            Method method = factory.getClass().getMethod("setTransferListener", listener);
            method.invoke(factory, proxy);
            observedFactory = factory;
            transferListener = proxy;
            if (diagnostics) Log.i("VuQuality", "transfer_listener=attached factory="
                    + factory.getClass().getSimpleName());
        } catch (Exception e) {
            if (diagnostics) Log.w("VuQuality", "transfer_listener=failed type="
                    + e.getClass().getSimpleName());
        }
    }

    static synchronized void sample(Object player, String state, long elapsedMs,
                                    boolean advanced, String contentId) {
        // advanced false discards everything, including the session, so a later sample starts
        // afresh.
        if (!advanced) { clear(); return; }
        Object previous = observedPlayer.get();
        // A null player ends playback for the session: an open stall is folded into the longest
        // figure, the listener is removed and lastSample is reset, while the counters stay so
        // snapshot() can still report them.
        if (player == null) {
            if (previous != null) finishBuffer();
            detach(); observedPlayer.clear(); lastSample = 0; return;
        }
        boolean changed = previous != player;
        // A new content id on the same player also starts a new session; a null id compares as the
        // empty string.
        boolean episodeChanged = !changed && !session.isEmpty() && !contentKey.equals(contentId == null ? "" : contentId);
        if (changed || episodeChanged) {
            // clear() also detaches, which empties listenerPlayer, so attach() below hooks the
            // player again.
            clear();
            observedPlayer = new WeakReference<>(player);
            session = History.uuid();
            contentKey = contentId == null ? "" : contentId;
            // Seeding lastSample with the current reading makes the first delta of a session zero.
            lastSample = elapsedMs;
            if (diagnostics) Log.i("VuQuality", changed
                    ? "player=" + player.getClass().getName()
                    : "quality_session_reset reason=content_change");
        }
        // Called on every sample, but it returns early once this player already carries the proxy.
        attach(player);
        // Delta is clamped to 0..5000 ms so a clock jump or a long gap cannot inflate totals; e.g.
        // a last reading of 10000 and a new one of 12500 gives 2500, a new one of 30000 gives
        // 5000, and lastSample 0 gives 0.
        long delta = lastSample == 0 ? 0
                : Math.max(0, Math.min(5000L, elapsedMs - lastSample));
        lastSample = elapsedMs;
        if ("playing".equals(state)) playedMs += delta;
        if ("buffering".equals(state)) {
            // Counts entries into a stall, not samples: the states buffering, buffering, playing
            // count one stall, and finishBuffer() then records its length.
            if (!stalled) bufferingCount++;
            stalled = true;
            currentBufferMs += delta;
            bufferingMs += delta;
        } else finishBuffer();
    }

    private static void finishBuffer() {
        // A running maximum, so only the single longest stall survives.
        if (currentBufferMs > longestBufferingMs) longestBufferingMs = currentBufferMs;
        currentBufferMs = 0; stalled = false;
    }

    private static void attach(Object player) {
        // A collected player reads as null here, so a new player is always attached.
        if (listenerPlayer.get() == player) return;
        try {
            Class<?> listener = Class.forName("com.google.android.exoplayer2.analytics.AnalyticsListener");
            // Raised before hooking and lowered in the catch, so transfer bytes count only while
            // the analytics proxy is in place.
            collecting = true;
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, new InvocationHandler() {
                @Override public Object invoke(Object target, Method method, Object[] args) {
                    if (method.getDeclaringClass() == Object.class) {
                        if ("equals".equals(method.getName())) return target == args[0];
                        if ("hashCode".equals(method.getName())) return System.identityHashCode(target);
                        if ("toString".equals(method.getName())) return "JedflixConnectionMetricsListener";
                    }
                    // The second argument of onLoadCompleted is the LoadEventInfo; its public
                    // bytesLoaded and loadDurationMs fields are read only for logging and do not
                    // feed the snapshot totals.
                    if ("onLoadCompleted".equals(method.getName()) && args != null
                            && args.length > 1 && args[1] != null) {
                        synchronized (ConnectionMetrics.class) { loadCallbacks++; }
                        if (diagnostics) Log.i("VuQuality", "load_callback event="
                                + args[1].getClass().getName());
                        try {
                            long loadedBytes = args[1].getClass().getField("bytesLoaded").getLong(args[1]);
                            long loadMs = args[1].getClass().getField("loadDurationMs").getLong(args[1]);
                            synchronized (ConnectionMetrics.class) {
                                if (diagnostics) Log.i("VuQuality", "load_completed bytes="
                                        + loadedBytes + " transfer_ms=" + loadMs);
                            }
                        } catch (Exception e) {
                            synchronized (ConnectionMetrics.class) { loadReadErrors++; }
                            if (diagnostics) Log.w("VuQuality", "load_read_failed type="
                                    + e.getClass().getSimpleName());
                        }
                    }
                    return null;
                }
            });
            // The method is looked up on the runtime class, so the proxy attaches only when the
            // player exposes that public signature.
            player.getClass().getMethod("addAnalyticsListener", listener).invoke(player, proxy);
            listenerPlayer = new WeakReference<>(player);
            analyticsListener = proxy;
            if (diagnostics) Log.i("VuQuality", "analytics_listener=attached");
        } catch (Exception e) {
            collecting = false;
            if (diagnostics) Log.w("VuQuality", "analytics_listener=failed type="
                    + e.getClass().getSimpleName());
        }
    }

    static synchronized JSONObject snapshot() {
        // Nothing is reported until a session exists with at least 15 s played and 32768 bytes
        // loaded; the waiting branch logs the counters instead.
        if (session.isEmpty() || playedMs < 15000L
                || bytesLoaded < 32768L) {
            if (diagnostics) Log.i("VuQuality", "snapshot=waiting played_ms=" + playedMs
                    + " bytes=" + bytesLoaded + " transfer_ms=" + transferMs
                    + " transfer_callbacks=" + transferCallbacks
                    + " load_callbacks=" + loadCallbacks
                    + " read_errors=" + loadReadErrors);
            return null;
        }
        try {
            return new JSONObject()
                    .put("session_id", session)
                    .put("played_seconds", playedMs / 1000L)
                    .put("buffering_count", bufferingCount)
                    .put("buffering_seconds", bufferingMs / 1000L)
                    .put("longest_buffering_seconds",
                            Math.max(longestBufferingMs, currentBufferMs) / 1000L)
                    .put("bytes_loaded", bytesLoaded)
                    .put("transfer_ms", transferMs);
        } catch (Exception e) { return null; }
    }

    /**
     * Keeps the session and counters; resetting lastSample makes the next delta zero, so the
     * stopped interval is not counted.
     */
    static synchronized void stop() { detach(); lastSample = 0; }

    private static void detach() {
        // Lowering collecting first makes the transfer proxy ignore callbacks at once, even though
        // it stays registered on the factory.
        collecting = false;
        Object player = listenerPlayer.get();
        Object listener = analyticsListener;
        if (player != null && listener != null) {
            try {
                Class<?> type = Class.forName("com.google.android.exoplayer2.analytics.AnalyticsListener");
                player.getClass().getMethod("removeAnalyticsListener", type).invoke(player, listener);
            } catch (Exception ignored) {}
        }
        // The references are cleared even when removal failed, so a later attach() hooks the
        // player again.
        listenerPlayer.clear();
        analyticsListener = null;
    }

    private static void clear() {
        // Resets the session and every counter; the transfer proxy and observedFactory are kept,
        // so bytes resume counting once attach() succeeds again.
        detach(); observedPlayer.clear(); session = ""; contentKey = "";
        transferMs = 0; bytesLoaded = 0; longestBufferingMs = 0; currentBufferMs = 0; stalled = false;
        bufferingMs = 0; playedMs = 0; lastSample = 0; transferCallbacks = 0;
        loadReadErrors = 0; loadCallbacks = 0; bufferingCount = 0;
        activeTransfers.clear();
    }
}
