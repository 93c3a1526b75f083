/*
 * Instrumentation check that the watch button and history controls of PilotActivity stay locked
 * until the package is approved and history consent is confirmed. It builds the activity on the
 * main thread and drives its private fields and methods by reflection. It forces History's static
 * flags and restores them afterwards. Finally it confirms that the stored credential did not
 * change and reports PASS or FAIL in the "result" bundle.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class HistoryGateTests extends Instrumentation {
    /**
     * start() spawns the instrumentation thread that runs onStart, so the checks stay off the main
     * thread until runOnMainSync.
     */
    @Override public void onCreate(Bundle arguments) { super.onCreate(arguments); start(); }
    void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }
    /**
     * Always looks the field up on PilotActivity, whatever the target's class, and opens private
     * access.
     */
    Object field(Object target, String name) throws Exception { Field field = PilotActivity.class.getDeclaredField(name); field.setAccessible(true); return field.get(target); }
    void call(Object target, String name, Class<?>[] types, Object... values) throws Exception {
        Method method = PilotActivity.class.getDeclaredMethod(name, types); method.setAccessible(true); method.invoke(target, values); }
    @Override public void onStart() {
        // A Runnable cannot throw checked errors, so the first failure is kept in this array and
        // rethrown after runOnMainSync returns.
        Bundle result = new Bundle(); Throwable[] failure = new Throwable[1];
        try {
            String credentialBefore = VuBridge.read(getTargetContext());
            // Saved so the finally block can put History's shared flags back even if a check
            // fails.
            boolean oldEnabled = History.enabled; boolean oldSupported = History.supported; boolean oldWithdrawing = History.withdrawing; int oldVersion = History.version;
            // The activity must be created and driven on the main thread; runOnMainSync blocks
            // until this block finishes.
            runOnMainSync(new Runnable() { public void run() {
                try {
                    // Builds the activity directly, without launching it, so its views can be
                    // inspected after callActivityOnCreate.
                    PilotActivity activity = (PilotActivity) newActivity(PilotActivity.class, getTargetContext(), null, getTargetContext().getApplicationContext() instanceof Application ? (Application) getTargetContext().getApplicationContext() : null, new Intent(getTargetContext(), PilotActivity.class), getTargetContext().getPackageManager().getActivityInfo(new ComponentName(getTargetContext(), PilotActivity.class), 0), "Test", null, null, null);
                    callActivityOnCreate(activity, null); Button on = (Button) field(activity, "historyOn"), off = (Button) field(activity, "historyOff");
                    Button open = (Button) field(activity, "open"); TextView status = (TextView) field(activity, "historyStatus");
                    check(!on.isEnabled() && !off.isEnabled(), "initial state");
                    // A pending package (not approved, not active) must keep both history buttons
                    // disabled.
                    call(activity, "historyAccess", new Class<?>[] { boolean.class, boolean.class, String.class }, false, false, "Você poderá ativar o histórico após a liberação do seu pacote.");
                    check(!on.isEnabled() && !off.isEnabled(), "pending blocked");
                    Method busy = PilotActivity.class.getDeclaredMethod("busy"); busy.setAccessible(true);
                    // busy() must not report a request in flight merely because approval is
                    // pending.
                    check(!(Boolean) busy.invoke(activity), "pending must not block activation");
                    // Turning consent on while the package is pending must not start a history
                    // request.
                    call(activity, "consent", new Class<?>[] { boolean.class }, true);
                    check(!(Boolean) field(activity, "historyBusy"), "blocked request started");
                    call(activity, "historyAccess", new Class<?>[] { boolean.class, boolean.class, String.class }, true, true, "");
                    // Approval alone enables the buttons but must not change History's consent
                    // state.
                    check(on.isEnabled() && off.isEnabled(), "approved not enabled"); check(History.enabled == oldEnabled && History.version == oldVersion, "approval changed consent");
                    Field confirmed = PilotActivity.class.getDeclaredField("historyConfirmed"); confirmed.setAccessible(true); confirmed.setBoolean(activity, true);
                    History.supported = true; History.enabled = false; History.withdrawing = false;
                    // Each line below sets a single blocker and expects the open button to stay
                    // disabled. performClick checks that a click from code cannot enable it.
                    call(activity, "renderHistory", new Class<?>[0]); check(!open.isEnabled(), "package without consent allowed watch"); open.performClick(); check(!open.isEnabled(), "programmatic click bypass");
                    check(((LinearLayout) field(activity, "diagnostics")).getVisibility() == LinearLayout.VISIBLE, "pending consent hidden");
                    History.enabled = true; call(activity, "renderHistory", new Class<?>[0]); check(open.isEnabled(), "confirmed consent did not unlock");
                    Field historyBusy = PilotActivity.class.getDeclaredField("historyBusy"); historyBusy.setAccessible(true); historyBusy.setBoolean(activity, true); call(activity, "renderHistory", new Class<?>[0]); check(!open.isEnabled(), "in-flight consent allowed watch"); historyBusy.setBoolean(activity, false);
                    History.withdrawing = true; call(activity, "renderHistory", new Class<?>[0]); check(!open.isEnabled(), "withdrawal allowed watch"); History.withdrawing = false;
                    History.enabled = false; call(activity, "renderHistory", new Class<?>[0]); check(!open.isEnabled(), "disabled history allowed watch"); History.enabled = true;
                    confirmed.setBoolean(activity, false); call(activity, "renderHistory", new Class<?>[0]); check(!open.isEnabled(), "unconfirmed server capability allowed watch"); confirmed.setBoolean(activity, true);
                    // Approved but without an active package: enabling is blocked, but turning
                    // history off must stay possible.
                    call(activity, "historyAccess", new Class<?>[] { boolean.class, boolean.class, String.class }, true, false, "Você poderá ativar o histórico após a liberação do seu pacote.");
                    check(!on.isEnabled() && off.isEnabled(), "withdrawal inaccessible without package");
                    // A 401 failure is expected to lock the buttons and show the
                    // revoked-activation text in the current language from UiText.t.
                    call(activity, "historyFailure", new Class<?>[] { Exception.class }, new VuBridge.Failure(401, "test"));
                    check(!open.isEnabled() && !on.isEnabled() && status.getText().toString().equals(UiText.t("Ativação inválida ou revogada. Fale com o suporte para liberar este aparelho.")), "revoked message");
                    // Any other failure, here an IOException, shows the connection text instead.
                    call(activity, "historyFailure", new Class<?>[] { Exception.class }, new IOException());
                    check(status.getText().toString().equals(UiText.t("Não foi possível confirmar o histórico. Confira a conexão e toque em Conferir pacote.")), "network message");
                    // A later approved reply must re-enable the on button after the failures.
                    call(activity, "historyAccess", new Class<?>[] { boolean.class, boolean.class, String.class }, true, true, "");
                    check(on.isEnabled(), "recovery");
                    callActivityOnDestroy(activity);
                } catch (Throwable e) { failure[0] = e; } finally { History.enabled = oldEnabled; History.supported = oldSupported; History.withdrawing = oldWithdrawing; History.version = oldVersion; }
            }});
            if (failure[0] != null) throw failure[0];
            // The test must leave the stored credential untouched.
            check(credentialBefore.equals(VuBridge.read(getTargetContext())), "credential changed");
            result.putString("result", "PASS: watch requires package and confirmed history; busy/disabled/withdrawing/unconfirmed/revoked blocked; click guard; consent section visible; credential and consent preserved"); finish(Activity.RESULT_OK, result);
        } catch (Throwable error) { result.putString("result", "FAIL: " + error); finish(Activity.RESULT_CANCELED, result); }
    }
}
