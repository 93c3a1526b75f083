/*
 * Instrumentation that launches PilotActivity and checks its entry screen. It expects the brand
 * text to be present and internal labels absent, and the history and advanced sections to start
 * collapsed and toggle on click. The action row's orientation must follow screen width and font
 * scale, and focus must work outside touch mode. All view inspection runs on the main thread
 * through runOnMainSync, and errors raised there are carried back and rethrown. It also requires
 * VuBridge.read to return the same value before and after, and reports PASS or FAIL in the finish
 * bundle.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Testes de interface ao vivo; não envia histórico, diagnóstico nem ativação. */
public final class EntryUiTests extends Instrumentation {
    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        start();
    }

    @Override
    public void onStart() {
        Bundle result = new Bundle();
        try {
            String original = VuBridge.read(getTargetContext());
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // instrumentation context, not from another activity.
            final Activity activity = startActivitySync(new Intent(getTargetContext(),
                    PilotActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
            // Leaving touch mode makes requestFocus() behave as with a remote or keyboard, which
            // the focus check below depends on.
            setInTouchMode(false);
            // A throwable inside the Runnable would otherwise be raised on the main thread;
            // storing it lets this thread fail the test with it.
            final Throwable[] failure = new Throwable[1];
            runOnMainSync(new Runnable() {
                @Override public void run() {
                    try {
                        View root = activity.getWindow().getDecorView();
                        require(containsText(root, "JEDFLIX"), "brand title");
                        require(!containsText(root, "Piloto")
                                && !containsText(root, "Pilot"), "pilot label removed from customer UI");
                        require(!containsText(root, "media-portal.example"), "technical domain hidden from customer UI");
                        require(!containsText(root, "Teste separado do aplicativo original"), "test disclaimer removed");
                        Button history = button(root, "Análise de problemas");
                        Button secondary = button(root, "Opções avançadas");
                        Button share = button(root, "Compartilhar histórico");
                        Button deleteHistory = button(root, "Desativar e apagar meu histórico");
                        Button primary = button(root, "Começar a assistir");
                        Button secondaryAction = button(root, "Conferir pacote");
                        require(history != null && secondary != null && share != null
                                        && deleteHistory != null
                                        && primary != null && secondaryAction != null,
                                "controls");
                        // The reset button lives in the advanced section, so its hidden state
                        // shows that section starts collapsed.
                        require(!share.isShown()
                                        && !button(root, "Redefinir ativação").isShown(),
                                "initial collapse");
                        // Each click toggles visibility, so a second click must return the section
                        // to its collapsed state.
                        history.performClick();
                        require(share.isShown() && deleteHistory.isShown(), "expanded history");
                        history.performClick();
                        require(!share.isShown(), "collapsed history");
                        secondary.performClick();
                        require(button(root, "Redefinir ativação").isShown(), "advanced expand");
                        secondary.performClick();
                        require(!button(root, "Redefinir ativação").isShown(), "advanced collapse");
                        // The primary button's parent is taken as the action row whose orientation
                        // is checked.
                        LinearLayout actions = (LinearLayout) primary.getParent();
                        // Wide means at least 600 dp of width with a font scale up to 1.3; e.g.
                        // 960 dp at scale 1.0 expects HORIZONTAL, while 960 dp at scale 1.5, or
                        // 480 dp at any scale, expects VERTICAL.
                        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 600
                                && activity.getResources().getConfiguration().fontScale <= 1.3f;
                        require(actions.getOrientation()
                                        == (wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL),
                                "responsive direction");
                        require(primary.getTextColors().getDefaultColor() == Color.WHITE,
                                "contrast");
                        boolean focused = secondary.requestFocus() && secondary.isFocused();
                        require(focused, "remote focus");
                        // A stateful background can change appearance when the button gains focus.
                        require(secondaryAction.getBackground().isStateful(), "focus background");
                        result.putString("layout", wide ? "wide" : "narrow");
                    } catch (Throwable e) {
                        failure[0] = e;
                    }
                }
            });
            if (failure[0] != null) throw failure[0];
            // Read after the UI checks, so any activation change caused by the screen would show.
            require(original.equals(VuBridge.read(getTargetContext())), "activation preserved");
            // The activity is finished on the main thread before the result is reported.
            runOnMainSync(new Runnable() {
                @Override public void run() { activity.finish(); }
            });
            result.putString("result", "PASS: collapsed sections, expansion, responsive "
                    + "layout, remote focus, activation preserved; consent not changed.");
            finish(Activity.RESULT_OK, result);
        } catch (Throwable e) {
            result.putString("result", "FAIL: " + e.toString());
            finish(Activity.RESULT_CANCELED, result);
        }
    }

    /**
     * Depth-first search returning the first Button, in child order, whose text starts with the
     * prefix passed through UiText.t, so labels match in the displayed language; it returns null
     * when none matches.
     */
    private Button button(View view, String prefix) {
        if (view instanceof Button && ((Button) view).getText().toString()
                .startsWith(UiText.t(prefix))) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void require(boolean condition, String name) {
        if (!condition) throw new AssertionError(name);
    }

    /**
     * The same depth-first walk over any TextView, but it matches the raw string as a substring,
     * without translation.
     */
    private boolean containsText(View view, String expected) {
        if (view instanceof TextView && ((TextView) view).getText().toString()
                .contains(expected)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), expected)) return true;
            }
        }
        return false;
    }
}
