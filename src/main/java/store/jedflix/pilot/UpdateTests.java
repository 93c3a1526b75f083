/*
 * Instrumentation run that checks the update code on the device. The checks run in onStart, each
 * failure raises an AssertionError through check, and the run reports PASS, or FAIL with the
 * exception's simple class name, in the result bundle. The shared state it changes, the stored
 * install target and the static hint, is saved first and restored in finally blocks.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

public final class UpdateTests extends Instrumentation {
    /**
     * start() launches the instrumentation thread that calls onStart.
     */
    @Override public void onCreate(Bundle args) { super.onCreate(args); start(); }
    static void check(boolean ok) { if (!ok) throw new AssertionError(); }
    @Override public void onStart() {
        Bundle result = new Bundle();
        try {
            // Any exception from Updates.certificate for the installed package fails the run.
            Updates.certificate(Updates.installed(getTargetContext()));
            // installComplete(target, installed) must be false for a target of 0 or a target above
            // the installed code, and true once installed reaches or passes the target.
            check(!Updates.installComplete(0, 90013));
            check(!Updates.installComplete(90014, 90013));
            check(Updates.installComplete(90013, 90013));
            check(Updates.installComplete(90013, 90014));
            // The real pending target is saved and put back in the finally block, so the test
            // doesn't disturb an install the user has started.
            int previousTarget = Updates.installTarget(getTargetContext());
            try {
                Updates.rememberInstall(getTargetContext(), 90014);
                // Reads the target through a separate package Context, so the stored value must
                // not depend on the Context object used to write it.
                check(Updates.installTarget(getTargetContext()
                    .createPackageContext(getTargetContext().getPackageName(), 0)) == 90014);
                // A recorded target of 90014 against an installed 90013 must not count as
                // complete.
                check(!Updates.installComplete(
                    Updates.installTarget(getTargetContext()), 90013));
                Updates.clearInstall(getTargetContext());
                check(Updates.installTarget(getTargetContext()) == 0);
            } finally {
                if (previousTarget > 0)
                    Updates.rememberInstall(getTargetContext(), previousTarget);
                else
                    Updates.clearInstall(getTargetContext());
            }
            // A manifest the Release constructor must accept: a 25,000,000-byte size and a URL on
            // the expected host whose file name carries the version and the 64-character hash.
            JSONObject valid = new JSONObject()
                .put("versionCode", 90013)
                .put("versionName", "1.7-piloto.38-correcao-tv-teste")
                .put("package", "store.jedflix.pilot")
                .put("minSdk", 23)
                .put("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
                .put("size", 25_000_000)
                .put("url", "https://updates.example/vu-updates/jedflix-90013-"
                    + "0123456789abcdef0123456789abcdef"
                    + "0123456789abcdef0123456789abcdef" + ".apk");
            check(new Updates.Release(valid).code == 90013);
            Updates.Release visibleRelease = new Updates.Release(valid);
            // The label comes from the hint. The third constructor argument selects the download
            // text with its percentage, and the fourth the ready text.
            check(Updates.buttonLabel(new Updates.Hint(null, 0, false, false))
                .equals("Atualizações do Jedflix"));
            check(Updates.buttonLabel(new Updates.Hint(visibleRelease, 0, false, false))
                .equals("Atualizações do Jedflix · Nova versão"));
            check(Updates.buttonLabel(new Updates.Hint(visibleRelease, 45, true, false))
                .equals("Atualizações do Jedflix · Baixando… 45%"));
            check(Updates.buttonLabel(new Updates.Hint(visibleRelease, 100, true, false))
                .contains("Baixando… 100%"));
            check(Updates.buttonLabel(new Updates.Hint(visibleRelease, 100, false, true))
                .equals("Atualizações do Jedflix · Pronto para instalar"));
            // Expects observe to leave no release and no ready flag for this release; the global
            // hint is restored afterwards.
            Updates.Hint savedHint = Updates.hint;
            try {
                Updates.observe(getTargetContext(), visibleRelease);
                check(Updates.hint.release == null && !Updates.hint.ready);
            } finally {
                Updates.hint = savedHint;
            }
            // A URL on a different host must make the Release constructor throw.
            valid.put("url", "https://attacker.invalid/file.apk");
            boolean foreignUrlRejected = false;
            try { new Updates.Release(valid); } catch (Exception expected) { foreignUrlRejected = true; }
            check(foreignUrlRejected);
            // 104,857,601 bytes is one byte over 100 × 1024 × 1024 and must be rejected, while the
            // 25,000,000 above passed.
            valid.put("url", "https://updates.example/vu-updates/jedflix-90013-"
                + "0123456789abcdef0123456789abcdef"
                + "0123456789abcdef0123456789abcdef" + ".apk")
                .put("size", 104_857_601L);
            boolean oversizeRejected = false;
            try { new Updates.Release(valid); } catch (Exception expected) { oversizeRejected = true; }
            check(oversizeRejected);
            // A signed-manifest envelope whose signature doesn't verify must make parse throw.
            byte[] forged = "{\"payload\":\"e30=\",\"signature\":\"AA==\"}".getBytes("UTF-8");
            boolean rejected = false;
            try { Updates.parse(getTargetContext(), forged); } catch (Exception expected) { rejected = true; }
            check(rejected);
            // The provider is created directly, without being attached, because check only
            // compares the URI before anything else runs.
            UpdateProvider provider = new UpdateProvider();
            boolean providerRejected = false;
            try { provider.getType(Uri.parse(
                "content://store.jedflix.pilot.updates/../secret")); }
            catch (Exception expected) { providerRejected = true; }
            check(providerRejected);
            result.putString("result", "PASS: signer pin, release bounds, foreign URL/forged manifest rejection, provider isolation, labels for available/download/verified, installed version clears badge");
            finish(Activity.RESULT_OK, result);
        } catch (Throwable error) {
            // Only the class name is reported, so a failed run shows the exception type but not
            // which check failed.
            result.putString("result", "FAIL: " + error.getClass().getSimpleName());
            finish(Activity.RESULT_CANCELED, result);
        }
    }
}
