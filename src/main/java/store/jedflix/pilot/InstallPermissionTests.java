/*
 * Starts the real UpdateActivity, waits until its first check is no longer busy, then drives
 * install() while the install permission is denied. The sequence covers the explanation dialog,
 * cancel, accept, return from settings, retry, the installer guard and saved state. A blocking
 * ActivityMonitor catches the unknown-sources settings intent so that screen never opens, and its
 * hit count shows how often it was requested. Each step runs on the main thread and builds on the
 * activity fields left by the one before, so the steps must run in this order.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

/** Verify the permission explanation and denial/retry recovery without opening Settings. */
public final class InstallPermissionTests extends Instrumentation {
    /**
     * Lets step bodies throw checked exceptions such as JSONObject.put's JSONException.
     */
    interface Step { void run() throws Exception; }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        start();
    }

    /**
     * Runs the action on the main thread, waits for the UI to go idle, then rethrows any error
     * here so onStart's catch reports it.
     */
    void step(final Step action) throws Throwable {
        final Throwable[] error = new Throwable[1];
        runOnMainSync(new Runnable() { public void run() {
            try { action.run(); } catch (Throwable failure) { error[0] = failure; }
        }});
        // Gives work posted by dialog clicks time to run before the next step reads activity
        // fields.
        waitForIdleSync();
        if (error[0] != null) throw error[0];
    }

    void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    @Override
    public void onStart() {
        Bundle result = new Bundle();
        UpdateActivity activity = null;
        try {
            // startActivitySync returns once the activity is launched; NEW_TASK is needed because
            // the starting context is not an activity.
            activity = (UpdateActivity) startActivitySync(new Intent(
                    getTargetContext(), UpdateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            final UpdateActivity activeActivity = activity;
            // busy is read on the main thread, polling every 100 ms for at most 30 seconds.
            final boolean[] busy = { true };
            final long deadline = SystemClock.elapsedRealtime() + 30_000L;
            while (busy[0] && SystemClock.elapsedRealtime() < deadline) {
                final UpdateActivity polled = activity;
                runOnMainSync(new Runnable() { public void run() {
                    busy[0] = polled.busy;
                }});
                Thread.sleep(100L);
            }
            check(!busy[0], "initial check timeout");
            // The run is only meaningful on a device where this app may not install packages, so
            // it fails otherwise.
            check(!activity.getPackageManager().canRequestPackageInstalls(),
                    "run with install permission denied");
            final IntentFilter filter = new IntentFilter(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            filter.addDataScheme("package");
            // Passing true blocks matching starts: each one counts a hit but no settings screen
            // opens.
            final ActivityMonitor monitor = addMonitor(filter, null, true);

            step(new Step() { public void run() throws Exception {
                // A release with a high versionCode, a 64-character sha256 and a matching URL is
                // set together with ready before install() is called.
                activeActivity.release = new Updates.Release(new JSONObject()
                        .put("versionCode", 99999).put("versionName", "test")
                        .put("package", "store.jedflix.pilot").put("minSdk", 23)
                        .put("sha256", "0123456789abcdef0123456789abcdef"
                                + "0123456789abcdef0123456789abcdef")
                        .put("size", 25_000_000)
                        .put("url", "https://updates.example/updates/app-"
                                + "99999-0123456789abcdef0123456789abcdef"
                                + "0123456789abcdef0123456789abcdef.apk"));
                activeActivity.ready = true;
                activeActivity.install();
                // The dialog must show before any settings intent is sent.
                check(activeActivity.permissionDialog.isShowing(), "explanation absent");
                check(monitor.getHits() == 0, "settings opened before explanation");
                AlertDialog first = activeActivity.permissionDialog;
                // A repeated install() while the dialog is up must reuse the same dialog.
                activeActivity.install();
                check(first == activeActivity.permissionDialog, "duplicate explanation");
                activeActivity.permissionDialog.getButton(
                        DialogInterface.BUTTON_NEGATIVE).performClick();
            }});
            step(new Step() { public void run() throws Exception {
                // After cancel, both request flags must be cleared, but ready must survive.
                check(!activeActivity.permissionPending && !activeActivity.permissionExplaining,
                        "cancel left pending request");
                check(activeActivity.ready, "cancel lost cached APK state");
                // Installing again and accepting should send exactly one settings intent, which
                // the monitor checks in the next step.
                activeActivity.install();
                activeActivity.permissionDialog.getButton(
                        DialogInterface.BUTTON_POSITIVE).performClick();
            }});
            step(new Step() { public void run() throws Exception {
                check(monitor.getHits() == 1, "settings not requested once");
                // Simulates coming back from settings with the permission still denied. The
                // activity must leave busy, keep ready, and offer retry through UiText.t's label.
                activeActivity.permissionReturned();
                check(!activeActivity.permissionPending && !activeActivity.busy
                        && activeActivity.ready, "denial did not recover");
                check(activeActivity.action.getText().toString()
                        .equals(UiText.t("Continuar instalação")), "retry missing");
                // A second return must not send another settings intent.
                activeActivity.permissionReturned();
                check(monitor.getHits() == 1, "denial loop");
                // While installerPending is set, install() must neither request settings nor start
                // an explanation.
                activeActivity.installerPending = true;
                activeActivity.install();
                check(monitor.getHits() == 1 && !activeActivity.permissionExplaining,
                        "duplicate installer guard");
                activeActivity.installerPending = false;
                // onSaveInstanceState must keep the pending flag under "permissionPending"; the
                // flag is reset afterwards.
                activeActivity.permissionPending = true;
                Bundle saved = new Bundle();
                activeActivity.onSaveInstanceState(saved);
                check(saved.getBoolean("permissionPending"),
                        "pending request not saved");
                activeActivity.permissionPending = false;
            }});
            removeMonitor(monitor);
            result.putString("result", "PASS: explanation before settings, dismiss,"
                    + " duplicate clicks, denial/retry without loop, cached-ready"
                    + " preserved, installer guard, saved pending request;"
                    + " settings intercepted, no install");
            finish(Activity.RESULT_OK, result);
        } catch (Throwable error) {
            result.putString("result", "FAIL: " + error);
            finish(Activity.RESULT_CANCELED, result);
        } finally {
            // Closes the activity on the main thread whether the run passed or failed.
            if (activity != null) {
                final UpdateActivity active = activity;
                runOnMainSync(new Runnable() { public void run() { active.finish(); }});
            }
        }
    }
}
