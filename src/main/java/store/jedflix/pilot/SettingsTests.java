/*
 * Instrumentation test that opens the target app's settings activity and checks its version fields
 * against the package version. It then invokes the activity's update dialog on the main thread and
 * confirms the value from VuBridge.read is unchanged. Each failure, including one rethrown from
 * the main thread, is reported as FAIL under the "result" key.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;

public final class SettingsTests extends Instrumentation {
    private void require(boolean ok, String message) { if (!ok) throw new AssertionError(message); }

    @Override public void onCreate(Bundle args) { super.onCreate(args); start(); }

    @Override public void onStart() {
        Bundle out = new Bundle();
        try {
            // Snapshot compared at the end to show the update flow left this value alone.
            String before = VuBridge.read(getTargetContext());
            String name = getTargetContext().getPackageManager().getPackageInfo(getTargetContext().getPackageName(), 0).versionName;
            // Requires a version name containing "piloto", so the version code must come from a
            // source other than the name.
            require(name.contains("piloto"), "exercise nondecimal version");
            Intent intent = new Intent().setClassName(getTargetContext(), "com.super.tela.xc.activities.XCSettingActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity settings = startActivitySync(intent);
            waitForIdleSync();
            require(!settings.isFinishing(), "settings open");
            // current_version must equal the number from SettingsCompat.versionCode.
            require(settings.getClass().getField("current_version").getDouble(settings) == SettingsCompat.versionCode(settings), "numeric version code");
            // PurpleApp's static version_name must still equal the package's version name.
            require(name.equals(Class.forName("com.super.tela.parent.apps.PurpleApp").getField("version_name").get(null)), "display version preserved");

            final Throwable[] failure = new Throwable[1];
            // Errors are stored and rethrown on this thread instead of being thrown on the
            // main thread.
            runOnMainSync(new Runnable() { @Override public void run() {
                // The dialog method is private, so it is looked up among declared methods and made
                // accessible.
                try { Method update = settings.getClass().getDeclaredMethod("showUpdateDlgFragment");
                    update.setAccessible(true); update.invoke(settings); } catch (Throwable t) { failure[0] = t; } } });
            // Waits for the work the dialog posted to finish before the credential is compared.
            waitForIdleSync();
            if (failure[0] != null) throw failure[0];
            require(before.equals(VuBridge.read(getTargetContext())), "activation preserved");
            out.putString("result", "PASS: real settings opened with " + name + ", versionCode used, display label preserved, updater launched, credential unchanged");
            finish(Activity.RESULT_OK, out);
        } catch (Throwable error) {
            out.putString("result", "FAIL: " + error.toString());
            finish(Activity.RESULT_CANCELED, out);
        }
    }
}
