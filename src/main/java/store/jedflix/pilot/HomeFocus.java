/*
 * Takes over D-pad arrow keys on a home screen, finding views by resource name and moving focus
 * among three top buttons (reload, account, settings), the home list and a backdrop image. It
 * returns false, leaving the key to normal handling, whenever a view is missing or it has no
 * target.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public final class HomeFocus {
    /**
     * getIdentifier returns 0 for an unknown name, which maps to null.
     */
    static View view(Activity activity, String name) { int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName()); return id == 0 ? null : activity.findViewById(id); }
    /**
     * Adds a focus highlight only when no state-list background exists yet, so repeated calls on
     * later key presses change nothing.
     */
    static void prepare(View view) {
        if (view == null) return; view.setFocusable(true);
        if (view.getBackground() instanceof StateListDrawable) return;
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable focus = new GradientDrawable(); focus.setColor(0xFF164E63);
        // The stroke is at least 2 pixels even on low-density screens.
        focus.setCornerRadius(4 * density); focus.setStroke(Math.max(2, (int) (2 * density)), 0xFFFFFFFF);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, focus);
        states.addState(new int[0], new ColorDrawable(0)); view.setBackground(states);
    }
    public static boolean dispatch(Activity activity, KeyEvent event) {
        int key = event.getKeyCode();
        // UP, DOWN, LEFT and RIGHT have consecutive key codes, so this range covers exactly the
        // four arrows; center and other keys pass through.
        if (key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        View reload = view(activity, "btn_reload"), account = view(activity, "btn_account"), settings = view(activity, "btn_setting");
        View movies = view(activity, "recycler_home");
        if (reload == null || account == null || settings == null || movies == null) return false;
        prepare(reload); prepare(account); prepare(settings);
        View[] top = new View[] { reload, account, settings };
        // hasFocus is also true when a child holds focus; the last match wins.
        int current = -1; for (int i = 0; i < top.length; i++) if (top[i].hasFocus()) current = i;
        View target = null;
        if (current >= 0) {
            // Left and right clamp at the ends of the row. Example: LEFT on account (1) goes to
            // reload (0), and LEFT on reload stays there. UP stays put but is consumed, so focus
            // cannot leave the row upward.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) target = top[Math.max(0, current - 1)];
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT) target = top[Math.min(2, current + 1)];
            if (key == KeyEvent.KEYCODE_DPAD_UP) target = top[current]; if (key == KeyEvent.KEYCODE_DPAD_DOWN) target = movies;
        } else {
            // Up from the list's top row lands on the last top button. From a lower row, or while
            // the list can still scroll up, the list moves focus itself.
            if (key == KeyEvent.KEYCODE_DPAD_UP && movies.hasFocus() && !movies.canScrollVertically(-1) && (!(movies instanceof ViewGroup)
                    || FocusFinder.getInstance().findNextFocus((ViewGroup) movies, movies.findFocus(), View.FOCUS_UP) == null)) target = top[top.length - 1];
            // From the backdrop, UP goes to settings and DOWN to the list.
            View backdrop = view(activity, "image_bg");
            if (backdrop != null && backdrop.hasFocus()) { if (key == KeyEvent.KEYCODE_DPAD_UP) target = settings; if (key == KeyEvent.KEYCODE_DPAD_DOWN) target = movies; }
        }
        if (target == null) return false;
        // The press moves focus; the matching release is consumed without moving again, and other
        // actions pass through.
        return event.getAction() == KeyEvent.ACTION_DOWN ? target.requestFocus() : event.getAction() == KeyEvent.ACTION_UP;
    }
}
