/*
 * Runs off the UI thread. It reads the stored credential, requires support_report_version 1 from
 * VuBridge.config, posts the body to events, and passes the outcome to UiUpdate on the UI thread.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.widget.Button;

import org.json.JSONObject;

class SendTask implements Runnable {
    private final Activity activity;
    private final JSONObject body;
    private final Button button;
    SendTask(Activity a, JSONObject b, Button u) { activity = a; body = b; button = u; }
    @Override public void run() {
        // This default message also covers exceptions and a reply without ok true; sent stays
        // false in both cases.
        boolean sent = false; String message = "Envio não confirmado. Confira a internet e tente novamente.";
        try {
            String credential = VuBridge.read(activity.getApplicationContext());
            if (VuBridge.config(credential).optInt("support_report_version") != 1) {
                message = "Atualize a API do suporte na VPS antes de enviar.";
            } else {
                sent = VuBridge.post(credential, "events", body).optBoolean("ok", false);
                if (sent) message = "Relato enviado ao painel do suporte.";
            }
        } catch (Exception ignored) {}
        activity.runOnUiThread(new UiUpdate(activity, button, sent, message, body));
    }
}
