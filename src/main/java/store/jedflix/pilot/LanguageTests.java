/*
 * Runs inside the target app as an instrumentation and checks the language layer end to end:
 * default and explicit language resolution, persistence across a fresh package context, UiText
 * translations, word model fields, and that the settings screen's language dialog shows all three
 * names. onCreate reads the optional "inspect" flag and calls start, which leads to onStart
 * running every check on the instrumentation thread. Any thrown error becomes a FAIL result
 * string. The finally block restores the user's saved "language_code" whether the checks pass or
 * not. finish reports RESULT_OK only for a PASS result.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/** Device checks for the local language layer. */
public final class LanguageTests extends Instrumentation {
    /**
     * When true, the language loop stops after the first language's dialog check, leaving the
     * settings activity and its dialog open.
     */
    private boolean inspect;

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // Missing arguments or a missing key both leave inspect false.
        inspect = arguments != null && arguments.getBoolean("inspect", false);
        start();
    }

    /**
     * Throws AssertionError, which the outer catch in onStart turns into a FAIL result carrying
     * this message.
     */
    void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals value exactly; a
     * non-group, non-matching view returns false, and a group returns true on the first matching
     * descendant.
     */
    boolean contains(View view, String value) {
        if (view instanceof TextView && value.contentEquals(((TextView) view).getText())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), value)) return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        Bundle result = new Bundle();
        Context target = getTargetContext();
        SharedPreferences preferences = target.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // Kept so the finally block can restore the exact prior state, including the key being
        // absent rather than empty.
        boolean hadExplicit = preferences.contains("language_code");
        String explicit = preferences.getString("language_code", "");
        try {
            // Snapshot of activation data, compared at the end to show that switching languages
            // leaves it untouched.
            String activation = VuBridge.read(target);
            Locale original = Locale.getDefault();
            try {
                // With the saved code removed, Languages.code normalizes "" to "en", so a
                // Portuguese system locale must not leak into the selection.
                Locale.setDefault(new Locale("pt", "BR"));
                preferences.edit().remove("language_code").commit();
                require("en".equals(Languages.code(target)), "English default on Portuguese device");
                preferences.edit().putString("language_code", "pt-BR").commit();
                require("pt-BR".equals(Languages.code(target)), "explicit Portuguese preserved");
            } finally {
                // Restored even when an assertion fails, so the process default locale does not
                // stay pt-BR.
                Locale.setDefault(original);
            }
            Class<?> sharedInfo = Class.forName("com.super.tela.parent.helper.GetSharedInfo");
            Class<?> appInfoModel = Class.forName("com.super.tela.parent.parentmodel.AppInfoModel");
            // A freshly constructed AppInfoModel, with nothing cached, must still report three
            // language models.
            require(((List<?>) appInfoModel.getMethod("getLanguageModels")
                    .invoke(appInfoModel.newInstance())).size() == 3, "empty cached appinfo fallback");
            // Indexed in the same order as Languages.CODES: 0 Portuguese, 1 English, 2 Spanish.
            String[] settings = {"Configurações", "Settings", "Configuración"};
            for (int language = 0; language < 3; language++) {
                require(preferences.edit().putString("language_code", Languages.CODES[language]).commit(),
                        "persist selection");
                // A new package context reads the preferences again, showing the committed
                // selection is visible beyond the context that wrote it.
                Context fresh = target.createPackageContext(target.getPackageName(), 0);
                require(Languages.position(fresh) == language, "selection survives fresh context");
                // Common surfaces resolve through the app UiText table from the
                // same single selected language; provider titles stay unchanged.
                String[] nativeLabels = {"Conferir pacote", "Check package", "Comprobar paquete"};
                require(nativeLabels[language].equals(
                        UiText.t("Conferir pacote")), "native entry label");
                String[] dynamicLabels = {
                    "Baixando… 45%", "Downloading… 45%", "Descargando… 45%"
                };
                // The number 45 stays the same in every language; only the surrounding words are
                // translated.
                require(dynamicLabels[language].equals(
                        UiText.t("Baixando… 45%")), "dynamic download progress");
                String[] titleLabels = {
                    "Conteúdo: My Movie", "Content: My Movie", "Contenido: My Movie"
                };
                // Only the prefix changes; "My Movie" must come back untouched in all three
                // languages.
                require(titleLabels[language].equals(
                        UiText.t("Conteúdo: My Movie")), "provider title unchanged");
                Object wordModel = sharedInfo.getMethod("getWordModel", Context.class).invoke(null, target);
                require(settings[language].equals(wordModel.getClass()
                        .getMethod("getSettings").invoke(wordModel)), "localized settings");
                // Every String field declared on the word model must be non-null and non-empty for
                // the current language, so a word missing from the bundled data fails here with
                // the field's name.
                for (Field field : wordModel.getClass().getDeclaredFields()) {
                    if (field.getType() == String.class) {
                        field.setAccessible(true);
                        require(field.get(wordModel) != null && !((String) field.get(wordModel)).isEmpty(),
                                "missing word " + field.getName());
                    }
                }
                // Open the settings screen and its language dialog; wait for idle
                // so the assertions do not depend on timing.
                final Activity host = startActivitySync(new Intent()
                        .setClassName(target, "com.super.tela.xc.activities.XCSettingActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                waitForIdleSync();
                // One-element array so the main-thread Runnable can hand an exception back; it is
                // rethrown on this thread, where the outer catch records it.
                final Throwable[] error = new Throwable[1];
                runOnMainSync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The method is private, so it is looked up with getDeclaredMethod and
                            // made accessible.
                            Method method = host.getClass()
                                    .getDeclaredMethod("showChangeLangDlgFragment");
                            method.setAccessible(true);
                            method.invoke(host);
                        } catch (Throwable caught) {
                            error[0] = caught;
                        }
                    }
                });
                waitForIdleSync();
                // Checked only after waitForIdleSync, so the dialog has either been shown or its
                // failure is reported.
                if (error[0] != null) throw error[0];
                require(!host.isFinishing(), "language dialog opened");
                final boolean[] labels = new boolean[1];
                runOnMainSync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Object manager = host.getClass().getMethod("getSupportFragmentManager").invoke(host);
                            for (Object fragment : (List<?>) manager.getClass()
                                    .getMethod("getFragments").invoke(manager)) {
                                // Matched by class-name suffix; if no such fragment exists,
                                // labels[0] stays false and the next require fails.
                                if (fragment.getClass().getName().endsWith("LanguageDlgFragment")) {
                                    View root = ((Dialog) fragment.getClass().getMethod("getDialog")
                                            .invoke(fragment)).getWindow().getDecorView();
                                    labels[0] = contains(root, "Português (Brasil)")
                                            && contains(root, "English")
                                        && contains(root, "Español");
                                }
                            }
                        } catch (Throwable caught) {
                            error[0] = caught;
                        }
                    }
                });
                if (error[0] != null) throw error[0];
                require(labels[0], "all three language labels visible");
                // In inspect mode the loop ends here without finishing the activity, but the
                // fallback and activation checks below still run.
                if (inspect) break;
                runOnMainSync(new Runnable() {
                    @Override
                    public void run() {
                        // Closing the screen before the next iteration makes each language open a
                        // new settings activity.
                        host.finish();
                    }
                });
                waitForIdleSync();
            }
            // Languages.normalize maps any unknown code to "en", which is position 1.
            preferences.edit().putString("language_code", "xx-unsupported").commit();
            require(Languages.position(target) == 1, "unsupported language falls back to English");
            require(activation.equals(VuBridge.read(target)), "activation unchanged");
            result.putString("result", "PASS: 3 local languages, every model field populated, "
                    + "fresh-context persistence, empty cache fallback, unsupported locale fallback, "
                    + "real settings/dialog launch, activation preserved");
        } catch (Throwable caught) {
            result.putString("result", "FAIL: " + caught.toString());
        } finally {
            // Runs after both PASS and FAIL, so the test leaves the user's selection as it found
            // it.
            SharedPreferences.Editor editor = preferences.edit();
            if (hadExplicit) editor.putString("language_code", explicit);
            else editor.remove("language_code");
            editor.commit();
        }
        // Both the success path and the catch set "result", so the outcome hinges on the PASS
        // prefix.
        finish(result.containsKey("result") && result.getString("result", "").startsWith("PASS") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }
}
