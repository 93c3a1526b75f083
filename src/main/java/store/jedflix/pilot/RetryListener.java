/*
 * Dialog button listener that resends the same prepared report body through ManualReport.send,
 * using the stored activity and button.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import org.json.JSONObject;

class RetryListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final Button button;
    private final JSONObject body;
    RetryListener(Activity a, Button u, JSONObject b) {
        activity = a; button = u; body = b;
    }
    @Override public void onClick(DialogInterface d, int w) {
        ManualReport.send(activity, button, body);
    }
}
