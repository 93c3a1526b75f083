/*
 * Watches playback in four named player activities and shows a floating button when a playback
 * problem seems to need reporting. observe is fed a state string and playlist id, keeps the latest
 * values in static fields for one activity at a time, and shows the button on a player error or on
 * buffering that has lasted at least 10 s. A tap builds a JSON event with report, confirms it in a
 * dialog, and send passes it to SendTask on a background thread. UiUpdate then restores the
 * button, and RetryListener can call send again. leave must be called with the same activity to
 * remove the button and drop its state.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class ManualReport {
    /**
     * Weak references keep these static fields from holding a closed activity or its button in
     * memory; observe compares against current to tell when a different activity starts reporting.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static WeakReference<Button> button = new WeakReference<>(null);
    /**
     * state is the last value passed to observe; key joins the playlist id and the content JSON so
     * a change of title restarts the buffering timer.
     */
    private static String state = "idle", key = "";
    /**
     * bufferStart is the elapsedRealtime of the start of the current buffering stretch, or -1;
     * lastSample is the time of the last observe call; show refuses to report while playlist is
     * below 1.
     */
    private static long bufferStart = -1L, lastSample = -1L, playlist;
    private static JSONObject content;

    /**
     * Whole seconds since start, clamped to 0..86400, and 0 when start is -1. Example: start 1000,
     * now 13500 gives 12500 / 1000 = 12; a start later than now gives 0.
     */
    static long waiting(long start, long now) {
        return start < 0L ? 0L : Math.min(86_400L, Math.max(0L, (now - start) / 1000L));
    }
    /**
     * Never true while playing; otherwise true on a player error, or on buffering that began at
     * least 10 000 ms ago. Example: buffering from 5000 gives false at 14999 and true at 15000.
     */
    static boolean needsReport(String state, boolean player, long start, long now) {
        return !state.equals("playing") && (player || (state.equals("buffering") && start >= 0L && now - start >= 10_000L));
    }
    /**
     * Reads the activity's public field player by reflection and asks the ExoPlayer Player
     * interface for getPlayerError. Any failure, such as a missing field or class, counts as no
     * error, so only the buffering rule can show the button.
     */
    static boolean hasPlayerError(Activity activity) {
        try {
            Object player = activity.getClass().getField("player").get(activity);
            return player != null && Class.forName("com.google.android.exoplayer2.Player")
                    .getMethod("getPlayerError").invoke(player) != null;
        } catch (Exception ignored) { return false; }
    }
    static void visibility(Button value, boolean visible) {
        if (value != null) value.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Activities whose simple class name is not one of these four return at once and leave the
     * stored state untouched.
     */
    static void observe(Activity activity, String value, long list) {
        String name = activity.getClass().getSimpleName();
        if (!(name.equals("XCLiveActivity") || name.equals("XCMoviePlayerActivity")
                || name.equals("XCSeriesPlayActivity") || name.equals("XCCatchUpPlayerActivity"))) return;
        // For a new activity the timing and key are reset and a new button is attached. attach may
        // return null, which visibility tolerates.
        if (current.get() != activity) {
            current = new WeakReference<>(activity);
            bufferStart = lastSample = -1L;
            key = "";
            button = new WeakReference<>(attach(activity));
        }
        JSONObject item = History.describeContent(activity);
        // Example: list 7 with content {"name":"X"} gives 7:{"name":"X"}; null content gives 7:.
        String currentKey = list + ":" + (item != null ? item.toString() : "");
        long now = SystemClock.elapsedRealtime();
        // Buffering time restarts when the content changes or samples stop arriving for a while.
        if (!value.equals("buffering")) bufferStart = -1L;
        else if (!state.equals("buffering") || !key.equals(currentKey)
                || lastSample < 0L || now - lastSample > 2_500L) bufferStart = now;
        // These are stored only after bufferStart is computed, because that check compares against
        // the previous state and key. Example: buffering samples at 0, 2000 and 4000 ms with the
        // same key keep bufferStart at 0; a gap of 3000 ms resets it to the new time.
        state = value; key = currentKey; playlist = list; content = item; lastSample = now;
        visibility(button.get(), needsReport(value, hasPlayerError(activity), bufferStart, now));
    }
    /**
     * A late call from an older activity returns here, so it cannot remove the button or clear the
     * timing of the activity now being observed.
     */
    static void leave(Activity activity) {
        if (current.get() != activity) return;
        Button value = button.get();
        if (value != null && value.getParent() instanceof ViewGroup) {
            ((ViewGroup) value.getParent()).removeView(value);
        }
        current.clear(); button.clear(); content = null; bufferStart = lastSample = -1L;
    }
    /**
     * Works only when the window's content root is a FrameLayout; otherwise there is no button.
     * The button starts hidden at the top end with a 12 dp margin, for example 24 px at density
     * 2.0.
     */
    static Button attach(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        if (!(root instanceof FrameLayout)) return null;
        Button action = new Button(activity); action.setText(UiText.t("Relatar problema"));
        action.setId(View.generateViewId()); action.setTextSize(14);
        action.setContentDescription(UiText.t("Relatar problema de reprodução ao suporte"));
        action.setVisibility(View.GONE);
        int margin = (int)(activity.getResources().getDisplayMetrics().density * 12f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        ((FrameLayout)root).addView(action, params);
        action.setOnClickListener(v -> show(activity, action));
        return action;
    }
    /**
     * Builds the event envelope: happened_at is the caller's time, the payload carries the failure
     * code, HTTP status, playlist, state and wait, and content is added only when present.
     */
    static JSONObject report(Support.Failure failure, long time, String id, long list, String state,
                             long wait, JSONObject item) throws Exception {
        JSONObject payload = new JSONObject().put("code", failure.code).put("http_status", failure.http)
                .put("app_version", "1.7-piloto.38-correcao-tv-teste").put("playlist_id", list)
                .put("state", state).put("waiting_seconds", wait).put("confirmed", true);
        if (item != null) payload.put("content", item);
        return new JSONObject().put("event_id", id).put("kind", "playback_report")
                .put("happened_at", time).put("payload", payload);
    }
    private static void show(Activity activity, Button action) {
        try {
            // Refuses when the button belongs to an activity that is no longer current, or when no
            // playlist id above 0 has been observed yet.
            if (current.get() != activity || playlist < 1L) {
                Toast.makeText(activity, UiText.t("Aguarde a identificação da lista e tente novamente."), Toast.LENGTH_LONG).show();
                return;
            }
            // The time is in epoch seconds. The wait is measured from the current buffering
            // stretch, so it is 0 when not buffering.
            JSONObject body = report(Support.snapshot(activity), System.currentTimeMillis() / 1000L,
                    History.uuid(), playlist, state, waiting(bufferStart, SystemClock.elapsedRealtime()), content);
            JSONObject data = body.getJSONObject("payload");
            String name = content == null ? UiText.t("Não identificado") : content.optString("name");
            // Any state other than buffering, playing or paused is shown as no playback.
            String stateLabel = state.equals("buffering") ? "Carregando"
                    : state.equals("playing") ? "Reproduzindo"
                    : state.equals("paused") ? "Pausado" : "Sem reprodução";
            // The waiting time is read back from the built payload, so the dialog shows the same
            // number that is sent. Only the positive button sends; cancelling sends nothing.
            new AlertDialog.Builder(activity).setTitle(UiText.t("Relatar problema"))
                    .setMessage(UiText.t("Conteúdo: " + name + "\nEstado: " + stateLabel
                            + "\nEspera observada: " + data.getLong("waiting_seconds")
                            + " segundos\n\nEnviar ao suporte estes dados, lista, identificação do aparelho, horário, versão e código de erro disponível? Retenção de 30 dias. Sem senha ou URL. Este envio não ativa o histórico."))
                    .setNegativeButton(UiText.t("Cancelar"), null)
                    .setPositiveButton(UiText.t("Enviar"),
                            (dialog, which) -> send(activity, action, body)).show();
        } catch (Exception ignored) {
            // Any failure while building the report, whether in snapshot, uuid or JSON, ends here
            // with a toast and no dialog.
            Toast.makeText(activity, UiText.t("Não foi possível preparar o diagnóstico."), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The button is disabled and shows a sending label until UiUpdate re-enables it, which blocks
     * repeated taps. The network work runs on its own thread. RetryListener reuses this path with
     * the same body.
     */
    static void send(Activity activity, Button action, JSONObject body) {
        action.setEnabled(false); action.setText(UiText.t("Enviando..."));
        new Thread(new SendTask(activity, body, action), "vu-manual-report").start();
    }
}
