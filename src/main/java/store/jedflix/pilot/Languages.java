/*
 * Holds the three supported languages and resolves the selected one from the "language_code"
 * preference in "PREF", mapping anything unrecognized to English. Bundled LanguageData rows feed
 * both category label translation and a JSON catalog, which reflection turns into the app's
 * LanguageModel and WordModels objects. install registers an instance as an activity lifecycle
 * callback that records each activity's language when it is created and recreates the activity on
 * resume if the selection has changed since.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One local translation source plus a lifecycle hook for native activities. */
public final class Languages implements Application.ActivityLifecycleCallbacks {
    /**
     * CODES and NAMES are parallel; an index into them is the position used throughout, with 1
     * (English) as the fallback.
     */
    static final String[] CODES = {"pt-BR", "en", "es"};
    static final String[] NAMES = {"Português (Brasil)", "English", "Español"};
    private static boolean installed;
    private static Context application;
    private static JSONArray dictionaries;
    /**
     * Weak keys let entries drop once an activity is otherwise unreachable; onActivityDestroyed
     * also removes them.
     */
    private static final WeakHashMap<Activity, String> screens = new WeakHashMap<Activity, String>();

    public static synchronized void install(Application app) {
        // Repeated calls return early, so UiText is installed and the callback registered only
        // once.
        if (installed) return;
        installed = true; application = app;
        UiText.install(app);
        app.registerActivityLifecycleCallbacks(new Languages());
    }

    static String normalize(String value) {
        // Example: "PT_br" becomes "pt-br" and then "pt-BR"; "es-MX" becomes "es"; null, "" or
        // "fr" give "en".
        String code = value == null ? "" : value.toLowerCase(Locale.US).replace('_', '-');
        if (code.equals("pt") || code.startsWith("pt-")) return "pt-BR";
        if (code.equals("es") || code.startsWith("es-")) return "es";
        return "en";
    }

    public static String code(Context context) {
        String saved = context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("language_code", "");
        return normalize(saved);
    }

    /**
     * The result is always 0 to 2, since code only yields values present in CODES.
     */
    public static int position(Context context) {
        String selected = code(context);
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(selected)) return i;
        return 1;
    }

    /**
     * Localized shelf label for a provider category/section. Labels without a
     * translation are returned unchanged.
     */
    public static String category(String source) {
        // Before install, application is null and labels resolve in English.
        int position = application == null ? 1 : position(application);
        // Each row holds a key followed by Portuguese, English and Spanish, so column position + 1
        // picks the selected language; for example, position 2 reads row[3].
        for (String[] row : LanguageData.ROWS) {
            // Match the English column regardless of capitalization.
            if (row[2].equalsIgnoreCase(source)) return row[position + 1];
        }
        // Labels that have no row above.
        if (source.equals("Favorite")) {
            // Portuguese and Spanish share the same word here.
            return position == 1 ? "Favorites" : "Favoritos";
        }
        if (source.equals("Recently Viewed")) {
            return position == 0 ? "Assistidos recentemente"
                                 : position == 1 ? "Recently watched" : "Vistos recientemente";
        }
        if (source.equals("Play Next")) {
            return position == 0 ? "Próximo episódio" : position == 1 ? "Next episode" : "Siguiente episodio";
        }
        return source;
    }

    /**
     * Built once under the class lock, with ids "1" to "3" following the CODES order.
     */
    public static synchronized JSONArray catalog() throws JSONException {
        if (dictionaries == null) {
            dictionaries = new JSONArray();
            for (int language = 0; language < CODES.length; language++) {
                JSONObject words = new JSONObject();
                for (String[] row : LanguageData.ROWS) words.put(row[0], row[language + 1]);
                dictionaries.put(new JSONObject()
                        .put("id", String.valueOf(language + 1))
                        .put("code", CODES[language]).put("name", NAMES[language])
                        .put("words", words));
            }
        }
        // Returns a copy parsed from the cached text, so callers can modify their array without
        // altering the cache.
        return new JSONArray(dictionaries.toString());
    }

    /**
     * Creates the named model class and sets each JSON key into the field of the same name;
     * "words" goes into the field "wordModels" and is built recursively as a WordModels instance.
     * A key with no matching field throws NoSuchFieldException.
     */
    private static Object model(String name, JSONObject json) throws Exception {
        Class<?> type = Class.forName("com.super.tela.parent.parentmodel." + name);
        Object instance = type.newInstance();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Field field = type.getDeclaredField(key.equals("words") ? "wordModels" : key);
            field.setAccessible(true);
            field.set(instance, key.equals("words") ? model("WordModels", json.getJSONObject(key)) : json.getString(key));
        }
        return instance;
    }

    /** Build the shipped model shape from bundled rows. */
    public static List<?> models() {
        try {
            JSONArray all = catalog();
            List<Object> result = new ArrayList<Object>();
            for (int i = 0; i < all.length(); i++) result.add(model("LanguageModel", all.getJSONObject(i)));
            return result;
        } catch (Exception caught) {
            throw new IllegalStateException("Bundled language schema mismatch", caught);
        }
    }

    public static Object words(Context context) {
        try {
            // The catalog follows the CODES order, so the position indexes straight to the
            // selected language.
            JSONObject language = catalog().getJSONObject(position(context));
            return model("WordModels", language.getJSONObject("words"));
        } catch (Exception caught) {
            throw new IllegalStateException("Bundled word schema mismatch", caught);
        }
    }

    public static void refresh(final Activity activity) {
        // Posted to the decor view so recreate runs after the current lifecycle callback returns;
        // an activity that is already finishing is skipped.
        activity.getWindow().getDecorView().post(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) activity.recreate();
            }
        });
    }

    /**
     * Records the language each activity was built with.
     */
    public void onActivityCreated(Activity a, Bundle saved) { screens.put(a, code(a)); }
    public void onActivityResumed(Activity a) {
        String previous = screens.get(a);
        // Activities created before registration have no entry and are never refreshed here. The
        // entry is updated before refresh, so a second resume of the same instance does not
        // recreate it again.
        if (previous != null && !previous.equals(code(a))) {
            screens.put(a, code(a)); refresh(a);
        }
    }
    public void onActivityStarted(Activity a) {}
    public void onActivityPaused(Activity a) {}
    public void onActivityStopped(Activity a) {}
    public void onActivitySaveInstanceState(Activity a, Bundle state) {}
    public void onActivityDestroyed(Activity a) { screens.remove(a); }
}
