/*
 * Instrumentation that checks, against the target app's own storage, that a separate slot
 * round-trips through VuBridge without appearing in plain preferences or changing the active
 * credential, and that device metadata stays bounded. The result goes back as a PASS or FAIL
 * string in the finish bundle.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/** Validações locais; não cria ativação nem envia dados ao domínio. */
public final class EnrollmentTests extends Instrumentation {
    @Override public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // start() runs onStart() on the instrumentation's own thread.
        start();
    }

    @Override public void onStart() {
        Bundle result = new Bundle();
        try {
            Context context = getTargetContext();
            String original = VuBridge.read(context);
            // Shaped like a generated secret: 64 hex characters.
            String value = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
            VuBridge.store(context, "enrollment_test_only", value);
            check(VuBridge.readSlot(context, "enrollment_test_only").equals(value));
            // Writing a separate slot must leave the value returned by read() unchanged.
            check(VuBridge.read(context).equals(original));
            // The value must not appear in plain text under its key in the vu_pilot preferences.
            check(!context.getSharedPreferences("vu_pilot", Context.MODE_PRIVATE)
                    .getString("enrollment_test_only", "").contains(value));
            // Removes the test slot so the target app keeps no trace of it.
            context.getSharedPreferences("vu_pilot", Context.MODE_PRIVATE)
                    .edit().remove("enrollment_test_only").commit();
            JSONObject metadata = Enrollment.metadata();
            check(metadata.length() == 4);
            check(metadata.getString("app_version")
                    .equals("1.7-piloto.38-correcao-tv-teste"));
            // The newline becomes an underscore and each of the two CJK letters takes three UTF-8
            // bytes, so trimming must cut the string to fit 20 bytes.
            check(Enrollment.clean("Teste\n型号xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", 20)
                    .getBytes("UTF-8").length <= 20);
            check(Enrollment.clean(null, 20).equals("Desconhecido"));
            result.putString("result", "PASS: protected enrollment storage, preserved active "
                    + "credential, bounded metadata; no registration or network sent.");
            finish(Activity.RESULT_OK, result);
        } catch (Throwable e) {
            result.putString("result", "FAIL: " + e.getClass().getSimpleName());
            finish(Activity.RESULT_CANCELED, result);
        }
    }

    private void check(boolean condition) {
        if (!condition) throw new AssertionError();
    }
}
