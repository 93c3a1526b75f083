/*
 * Positive-button handler of the install-permission dialog: it opens the system screen where the
 * user lets this package install apps, and it marks the activity so returning from that screen
 * resumes the install.
 */
package store.jedflix.pilot;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

final class SettingsClickListener implements DialogInterface.OnClickListener {
    final UpdateActivity activity;

    SettingsClickListener(UpdateActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface d, int button) {
        try {
            // Set before launching so onResume or onActivityResult(50) calls permissionReturned;
            // the catch resets it when no settings screen can be opened.
            activity.permissionPending = true;
            activity.startActivityForResult(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 50);
        } catch (Exception error) {
            activity.permissionPending = false;
            activity.failure("Abra as configurações do Android e permita instalar apps desta fonte.");
        }
    }
}
