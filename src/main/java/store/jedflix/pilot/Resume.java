/*
 * Stores and restores playback bookmarks for movie and series-episode player activities, reading
 * their state through reflection on public fields and methods. identity() builds a hashed key from
 * the selected list, server URL, username and content ids. bind() puts the activity's player in a
 * session map and starts a ten-second main-thread tick; each tick calls save(), which passes the
 * player's state to checkpoint() for writing to a private preferences file. pause(), foreground()
 * and release() connect this to the activity lifecycle. launch(), refresh(), season() and
 * episode() carry a series id into the player and later reselect the last saved season and episode
 * on the series info screen.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists one bookmark for each playable provider item with hashed, list-scoped keys. */
public final class Resume {
    /**
     * Preferences file holding every bookmark, under "p:" plus the identity key, and every series
     * selection, under "s:" plus the series hash.
     */
    static final String FILE = "vu_resume_v1";
    /**
     * Maps each activity to its bound player and identity. Weak keys let an activity that never
     * reaches release() drop out once nothing else references it.
     */
    private static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();
    /**
     * Marks activities that were paused while bound; foreground() consumes the mark so a restart
     * happens at most once per pause.
     */
    private static final WeakHashMap<Activity, Boolean> paused = new WeakHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Saves each bound activity from a snapshot of the keys, then reposts itself every 10 s while
     * any session remains, so the chain stops by itself after the last release().
     */
    private static final Runnable tick = new Runnable() { @Override public void run() {
        for (Activity activity : new ArrayList<>(sessions.keySet())) if (activity != null) save(activity);
        if (!sessions.isEmpty()) main.postDelayed(this, 10_000L); } };

    /**
     * key hashes all six parts together. series is scoped by list and provider, while season and
     * episode are hashed alone so findSeason() and findEpisode() can match them against hash(name)
     * or hash(episodeId). Movies pass an empty series, so series stays "" and checkpoint() writes
     * no selection.
     */
    static final class Identity {
        final String key, series, season, episode;
        Identity(String scope, String type, String id, String series, String season, String episode) throws Exception {
            key = hash(scope, type, id, series, season, episode);
            this.series = series.isEmpty() ? "" : hash(scope, "series", series);
            this.season = hash(season);
            this.episode = hash(episode);
        }
    }
    static final class Session {
        final Object player; final Identity identity;
        Session(Object player, Identity identity) { this.player = player; this.identity = identity; }
    }

    /**
     * Encoding the values as a JSON array keeps the boundaries between them: ("ab","c") becomes
     * ["ab","c"] and ("a","bc") becomes ["a","bc"], so the two hash differently. A null becomes
     * "". The result is 64 lowercase hex characters; b & 255 formats each byte as unsigned.
     */
    static String hash(String... values) throws Exception {
        JSONArray input = new JSONArray();
        for (String value : values) input.put(value == null ? "" : value);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.toString().getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 255));
        return out.toString();
    }
    /**
     * Reads a public field by name, inherited ones included; a missing field throws, and every
     * public entry point catches that.
     */
    static Object field(Object target, String name) throws Exception { return target.getClass().getField(name).get(target); }
    static String str(Object value) { return value == null ? "" : String.valueOf(value); }
    /**
     * Invokes a public no-argument method by name and returns its result, boxed for primitives.
     */
    static Object call(Object target, String method) throws Exception { return target.getClass().getMethod(method).invoke(target); }

    /** Selected list changes scope; same provider, username and content ID remain possible. */
    static String scope(Activity activity) throws Exception {
        // A list id of zero or less means no list is selected.
        Object prefs = field(activity, "preferenceHelper"); long list = Presence.selected(activity);
        // The throw makes position() return 0 and bind() skip the activity, so nothing is read or
        // written without a list.
        if (list <= 0) throw new IllegalStateException("No selected list");
        return hash(String.valueOf(list), str(call(prefs, "getSharedPreferenceServerUrl")), str(call(prefs, "getSharedPreferenceUsername")));
    }

    /**
     * Prefers the id that launch() put on the intent. The "name:" fallback uses the same format as
     * launch() and selection(), so all three derive the same series hash.
     */
    static String seriesId(Activity activity) throws Exception {
        String launched = activity.getIntent().getStringExtra("vu_resume_series");
        if (launched != null && !launched.isEmpty()) return launched;
        return "name:" + str(field(activity, "series_name"));
    }

    /**
     * The "id:" and "url:" prefixes keep an id and a URL with the same text from producing the
     * same key.
     */
    static String episodeId(Object episode) throws Exception {
        String id = str(call(episode, "getId"));
        return id.isEmpty() ? "url:" + str(call(episode, "getUrl")) : "id:" + id;
    }

    /**
     * The player type is chosen by class simple name. A movie uses its stream id, or "url:" plus
     * cont_url when the id is empty, with empty series fields. An episode uses the model at
     * episode_position, and its id string serves as both the content id and the episode marker.
     */
    static Identity identity(Activity activity) throws Exception {
        String scope = scope(activity);
        if (activity.getClass().getSimpleName().equals("XCMoviePlayerActivity")) {
            Object movie = field(activity, "currentMovie");
            String id = str(call(movie, "getStream_id")); if (id.isEmpty()) id = "url:" + str(field(activity, "cont_url"));
            return new Identity(scope, "movie", id, "", "", "");
        }
        List<?> episodes = (List<?>) field(activity, "episodeModels");
        int position = (Integer) field(activity, "episode_position");
        String episode = episodeId(episodes.get(position));
        return new Identity(scope, "episode", episode, seriesId(activity), str(field(activity, "season_name")), episode);
    }

    static SharedPreferences prefs(Context context) { return context.getSharedPreferences(FILE, Context.MODE_PRIVATE); }
    /**
     * A missing entry reads as "{}" and yields 0, a negative stored value is clamped to 0, and
     * malformed JSON also yields 0, so 0 always means start from the beginning.
     */
    static long read(SharedPreferences prefs, Identity identity) {
        try { return Math.max(0, new JSONObject(prefs.getString("p:" + identity.key, "{}")).optLong("position", 0)); }
        catch (Exception ignored) { return 0; }
    }
    public static long position(Activity activity) {
        try { return read(prefs(activity), identity(activity)); } catch (Exception ignored) { return 0; }
    }

    /**
     * The identity is computed now, so later saves stay tied to this title even if the activity's
     * fields move on to another episode. Removing the callback before posting keeps a single tick
     * chain and restarts its 10-second delay.
     */
    public static void bind(Activity activity) {
        try {
            Object player = field(activity, "player");
            if (player == null) return;
            sessions.put(activity, new Session(player, identity(activity)));
            main.removeCallbacks(tick); main.postDelayed(tick, 10_000L);
        } catch (Exception ignored) { }
    }

    /**
     * Only READY with a positive position, or ENDED, is written. For example, READY at 45_000 of
     * 600_000 stores 45_000, and ENDED stores 0. Returns true only when the edit was applied.
     */
    static boolean checkpoint(SharedPreferences prefs, Identity identity, int state, long position, long duration) {
        if (state != Player.STATE_READY && state != Player.STATE_ENDED) return false;  // Error/loading states must not overwrite.
        if (state == Player.STATE_READY && position <= 0) return false;
        if (state == Player.STATE_ENDED) position = 0;  // A completed title restarts next time.
        try {
            // A known duration caps the position (700_000 of 600_000 stores 600_000). A
            // non-positive duration such as C.TIME_UNSET leaves the position as is.
            long safe = duration <= 0 || position <= duration ? position : duration;
            JSONObject entry = new JSONObject().put("position", safe).put("updated", System.currentTimeMillis());
            SharedPreferences.Editor editor = prefs.edit().putString("p:" + identity.key, entry.toString());
            // Only episodes record the series selection, and the most recently saved episode
            // overwrites it.
            if (!identity.series.isEmpty()) editor.putString("s:" + identity.series, new JSONObject()
                    .put("season", identity.season).put("episode", identity.episode).toString());
            editor.apply();
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * The Player interface methods are called reflectively on the stored player. Any failure,
     * including a missing session or a cast error, is dropped so lifecycle hooks never throw.
     */
    public static void save(Activity activity) {
        Session session = sessions.get(activity);
        if (session == null) return;
        try {
            Class<?> player = Class.forName("com.google.android.exoplayer2.Player");
            checkpoint(prefs(activity), session.identity, (Integer) player.getMethod("getPlaybackState").invoke(session.player),
                    (Long) player.getMethod("getCurrentPosition").invoke(session.player), (Long) player.getMethod("getDuration").invoke(session.player));
        } catch (Exception ignored) { }
    }

    /**
     * Saves one last time before dropping the session; once the map is empty the tick stops
     * reposting.
     */
    public static void release(Activity activity) { save(activity); sessions.remove(activity); }
    /**
     * Only a bound activity is marked paused, so foreground() ignores activities that never had a
     * session.
     */
    public static void pause(Activity activity) { save(activity); if (sessions.containsKey(activity)) paused.put(activity, true); }

    /** Restarts playback at the saved position when a paused session's player is gone. */
    public static void foreground(Activity activity) {
        // Runs first and on every foreground; it acts only on the series info screen.
        refresh(activity);
        if (paused.remove(activity) == null) return;
        try {
            // A player that is still present means playback survived the pause and needs no
            // restart.
            if (field(activity, "player") != null) return;
            // The movie activity keeps its URL in cont_url; the other player activity uses
            // contentUrl.
            String url = str(field(activity, activity.getClass().getSimpleName().equals("XCMoviePlayerActivity") ? "cont_url" : "contentUrl"));
            if (url.isEmpty()) return;
            // playVideo(String, long) is looked up among declared methods and made accessible,
            // then given the bookmarked position.
            Method m = activity.getClass().getDeclaredMethod("playVideo", String.class, long.class);
            m.setAccessible(true); m.invoke(activity, url, position(activity));
        } catch (Exception ignored) { }
    }

    /** Starts the intent tagged with the series id used to key its bookmarks. */
    public static void launch(Activity activity, Intent intent) {
        try {
            // Builds the series id in the same "id:" or "name:" form that seriesId() and
            // selection() use. If the fields are missing, the intent still starts, just without
            // the extra.
            String id = str(field(activity, "series_id")); if (id.isEmpty()) id = "name:" + str(field(activity, "series_name"));
            else id = "id:" + id;
            intent.putExtra("vu_resume_series", id);
        } catch (Exception ignored) { }
        activity.startActivity(intent);
    }

    /**
     * Rebuilds the same value as Identity.series, hash(scope, "series", id), to look up the saved
     * selection. It returns an empty object when nothing is saved.
     */
    static JSONObject selection(Activity activity) throws Exception {
        String raw = str(field(activity, "series_id")); if (raw.isEmpty()) raw = "name:" + str(field(activity, "series_name"));
        else raw = "id:" + raw;
        return new JSONObject(prefs(activity).getString("s:" + hash(scope(activity), "series", raw), "{}"));
    }

    /**
     * Stored names are hashed, so each candidate is hashed before comparing. The result is -1 when
     * the saved season is no longer listed.
     */
    static int findSeason(List<?> seasons, String wanted) throws Exception {
        for (int i = 0; i < seasons.size(); i++) if (hash(str(call(seasons.get(i), "getName"))).equals(wanted)) return i;
        return -1;
    }
    static int findEpisode(List<?> episodes, String wanted) throws Exception {
        for (int i = 0; i < episodes.size(); i++) if (hash(episodeId(episodes.get(i))).equals(wanted)) return i;
        return -1;
    }

    /**
     * A missing season (-1) or any failure falls back to index 0, the first season.
     */
    public static int season(Activity activity) {
        try { return Math.max(0, findSeason((List<?>) field(activity, "seasonModelList"), selection(activity).optString("season"))); }
        catch (Exception ignored) { return 0; }
    }

    public static int episode(Activity activity) {
        try {
            JSONObject saved = selection(activity);
            List<?> seasons = (List<?>) field(activity, "seasonModelList");
            Object season = seasons.get((Integer) field(activity, "season_pos"));
            // The saved episode applies only when the currently selected season is the saved one;
            // otherwise the first episode is used.
            if (!hash(str(call(season, "getName"))).equals(saved.optString("season"))) return 0;
            return Math.max(0, findEpisode((List<?>) field(activity, "episodeModels"), saved.optString("episode")));
        } catch (Exception ignored) { return 0; }
    }

    /**
     * Needs a public method with exactly these parameter types.
     */
    static void invoke(Object target, String method, Class<?>[] types, Object... args) throws Exception {
        target.getClass().getMethod(method, types).invoke(target, args);
    }

    /** Moves the episode list focus to the current episode position. */
    public static void focusEpisode(Activity activity) {
        try { invoke(field(activity, "recycler_episodes"), "setSelectedPosition", new Class<?>[]{ int.class },
            (Integer) field(activity, "episode_pos")); } catch (Exception ignored) { }
    }

    /** Restores the saved season and episode selection on the series info screen. */
    public static void refresh(Activity activity) {
        // Other activities are left untouched.
        if (!activity.getClass().getSimpleName().equals("XCSeriesInfoActivity")) return;
        try {
            // An empty object means no selection was ever saved for this series.
            if (selection(activity).length() == 0) return;
            List<?> seasons = (List<?>) field(activity, "seasonModelList");
            if (seasons == null || seasons.isEmpty()) return;
            int season = season(activity); Object model = seasons.get(season);
            List<?> episodes = (List<?>) call(model, "getEpisodeModels");
            // season_pos and episodeModels must be set before episode() runs below, because
            // episode() reads both fields.
            activity.getClass().getField("season_pos").set(activity, season);
            activity.getClass().getField("episodeModels").set(activity, episodes);
            String name = str(call(model, "getName")); activity.getClass().getField("season_name").set(activity, name);
            invoke(field(activity, "seasonRecyclerAdapter"), "setSelectedItem", new Class<?>[]{ int.class }, season);
            invoke(field(activity, "recycler_seasons"), "setSelectedPosition", new Class<?>[]{ int.class }, season);
            // The episode adapter receives the new season's list and name before the episode index
            // is chosen.
            invoke(field(activity, "episodeRecyclerAdapter"), "setEpisodeModels", new Class<?>[]{ List.class, String.class }, episodes, name);
            int episode = episode(activity); activity.getClass().getField("episode_pos").set(activity, episode);
            invoke(field(activity, "recycler_episodes"), "setSelectedPosition", new Class<?>[]{ int.class }, episode);
            invoke(field(activity, "recycler_episodes"), "scrollToPosition", new Class<?>[]{ int.class }, episode);
        } catch (Exception ignored) { }
    }
}
