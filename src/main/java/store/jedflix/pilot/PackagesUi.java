/*
 * Adjusts the package-selection screen of a host activity, finding its views by resource-id name.
 * decorate hides views that could show provider details, relabels texts in Portuguese, English or
 * Spanish, and turns the contact view into a focusable entry to PilotActivity. card relabels each
 * row's marker. error shows a dialog whose retry calls the host's private loadingData by
 * reflection. safeName replaces names that look like URLs, domains or credentials with a fixed
 * hint.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class PackagesUi {
    public static String safeName(String value) {
        if (value == null || value.trim().isEmpty()
                || value.matches("(?is).*(https?://|www\\.|\\b[a-z0-9-]+\\.[a-z]{2,}(?:[/ :]|$)|username=|password=|@).*"))
            return hint();
        return value.replaceAll("[\\p{Cntrl}]", " ").trim();
    }
    public static String hint() { return "JEDFLIX"; }
    /**
     * pt-BR selects pt and es selects es; every other code returned by Languages.code falls back
     * to en.
     */
    static String text(Context context, String pt, String en, String es) {
        String value = Languages.code(context);
        return value.equals("pt-BR") ? pt : value.equals("es") ? es : en;
    }

    /**
     * Lookup by resource name in the activity's own package. Callers tolerate a null result: label
     * through instanceof and hide through its null check.
     */
    static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }
    /**
     * The content description is cleared so accessibility services read the new text rather than
     * an older description.
     */
    static void label(Activity activity, String name, String value) {
        View view = find(activity, name);
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
            view.setContentDescription(null);
        }
    }
    /**
     * A WebView is stopped and pointed at about:blank so it does not keep the previous page.
     * Children are hidden first, then the view's text and description are cleared and it is marked
     * GONE and not important for accessibility, together with its descendants. The instrumentation
     * run checks for this state.
     */
    static void hide(View view) {
        if (view == null) return;
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            web.stopLoading();
            web.loadUrl("about:blank");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) hide(group.getChildAt(index));
        }
        if (view instanceof TextView) ((TextView) view).setText("");
        view.setContentDescription(null);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        view.setVisibility(View.GONE);
    }
    public static void decorate(final Activity activity) {
        // Any id missing from the host layout yields null from find, which hide skips.
        for (String name : new String[] { "webview", "str_link", "str_upload", "str_trial",
                "str_mac_trial", "str_device_key", "txt_device_key", "str_mac_address",
                "txt_mac_address", "str_following", "txt_description", "image_logo",
                "str_scan_code" })
            hide(find(activity, name));
        label(activity, "txt_add", text(activity, "Meus pacotes", "My packages", "Mis paquetes"));
        label(activity, "notiTitle", text(activity, "Selecione um pacote para assistir",
                "Select a package to watch", "Selecciona un paquete para ver"));
        label(activity, "notiContent", text(activity,
                "Selecionado indica o último pacote escolhido. A disponibilidade é verificada ao abrir.",
                "Selected marks the last chosen package. Availability is checked when opening it.",
                "Seleccionado indica el último paquete elegido. La disponibilidad se comprueba al abrirlo."));
        label(activity, "contact", text(activity, "Precisa de ajuda?\nConferir pacote e suporte",
                "Need help?\nCheck package and support",
                "¿Necesitas ayuda?\nComprobar paquete y soporte"));

        View support = find(activity, "contact");
        // Without a contact view the labels above still apply, and only the click and focus
        // handling is skipped.
        if (support == null) return;
        // The instrumentation run asserts this focusability. The padding values are raw pixels,
        // not dp.
        support.setFocusable(true);
        support.setPadding(14, 18, 14, 18);
        support.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.startActivity(new Intent(activity, PilotActivity.class));
            }
        });
        // A new rounded background is drawn on each focus change: a 4 px white stroke when
        // focused, a 1 px blue-grey stroke otherwise. The original background stays until the
        // first focus change.
        support.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focused) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xff19334b);
                background.setCornerRadius(12);
                background.setStroke(focused ? 4 : 1, focused ? 0xffffffff : 0xff52718b);
                view.setBackground(background);
            }
        });
    }
    public static void card(View view) {
        // Called with a single row view; looks up txt_connected inside that row only.
        View marker = view.findViewById(view.getResources()
                .getIdentifier("txt_connected", "id", view.getContext().getPackageName()));
        if (marker instanceof TextView) ((TextView) marker).setText(text(view.getContext(),
                "Selecionado", "Selected", "Seleccionado"));
    }
    public static void error(Activity activity) {
        // No dialog is built for an activity that is already finishing.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(text(activity, "Não foi possível carregar seu pacote.",
                        "Unable to load your package.",
                        "No se pudo cargar tu paquete."))
                .setMessage(text(activity,
                        "Confira sua conexão e tente novamente. Se continuar, consulte a ativação com o suporte.",
                        "Check your connection and try again. If this continues, check activation with support.",
                        "Comprueba tu conexión e inténtalo de nuevo. Si continúa, consulta la activación con soporte."))
                .setNegativeButton(text(activity, "Voltar", "Back", "Volver"), null)
                .setNeutralButton(text(activity, "Suporte", "Support", "Soporte"),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                activity.startActivity(new Intent(activity, PilotActivity.class));
                            }
                        })
                .setPositiveButton(text(activity, "Tentar novamente", "Try again", "Reintentar"),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Reads the host's private urlModelList and playlist_position and
                                // calls loadingData again with the selected model. An index out of
                                // range returns silently. Any reflection failure, including a null
                                // list, shows a toast asking the user to pick the package again.
                                // getDeclaredMethod needs the model's exact runtime class as the
                                // parameter type.
                                try {
                                    Field f = activity.getClass().getDeclaredField("urlModelList");
                                    f.setAccessible(true);
                                    List<?> packages = (List<?>) f.get(activity);
                                    Field p = activity.getClass().getDeclaredField("playlist_position");
                                    p.setAccessible(true);
                                    int index = p.getInt(activity);
                                    if (index < 0 || index >= packages.size()) return;
                                    Object model = packages.get(index);
                                    Method method = activity.getClass()
                                            .getDeclaredMethod("loadingData", model.getClass());
                                    method.setAccessible(true);
                                    method.invoke(activity, model);
                                } catch (Exception retry) {
                                    Toast.makeText(activity, text(activity,
                                            "Selecione o pacote novamente.",
                                            "Select the package again.",
                                            "Selecciona el paquete de nuevo."), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .show();
    }
}
