/*
 * Tests support reports from playback and from playlist loading, end to end against the API
 * server. Each test gets fresh server settings and a saved credential issued with two packages.
 * The second package, id 701, is selected and Presence is installed so Stand.play can tick.
 * Reports are read back from the device entry's received events. Report versions are switched to 0
 * and back to 1 to cover the refusal and a later retry.
 */
package store.jedflix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.FakePlayer;
import stubs.PlayerError;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    ApiServer api;
    String reference;

    @Before public void start() throws Exception {
        api = Stand.api();
        JSONObject issued = Stand.issue("Família", "Esportes");
        reference = issued.getString("reference");
        VuBridge.save(RuntimeEnvironment.getApplication(), issued.getString("credential"));
        Stand.select(issued.getString("credential"), 1);
        // Must run before any Stand.play in these tests.
        Stand.presence();
    }

    JSONArray events() throws Exception {
        JSONArray list = Stand.device(reference).getJSONObject("received").optJSONArray("events");
        // A device that has received nothing has no array; it is read here as empty.
        return list == null ? new JSONArray() : list;
    }

    /**
     * Message of the latest alert; this fails if no alert has been shown.
     */
    static String dialog() { return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    @Test public void diagnosticIsSentFromThePlayerErrorView() throws Exception {
        Activity movie = PlaybackTest.movie().get();
        // The message carries a URL with a password and the cause is an UnknownHostException,
        // which the event below must classify as dns.
        FakePlayer.of(movie).error = new PlaybackException("http://provider.test/?password=p", new UnknownHostException("provider.test"), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        ViewGroup view = (ViewGroup) new PlayerError(movie).onCreateView();
        Button send = (Button) view.getChildAt(1);
        assertEquals("Enviar diagnostico ao suporte", send.getText().toString());
        // Moving focus down from the first child of the first row lands on the send button.
        assertEquals(send.getId(), ((ViewGroup) view.getChildAt(0)).getChildAt(0).getNextFocusDownId());
        // A closed local port makes the first send fail, which re-enables the button with its
        // retry label; Stand.api() then restores the server URL.
        com.galdano.Config.mConfig.mApiUrl = "http://127.0.0.1:1/api/";
        send.performClick();
        EntryTest.confirm();
        Stand.await(send::isEnabled);
        assertEquals("Tentar enviar diagnostico novamente", send.getText().toString());
        Stand.api();
        send.performClick();
        EntryTest.confirm();
        Stand.await(() -> send.getText().toString().equals("Diagnostico enviado"));
        // The second send succeeds and leaves the button disabled.
        assertFalse(send.isEnabled());
        JSONObject event = events().getJSONObject(0);
        assertEquals("playback_error", event.getString("kind"));
        assertEquals("dns", event.getJSONObject("payload").getString("code"));
    }

    @Test public void manualReportShowsOnLongBufferingAndRetriesTheSameBody() throws Exception {
        Activity movie = PlaybackTest.movie().get();
        FakePlayer player = FakePlayer.of(movie);
        player.set(Player.STATE_BUFFERING, true);
        // Five buffering seconds keep the button hidden, and it shows after six more, past
        // needsReport's 10_000 ms threshold.
        Stand.play(5);
        Button report = Stand.button(movie.getWindow().getDecorView(), "Relatar problema");
        assertEquals(View.GONE, report.getVisibility());
        Stand.play(6);
        assertEquals(View.VISIBLE, report.getVisibility());
        // With the support report version at 0, confirming ends in the dialog asking for an API
        // update instead of a sent report.
        api.panel("versions", new JSONObject().put("support_report_version", 0));
        report.performClick();
        assertTrue(dialog().startsWith("Conteúdo: Filme\nEstado: Carregando\nEspera observada: 10 segundos"));
        EntryTest.confirm();
        Stand.await(() -> dialog().equals("Atualize a API do suporte na VPS antes de enviar."));
        api.panel("versions", new JSONObject().put("support_report_version", 1));
        // Three more seconds pass before the retry, yet the payload still reports 10 waiting
        // seconds, so the retried body is the one captured at the click.
        Stand.play(3);
        EntryTest.confirm();
        Stand.await(() -> dialog().equals("Relato enviado ao painel do suporte."));
        JSONObject payload = events().getJSONObject(0).getJSONObject("payload");
        assertEquals(10, payload.getInt("waiting_seconds"));
        assertEquals("buffering", payload.getString("state"));
        assertEquals(701, payload.getLong("playlist_id"));
        // Ready playback hides the button, and idle with a player error shows it again.
        player.set(Player.STATE_READY, true);
        Stand.play(1);
        assertEquals(View.GONE, report.getVisibility());
        player.error = new PlaybackException("", null, PlaybackException.ERROR_CODE_DECODING_FAILED);
        player.set(Player.STATE_IDLE, false);
        Stand.play(1);
        assertEquals(View.VISIBLE, report.getVisibility());
        // Once the host preferences are cleared, a click only shows a toast asking to wait for the
        // list to be identified.
        movie.getSharedPreferences("host", Context.MODE_PRIVATE).edit().clear().commit();
        Stand.play(1);
        report.performClick();
        assertEquals("Aguarde a identificação da lista e tente novamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void playlistFailurePanelRetriesReportsAndGoesBack() throws Exception {
        Activity screen = PlaybackTest.screen("XCChangePlaylistActivity").get();
        Class<?> dialog = Class.forName("com.super.tela.xc.activities.PackageError");
        screen.getClass().getMethod("select", int.class).invoke(screen, 1);
        Object first = Resume.field(screen, "loading");
        // A 503 answer followed by two looper seconds gives the code http, status 503 and
        // duration_seconds 2 in the payload below.
        first.getClass().getMethod("respond", int.class).invoke(first, 503);
        Stand.pass(2);
        Object error = dialog.getConstructor(Activity.class).newInstance(screen);
        // Panel children used here: 2 retries, 3 reports, 4 goes back.
        ViewGroup panel = (ViewGroup) Resume.field(error, "view");
        api.panel("versions", new JSONObject().put("playlist_report_version", 0));
        panel.getChildAt(3).performClick();
        EntryTest.confirm();
        Stand.await(() -> dialog().startsWith("O suporte para relatos de pacote ainda não está disponível."));
        api.panel("versions", new JSONObject().put("playlist_report_version", 1));
        EntryTest.confirm();
        Stand.await(() -> dialog().equals("Relato enviado ao painel do suporte."));
        JSONObject event = events().getJSONObject(0);
        assertEquals("playlist_report", event.getString("kind"));
        // Compared as exact serialized text, so adding, removing or reordering payload fields
        // breaks this assertion.
        assertEquals("{\"playlist_id\":701,\"confirmed\":true,\"stage\":\"playlist_load\",\"endpoint\":\"provider\",\"duration_seconds\":2,\"code\":\"http\",\"http_status\":503,\"app_version\":\"1.7-piloto.38-correcao-tv-teste\"}", event.getJSONObject("payload").toString());
        panel.getChildAt(2).performClick();
        assertTrue((Boolean) Resume.field(error, "dismissed"));
        // Retry dismisses the panel and starts a second load.
        assertEquals(2, Resume.field(screen, "loads"));
        // A late failure of the first load still updates the screen's attempt, which is recorded
        // as unknown.
        first.getClass().getMethod("fail", Throwable.class).invoke(first, new UnknownHostException());
        assertEquals("unknown", PlaylistSupport.attempts.get(screen).error.code);
        Object back = dialog.getConstructor(Activity.class).newInstance(screen);
        ((ViewGroup) Resume.field(back, "view")).getChildAt(4).performClick();
        assertTrue((Boolean) Resume.field(back, "dismissed"));
    }

    @Test public void failuresAreClassifiedWithoutTheirText() throws Exception {
        IOException cycle = new IOException("a"), inner = new IOException("b", cycle);
        cycle.initCause(inner);
        HttpDataSource.InvalidResponseCodeException status = new HttpDataSource.InvalidResponseCodeException(404, "", null, Collections.emptyMap(), new DataSpec(android.net.Uri.EMPTY), new byte[0]);
        // The first case shows that causes are searched through nested wrappers; the last shows
        // that a cause cycle ends in unknown instead of looping.
        Object[][] cases = {{new RuntimeException(new IOException(new SocketTimeoutException("x"))), "timeout", 0},
                {new PlaybackException("", status, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS), "http", 404},
                {new PlaybackException("", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED), "decoder", 0},
                {new PlaybackException("", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED), "format", 0},
                {cycle, "unknown", 0}};
        for (Object[] item : cases) {
            Support.Failure failure = Support.classify((Throwable) item[0]);
            assertEquals(item[1], failure.code);
            assertEquals(item[2], failure.http);
        }
        assertEquals("format", PlaylistSupport.classify(new JSONException("token=x")).code);
        assertEquals("network_unavailable", PlaylistSupport.classify(new NetworkErrorException()).code);
        // The exception text, with its host and password, does not reach the payload.
        String payload = Support.payload(Support.classify(new IOException("http://provider.test/?password=secret")), 1, "e").toString();
        assertFalse(payload.contains("secret") || payload.contains("provider.test"));
        // A negative start gives 0; 100_000_000 ms from 0 would be 100_000 seconds, which is
        // capped at 86_400.
        assertEquals(0, ManualReport.waiting(-1, 90_000));
        assertEquals(86_400, ManualReport.waiting(0, 100_000_000));
        // Buffering qualifies once 10_000 ms have passed since 1_000 (11_000 does, 10_999 does
        // not). Idle with an error qualifies even with start -1, and playing does not even after
        // 98 seconds.
        assertTrue(ManualReport.needsReport("buffering", false, 1_000, 11_000));
        assertFalse(ManualReport.needsReport("buffering", false, 1_000, 10_999));
        assertTrue(ManualReport.needsReport("idle", true, -1, 0));
        assertFalse(ManualReport.needsReport("playing", true, 1_000, 99_000));
    }
}
