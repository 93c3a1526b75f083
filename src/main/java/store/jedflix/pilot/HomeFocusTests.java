/*
 * Builds a bare activity on the main thread, fills it with four focusable buttons that carry the
 * target app's header and catalog view ids, and feeds D-pad key events to HomeFocus.dispatch,
 * checking which button holds focus after each one. The checks share one focus state, so each one
 * starts from wherever the previous one left focus. The first failed check throws. The error is
 * kept in a one-element array, and the run finishes with RESULT_OK or RESULT_CANCELED and a PASS
 * or FAIL text under "result".
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Focus navigation test for the home header icons and catalog. */
public final class HomeFocusTests extends Instrumentation {
    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // start() makes the framework call onStart on a separate instrumentation thread, so
        // onCreate returns right away.
        start();
    }

    @Override
    public void onStart() {
        Bundle result = new Bundle();
        // A one-element array lets the anonymous Runnable hand its error back to this thread.
        Throwable[] failure = new Throwable[1];
        // Views must be built and focused on the UI thread, and runOnMainSync blocks until run()
        // ends, so failure[0] is final before it is read below.
        runOnMainSync(new Runnable() { public void run() {
            try {
                Context context = getTargetContext();
                // Creates and attaches a plain Activity outside the activity manager, using
                // UpdateActivity's intent and ActivityInfo so it runs under the target package.
                Activity activity = newActivity(Activity.class, context, null,
                        (Application) context.getApplicationContext(),
                        new Intent(context, UpdateActivity.class),
                        context.getPackageManager()
                                .getActivityInfo(new ComponentName(
                                        context, UpdateActivity.class), 0),
                        "Focus test", null, null, null);
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                activity.setContentView(root);
                String[] ids = { "btn_reload", "btn_account", "btn_setting",
                        "recycler_home" };
                View[] views = new View[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    Button button = new Button(activity);
                    // getIdentifier resolves each name in the target package, so code that looks
                    // views up by these resource ids finds these buttons.
                    button.setId(context.getResources().getIdentifier(
                            ids[i], "id", context.getPackageName()));
                    button.setFocusableInTouchMode(true);
                    root.addView(button);
                    views[i] = button;
                }
                // Makes the three header buttons unfocusable to mimic a disabled header; the UP
                // check then requires dispatch to reach settings anyway.
                for (int i = 0; i < 3; i++) views[i].setFocusable(false);
                views[3].requestFocus();
                check(HomeFocus.dispatch(activity, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_UP)) && views[2].hasFocus(),
                        "UP must reach settings when header was disabled");
                check(HomeFocus.dispatch(activity, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_LEFT)) && views[1].hasFocus(),
                        "LEFT account");
                check(HomeFocus.dispatch(activity, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_LEFT)) && views[0].hasFocus(),
                        "LEFT reload");
                // A LEFT on the leftmost icon must still be consumed and must keep focus on
                // reload.
                check(HomeFocus.dispatch(activity, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_LEFT)) && views[0].hasFocus(),
                        "left boundary");
                check(HomeFocus.dispatch(activity, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_RIGHT)) && views[1].hasFocus(),
                        "RIGHT account");
                check(HomeFocus.dispatch(activity, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_RIGHT)) && views[2].hasFocus(),
                        "RIGHT settings");
                // OK and BACK must come back unconsumed so the activity's own handling still
                // receives them.
                check(!HomeFocus.dispatch(activity, new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)),
                        "OK preserved for original click handler");
                check(!HomeFocus.dispatch(activity, new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)),
                        "BACK preserved");
                // Moves down from each icon in turn; the loop ends with focus on the catalog
                // button, which the next check relies on.
                for (int i = 0; i < 3; i++) {
                    views[i].requestFocus();
                    check(HomeFocus.dispatch(activity, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
                            && views[3].hasFocus(), "DOWN from each icon");
                }
                // DOWN from the catalog is left unhandled.
                check(!HomeFocus.dispatch(activity, new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)),
                        "catalog navigation preserved");
                // A stateful background can change its look when the view is focused.
                check(views[2].getBackground().isStateful(),
                        "visible focused background");
            } catch (Throwable error) {
                failure[0] = error;
            }
        }});
        // failure[0] is null only if every check passed.
        result.putString("result", failure[0] == null
                ? "PASS: disabled header recovery, UP/LEFT/RIGHT/DOWN, boundaries, OK/BACK preserved, focused background"
                : "FAIL: " + failure[0]);
        finish(failure[0] == null ? Activity.RESULT_OK
                : Activity.RESULT_CANCELED, result);
    }

    /**
     * Throws AssertionError so the first failure stops the Runnable and is caught there.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
