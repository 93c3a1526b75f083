/*
 * Tests the in-app update path. It covers release validation, the update screen's states, the
 * install permission round trip, installer results, the provider that serves the downloaded file,
 * and how often the home screen checks. Each test resets the API server and empties Updates.hint,
 * the static behind both the screen and the button label. Screens are opened through open(), which
 * waits for the screen's own check before any assertion.
 */
package store.jedflix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Sixty-four lowercase hex characters, the form a sha256 field must take; the short uppercase
     * value used below is refused.
     */
    static final String HASH = "0123456789abcdef".repeat(4);
    Context app;

    @Before public void start() throws Exception {
        Stand.api();
        app = RuntimeEnvironment.getApplication();
        Updates.hint = new Updates.Hint(null, 0, false, false);
    }

    static JSONObject release(int code) throws Exception {
        // A release that passes every check; updateRules changes one field at a time to see each
        // refusal, including a url outside Updates.BASE.
        return new JSONObject().put("package", "store.jedflix.pilot").put("versionCode", code).put("versionName", "1.8").put("sha256", HASH)
                .put("size", 25_000_000).put("minSdk", 23).put("url", Updates.BASE + "jedflix-" + code + "-" + HASH + ".apk");
    }

    static UpdateActivity open() throws Exception {
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The status text is only asserted after busy clears, once the screen's work has ended.
        Stand.await(() -> !screen.busy);
        return screen;
    }

    static String status(UpdateActivity screen) { return screen.status.getText().toString(); }

    @Test public void badgeOpensTheScreenWhoseCheckIsRefusedHere() throws Exception {
        PilotActivity pilot = Robolectric.buildActivity(PilotActivity.class).setup().get();
        Stand.button(pilot.getWindow().getDecorView(), "↻ Atualizações do Jedflix").performClick();
        assertEquals(UpdateActivity.class.getName(), shadowOf(pilot).getNextStartedActivity().getComponent().getClassName());
        UpdateActivity screen = open();
        // The check does not succeed against the test server, so the screen offers to check again.
        assertEquals("Não foi possível verificar. Confira a internet e tente novamente.", status(screen));
        assertEquals("Verificar novamente", screen.action.getText().toString());
        screen.cancel.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test public void verifiedDownloadAsksForTheInstallPermissionOnce() throws Exception {
        // The release is at 100 percent and marked ready, so the action offers installing instead
        // of downloading.
        Updates.hint = new Updates.Hint(new Updates.Release(release(90014)), 100, false, true);
        UpdateActivity screen = open();
        assertEquals("Instalar atualização", screen.action.getText().toString());
        screen.action.performClick();
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        screen.action.performClick();
        // A second click while the explanation is up opens no new dialog.
        assertEquals(explanation, ShadowAlertDialog.getLatestAlertDialog());
        explanation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Stand.pass(0);
        assertTrue(screen.ready && !screen.permissionPending);
        screen.action.performClick();
        EntryTest.confirm();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 50 is the permission round trip; 51, used in the next test, is the
        // installer's.
        assertEquals(50, request.requestCode);
        Intent settings = request.intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        Bundle saved = new Bundle();
        screen.onSaveInstanceState(saved);
        // permissionPending survives the saved state into a recreated screen.
        assertTrue(Robolectric.buildActivity(UpdateActivity.class).create(saved).get().permissionPending);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Stand.pass(0);
        assertEquals("Continuar instalação", screen.action.getText().toString());
        assertTrue(status(screen).startsWith("Permissão não concedida."));
        // After a refusal, the screen does not start the settings screen again by itself.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.action.performClick();
        Stand.await(() -> !screen.busy);
        // Once the permission is granted the action validates the archive, and that fails here, so
        // a new download is offered.
        assertEquals("Não foi possível validar o APK. Baixe novamente.", status(screen));
        assertEquals("Tentar baixar novamente", screen.action.getText().toString());
    }

    @Test public void installerResultsShowTheirTexts() throws Exception {
        UpdateActivity screen = open();
        // A remembered target of 90014 while 90013 is installed is not complete, so these two
        // results show a failure text and an unconfirmed text.
        Updates.rememberInstall(app, 90014);
        screen.onActivityResult(51, Activity.RESULT_FIRST_USER, null);
        Stand.pass(0);
        assertTrue(status(screen).startsWith("O Android informou uma falha na instalação."));
        screen.onActivityResult(51, Activity.RESULT_CANCELED, null);
        Stand.pass(0);
        assertTrue(status(screen).startsWith("A atualização ainda não foi confirmada neste aparelho."));
        Updates.rememberInstall(app, 90013);
        Updates.hint = new Updates.Hint(new Updates.Release(release(90014)), 100, false, true);
        // With the target equal to the installed 90013, RESULT_OK completes: the target is cleared
        // to 0 and the label loses its suffix, replacing the hint set just above.
        screen.onActivityResult(51, Activity.RESULT_OK, null);
        assertEquals("Atualização concluída. Jedflix 1.7-piloto.38-correcao-tv-teste instalado.", status(screen));
        assertEquals(0, Updates.installTarget(app));
        assertEquals("Atualizações do Jedflix", Updates.buttonLabel(Updates.hint));
    }

    @Test public void providerServesOnlyTheDownloadedArchiveReadOnly() throws Exception {
        // Writes 1234 bytes; the provider reports that size both in its row and in the opened
        // descriptor.
        try (FileOutputStream out = new FileOutputStream(Updates.apk(app))) { out.write(new byte[1234]); }
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, "store.jedflix.pilot.updates");
        try (Cursor row = provider.query(UpdateProvider.URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("jedflix-atualizacao.apk", row.getString(0));
            assertEquals(1234, row.getLong(1));
        }
        assertEquals(1234, provider.openFile(UpdateProvider.URI, "r").getStatSize());
        // Write mode throws FileNotFoundException, and a path that climbs out with .. throws
        // IllegalArgumentException in getType.
        try { provider.openFile(UpdateProvider.URI, "w"); fail(); } catch (FileNotFoundException refused) { }
        try { provider.getType(Uri.parse("content://store.jedflix.pilot.updates/../update.apk")); fail(); } catch (IllegalArgumentException refused) { }
    }

    @Test public void updateRules() throws Exception {
        assertEquals(90014, new Updates.Release(release(90014)).code);
        // An older code, another package, a name with a space, a malformed hash, sizes on both
        // sides of the range, a foreign url and a minSdk above the device's must each throw
        // IOException.
        Object[][] refused = {{"versionCode", 90007}, {"package", "other.app"}, {"versionName", "1.8 beta"}, {"sha256", "ABC"}, {"size", 999_999}, {"size", 104_857_601L}, {"url", "https://provider.test/jedflix.apk"}, {"minSdk", 99}};
        for (Object[] field : refused) {
            try { new Updates.Release(release(90014).put((String) field[0], field[1])); fail(field[0].toString()); } catch (java.io.IOException expected) { }
        }
        Updates.Release release = new Updates.Release(release(90014));
        assertEquals("Atualizações do Jedflix · Nova versão", Updates.buttonLabel(new Updates.Hint(release, 0, false, false)));
        assertEquals("Atualizações do Jedflix · Baixando… 45%", Updates.buttonLabel(new Updates.Hint(release, 45, true, true)));
        assertEquals("Atualizações do Jedflix · Pronto para instalar", Updates.buttonLabel(new Updates.Hint(release, 100, false, true)));
        // Only target 90013 with 90014 installed counts as complete; no target, or a target still
        // above the installed code, does not.
        assertFalse(Updates.installComplete(0, 90013));
        assertFalse(Updates.installComplete(90014, 90013));
        assertTrue(Updates.installComplete(90013, 90014));
        Updates.hint = new Updates.Hint(release, 0, false, false);
        // Observing a release with the installed code drops the pending release.
        Updates.observe(app, new Updates.Release(release(90013)));
        assertNull(Updates.hint.release);
        // A payload whose signature does not verify is rejected.
        try { Updates.parse(app, "{\"payload\":\"e30=\",\"signature\":\"AA==\"}".getBytes("UTF-8")); fail(); } catch (Exception forged) { }
        Updates.lastCheck = 0;
        Stand.pass(1);
        // A plain Activity is not a home screen, so no check starts and lastCheck stays 0.
        Updates.home(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(0, Updates.lastCheck);
        Activity home = PlaybackTest.screen("XCHomeActivity").get();
        Updates.home(home);
        long first = Updates.lastCheck;
        assertTrue(first > 0);
        // Waiting for the check to end keeps the next home call from meeting a running one.
        Stand.await(() -> !Updates.checking);
        // Five hours on, the home screen does not check again; one hour later it does, so the
        // interval lies between five and six hours.
        Stand.pass(5 * 3600);
        Updates.home(home);
        assertEquals(first, Updates.lastCheck);
        Stand.pass(3600);
        Updates.home(home);
        assertTrue(Updates.lastCheck > first);
        Stand.await(() -> !Updates.checking);
    }
}
