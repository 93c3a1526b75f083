/*
 * Runs on the UI thread after a send attempt. It restores the button label and enables it again,
 * then shows the outcome; a failed send offers a retry that resends the same body through
 * RetryListener.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;

import org.json.JSONObject;

class UiUpdate implements Runnable {
    private final Activity activity;
    private final Button button;
    private final boolean sent;
    private final String message;
    private final JSONObject body;
    UiUpdate(Activity a, Button u, boolean s, String m, JSONObject b) {
        activity = a; button = u; sent = s; message = m; body = b;
    }
    @Override public void run() {
        // For a finishing activity nothing runs, so the button keeps its disabled sending state.
        if (activity.isFinishing()) return;
        button.setText(UiText.t("Relatar problema")); button.setEnabled(true);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(UiText.t(sent ? "Enviado" : "Envio pendente")).setMessage(UiText.t(message))
                .setNegativeButton(UiText.t("Fechar"), null);
        if (!sent) dialog.setPositiveButton(UiText.t("Tentar novamente"),
                new RetryListener(activity, button, body));
        dialog.show();
    }
}
