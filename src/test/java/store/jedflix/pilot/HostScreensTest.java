package store.jedflix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HostScreensTest {
    String credential;

    @Before public void start() throws Exception {
        Stand.api();
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("language_code", "es").commit();
        credential = Stand.issue("Família", "Esportes").getString("credential");
        Stand.select(credential, 1);
    }

    static String label(Activity screen, String id) { return ((TextView) PackagesUi.find(screen, id)).getText().toString(); }

    @Test public void packagesScreenHidesProviderDataAndLeadsToSupport() throws Exception {
        Activity screen = PlaybackTest.screen("XCChangePlaylistActivity").get();
        for (String id : new String[] {"webview", "str_link", "txt_device_key", "image_logo"}) assertEquals(View.GONE, PackagesUi.find(screen, id).getVisibility());
        assertEquals("", label(screen, "txt_mac_address"));
        assertEquals("Mis paquetes", label(screen, "txt_add"));
        assertEquals("Selecciona un paquete para ver", label(screen, "notiTitle"));
        View contact = PackagesUi.find(screen, "contact");
        assertTrue(contact.isFocusable());
        contact.performClick();
        assertEquals(PilotActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        View card = (View) screen.getClass().getMethod("card").invoke(screen);
        assertEquals("Seleccionado", ((TextView) ((ViewGroup) card).getChildAt(0)).getText().toString());
        for (String name : new String[] {"http://provider.test/get.php", "provider.example.com", "username=u", "ana@provider.test", " "}) assertEquals("JEDFLIX", PackagesUi.safeName(name));
        assertEquals("Família Plus", PackagesUi.safeName("Família\nPlus"));
    }

    @Test public void packageErrorDialogReloadsTheSelectedPackage() throws Exception {
        Activity screen = PlaybackTest.screen("XCChangePlaylistActivity").get();
        PackagesUi.error(screen);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reintentar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.pass(0);
        assertEquals(1, Resume.field(screen, "loads"));
        PackagesUi.error(screen);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Stand.pass(0);
        assertEquals(PilotActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Stand.select(credential, 5);
        Activity outside = PlaybackTest.screen("XCChangePlaylistActivity").get();
        PackagesUi.error(outside);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.pass(0);
        assertEquals(0, Resume.field(outside, "loads"));
    }

    @Test public void homeKeysMoveAlongTheHeaderAndDownToTheList() throws Exception {
        Activity home = PlaybackTest.screen("XCHomeActivity").get();
        View reload = PackagesUi.find(home, "btn_reload"), account = PackagesUi.find(home, "btn_account"), settings = PackagesUi.find(home, "btn_setting"), list = PackagesUi.find(home, "recycler_home");
        list.requestFocus();
        int[][] moves = {{KeyEvent.KEYCODE_DPAD_UP, 2}, {KeyEvent.KEYCODE_DPAD_LEFT, 1}, {KeyEvent.KEYCODE_DPAD_LEFT, 0}, {KeyEvent.KEYCODE_DPAD_LEFT, 0}, {KeyEvent.KEYCODE_DPAD_RIGHT, 1},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 2}, {KeyEvent.KEYCODE_DPAD_RIGHT, 2}, {KeyEvent.KEYCODE_DPAD_DOWN, 3}};
        View[] targets = {reload, account, settings, list};
        for (int[] move : moves) {
            assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, move[0])));
            assertTrue(targets[move[1]].hasFocus());
        }
        for (View icon : new View[] {reload, account}) {
            icon.requestFocus();
            assertTrue(HomeFocus.dispatch(home, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)) && list.hasFocus());
        }
        View lowerRow = ((ViewGroup) list).getChildAt(1);
        lowerRow.requestFocus();
        assertFalse(HomeFocus.dispatch(home, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(lowerRow.hasFocus());
        PackagesUi.find(home, "image_bg").requestFocus();
        assertTrue(HomeFocus.dispatch(home, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)) && settings.hasFocus());
        assertFalse(HomeFocus.dispatch(home, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertFalse(HomeFocus.dispatch(home, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(settings.getBackground().isStateful());
    }
}
