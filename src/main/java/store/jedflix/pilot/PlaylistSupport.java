/*
 * Tracks one playlist-load attempt per activity and turns its failure into a retry, report or back
 * panel, with an optional support report. begin creates the attempt, and register links the
 * activity's inner callback to it through the shared weak maps. response, callbackFailure and
 * failure then record an HTTP status or a classified exception while the attempt is still current.
 * attach is called when the host builds its error dialog. It freezes the attempt as failed,
 * measures its duration and returns the replacement view. send builds the report on a background
 * thread and posts it only when the server config advertises report version 1.
 */
package store.jedflix.pilot;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistSupport {
    /**
     * Weak keys let a destroyed activity drop its attempt; each begin replaces the previous entry
     * for that activity.
     */
    static final WeakHashMap<Activity, Attempt> attempts = new WeakHashMap<>();
    /**
     * Maps callback objects to the attempt that was current when they were registered.
     */
    static final WeakHashMap<Object, Attempt> callbacks = new WeakHashMap<>();
    static final String MESSAGE = "Não foi possível carregar seu pacote. Tente novamente ou relate o problema ao suporte.";

    /**
     * Holds one load attempt. start is monotonic and used for duration, while at is wall-clock
     * seconds used as happened_at. event is fixed at creation, so resending the report keeps the
     * same id. error stays ("unknown", 0) unless a later hook overwrites it.
     */
    static final class Attempt {
        final WeakReference<Activity> owner;
        final Object model;
        final long list;
        final long start = SystemClock.elapsedRealtime();
        final long at = System.currentTimeMillis() / 1000L;
        final String event = History.uuid();
        Support.Failure error = new Support.Failure("unknown", 0);
        long duration;
        boolean failed;
        boolean sent;
        boolean sending;
        JSONObject report;
        Attempt(Activity activity, Object selected, long idValue) {
            owner = new WeakReference<Activity>(activity);
            model = selected;
            list = idValue;
        }
    }

    public static String message() {
        return UiText.t(MESSAGE);
    }

    public static void begin(Activity activity, Object model) {
        try {
            // The model must expose getId() returning a numeric String. Otherwise the catch
            // removes any older attempt, so later hooks find nothing rather than a stale attempt.
            long idValue = Long.parseLong((String) model.getClass().getMethod("getId").invoke(model));
            attempts.put(activity, new Attempt(activity, model, idValue));
        } catch (Exception ignored) {
            attempts.remove(activity);
        }
    }

    public static void register(Object callback) {
        try {
            // The callback is an inner class of the activity; reach it through the outer-instance field.
            Field owner = callback.getClass().getDeclaredField("this$0");
            owner.setAccessible(true);
            // Links the callback only if the activity has an attempt that has not yet failed.
            Attempt attempt = attempts.get(owner.get(callback));
            if (attempt != null && !attempt.failed) callbacks.put(callback, attempt);
        } catch (Exception ignored) {}
    }

    /**
     * Current means not failed and still the activity's registered attempt. After a newer begin,
     * or once the activity is collected, late events from the old request are ignored.
     */
    static boolean active(Attempt attempt) {
        return attempt != null && !attempt.failed
            && attempts.get(attempt.owner.get()) == attempt;
    }

    public static void response(Object callback, Object response) {
        Attempt attempt = callbacks.get(callback);
        if (!active(attempt)) return;
        try {
            // Reads the status through a reflective code() call. Only 400–599 is recorded, so 503
            // becomes ("http", 503), while 200 leaves the earlier error unchanged.
            int code = (Integer) response.getClass().getMethod("code").invoke(response);
            if (code >= 400 && code <= 599) attempt.error = new Support.Failure("http", code);
        } catch (Exception ignored) {}
    }

    /**
     * JSON and malformed-URL errors map to "format" and NetworkErrorException maps to
     * "network_unavailable". Everything else goes to Support.classify.
     */
    static Support.Failure classify(Throwable error) {
        if (error instanceof JSONException || error instanceof MalformedURLException) {
            return new Support.Failure("format", 0);
        }
        if (error instanceof NetworkErrorException) {
            return new Support.Failure("network_unavailable", 0);
        }
        return Support.classify(error);
    }

    public static void callbackFailure(Object callback, Throwable error) {
        Attempt attempt = callbacks.get(callback);
        if (active(attempt)) attempt.error = classify(error);
    }

    public static void failure(Activity activity, Throwable error) {
        Attempt attempt = attempts.get(activity);
        if (active(attempt)) attempt.error = classify(error);
    }

    /**
     * The report carries the playlist id, timing, error code and HTTP status, but no credential or
     * server address.
     */
    static JSONObject payload(Attempt attempt) throws Exception {
        return new JSONObject()
            .put("event_id", attempt.event)
            .put("kind", "playlist_report")
            .put("happened_at", attempt.at)
            .put("payload", new JSONObject()
                .put("playlist_id", attempt.list)
                .put("confirmed", true)
                .put("stage", "playlist_load")
                .put("endpoint", "provider")
                .put("duration_seconds", attempt.duration)
                .put("code", attempt.error.code)
                .put("http_status", attempt.error.http)
                .put("app_version", "1.7-piloto.38-correcao-tv-teste"));
    }

    /**
     * Falls back to the host's own view when the dialog has no activity or the activity has no
     * attempt, or when any reflective step throws.
     */
    public static View attach(final Object dialog, View original) {
        try {
            Activity activity = (Activity) dialog.getClass().getMethod("getActivity").invoke(dialog);
            final Attempt attempt = attempts.get(activity);
            if (activity == null || attempt == null) return original;
            // Duration is taken only on the first failure and then clamped to 0..86400 seconds.
            // For example, 95,400 ms elapsed gives 95. Setting failed also stops further error
            // updates and callback registrations.
            if (!attempt.failed) attempt.duration = Math.min(86_400L,
                Math.max(0L, (SystemClock.elapsedRealtime() - attempt.start) / 1000L));
            attempt.failed = true;
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(24, 20, 24, 20);
            panel.setBackgroundColor(0xff111827);
            TextView title = new TextView(activity);
            title.setText(UiText.t("Não foi possível carregar o pacote"));
            title.setTextSize(22); title.setTextColor(Color.WHITE); panel.addView(title);
            TextView body = new TextView(activity);
            body.setText(UiText.t(MESSAGE));
            body.setTextSize(18); body.setTextColor(Color.WHITE); panel.addView(body);
            final Button retry = button(activity, panel, "Tentar novamente");
            final Button report = button(activity, panel, "Relatar problema");
            final Button close = button(activity, panel, "Voltar");
            // Explicit focus links let directional keys move between retry, report and back in
            // that order.
            retry.setNextFocusDownId(report.getId());
            report.setNextFocusUpId(retry.getId());
            report.setNextFocusDownId(close.getId());
            close.setNextFocusUpId(report.getId());
            retry.requestFocus();
            retry.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                if (attempt.sending) return;
                try {
                    dismiss(dialog);
                    // Retries by calling the activity's private loadingData with the saved model.
                    // If that method is missing or throws, the user is told to select the package
                    // again.
                    Method select = activity.getClass().getDeclaredMethod("loadingData", attempt.model.getClass());
                    select.setAccessible(true); select.invoke(activity, attempt.model);
                } catch (Exception ignored) {
                    Toast.makeText(activity, UiText.t("Selecione o pacote novamente para tentar carregar."), Toast.LENGTH_LONG).show();
                }
            }});
            close.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { dismiss(dialog); }});
            // Reporting needs a positive playlist id and no send in progress or already confirmed.
            report.setEnabled(!attempt.sent && !attempt.sending && attempt.list > 0);
            report.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                if (attempt.sending || attempt.sent) return;
                new AlertDialog.Builder(activity)
                    .setTitle(UiText.t("Relatar problema"))
                    .setMessage(UiText.t("Enviar ao suporte a identificação do pacote e do aparelho, horário, duração da tentativa, versão e tipo de falha? Sem senha, endereço do servidor ou conteúdo assistido. Retenção de 30 dias. Este envio não ativa o histórico."))
                    .setNegativeButton(UiText.t("Cancelar"), null)
                    .setPositiveButton(UiText.t("Enviar"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface request, int which) { send(activity, attempt, report, retry); }
                    }).show();
            }});
            return panel;
        } catch (Exception ignored) { return original; }
    }

    static Button button(Activity activity, LinearLayout panel, String label) {
        // Generated ids are needed for the focus links set in attach.
        Button button = new Button(activity); button.setId(View.generateViewId());
        button.setText(UiText.t(label));
        panel.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    static void dismiss(Object dialog) {
        try { dialog.getClass().getMethod("dismiss").invoke(dialog); } catch (Exception ignored) {}
    }

    static void send(final Activity activity, final Attempt attempt,
            final Button report, final Button retry) {
        // Guards against double taps while a send is running or after it succeeded.
        if (attempt.sending || attempt.sent) return;
        attempt.sending = true; report.setEnabled(false); retry.setEnabled(false);
        report.setText(UiText.t("Enviando..."));
        new Thread(new Runnable() { public void run() {
            boolean success = false; String message = "Envio não confirmado. Confira a internet e tente novamente.";
            try {
                // The payload is built once and reused, so a retried send posts the same event.
                if (attempt.report == null) attempt.report = payload(attempt);
                String credential = VuBridge.read(activity.getApplicationContext());
                // Any exception, including a missing credential or a refused config, leaves
                // success false and keeps the default message.
                if (VuBridge.config(credential).optInt("playlist_report_version", 0) != 1) {
                    message = "O suporte para relatos de pacote ainda não está disponível. Tente novamente mais tarde.";
                } else {
                    success = VuBridge.post(credential, "events", attempt.report).optBoolean("ok", false);
                    if (success) message = "Relato enviado ao painel do suporte.";
                }
            } catch (Exception ignored) {}
            final boolean ok = success; final String text = message;
            activity.runOnUiThread(new Runnable() { public void run() {
                // State is reset before the finishing check, so a later dialog still sees correct
                // flags even if this activity is gone.
                attempt.sending = false; attempt.sent = ok;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                retry.setEnabled(true); report.setEnabled(!ok);
                report.setText(UiText.t(ok ? "Enviado" : "Relatar problema"));
                AlertDialog.Builder result = new AlertDialog.Builder(activity)
                    .setTitle(UiText.t(ok ? "Enviado" : "Envio pendente"))
                    .setMessage(UiText.t(text)).setNegativeButton(UiText.t("Fechar"), null);
                // Only a failed send offers a second attempt, which reruns send with the same
                // attempt and buttons.
                if (!ok) result.setPositiveButton(UiText.t("Tentar novamente"),
                    new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        send(activity, attempt, report, retry);
                    }});
                result.show();
            }});
        }}, "vu-playlist-report").start();
    }
}
