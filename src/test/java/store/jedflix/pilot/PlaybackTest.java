package store.jedflix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.exoplayer2.Player;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;
import stubs.FakePlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    ApiServer api;
    String credential, reference;

    @Before public void start() throws Exception {
        api = Stand.api();
        JSONObject issued = Stand.issue("Família", "Esportes");
        credential = issued.getString("credential");
        reference = issued.getString("reference");
        VuBridge.save(RuntimeEnvironment.getApplication(), credential);
        Stand.select(credential, 1);
        Stand.presence();
    }

    static ActivityController<? extends Activity> screen(String name, String... extras) throws Exception {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(Class.forName("com.super.tela.xc.activities." + name).asSubclass(Activity.class), intent).setup();
    }

    static ActivityController<? extends Activity> movie() throws Exception { return screen("XCMoviePlayerActivity", "stream_id", "42", "name", "Filme", "url", "http://provider.test/movie/42.mp4"); }

    JSONArray received(String kind) throws Exception {
        JSONArray list = Stand.device(reference).getJSONObject("received").optJSONArray(kind);
        return list == null ? new JSONArray() : list;
    }

    void consent() throws Exception {
        History.update(VuBridge.post(credential, "history-consent", new JSONObject().put("enabled", true).put("notice_version", "history-v3").put("expected_version", 0)));
    }

    @Test public void presenceSendsHeartbeatsUntilTheCredentialIsRefused() throws Exception {
        FakePlayer player = FakePlayer.of(movie().get());
        Stand.play(1);
        player.set(Player.STATE_READY, false);
        Stand.play(6);
        JSONArray beats = received("heartbeat");
        assertEquals(2, beats.length());
        assertEquals("playing", beats.getJSONObject(0).getString("state"));
        assertEquals("paused", beats.getJSONObject(1).getString("state"));
        assertEquals(701, beats.getJSONObject(1).getLong("playlist_id"));
        assertTrue(beats.getJSONObject(1).getLong("sequence") > beats.getJSONObject(0).getLong("sequence"));
        PilotActivity pilot = Robolectric.buildActivity(PilotActivity.class).setup().get();
        Stand.play(6);
        assertTrue(Stand.text(pilot.getWindow().getDecorView()).contains("Presenca confirmada: conectado. Lista: nenhuma."));
        api.panel("revoke", new JSONObject().put("reference", reference));
        Stand.play(31);
        assertEquals("Credencial rejeitada. Confira a ativacao.", Presence.status);
        api.panel("approve", new JSONObject().put("reference", reference));
        Stand.play(31);
        assertEquals(3, received("heartbeat").length());
        EntryTest.tap(pilot, "Conferir pacote");
        Stand.await(() -> EntryTest.status(pilot).startsWith("Acesso liberado"));
        Stand.play(1);
        assertEquals(4, received("heartbeat").length());
        assertEquals("Presenca confirmada: conectado. Lista: nenhuma.", Presence.status);
    }

    @Test public void watchSegmentsAreSentOnlyWithConsent() throws Exception {
        FakePlayer player = FakePlayer.of(movie().get());
        long queued = Stand.sender().getTaskCount();
        Stand.play(30);
        assertEquals(queued, Stand.sender().getTaskCount());
        consent();
        Stand.play(30);
        player.set(Player.STATE_READY, false);
        Stand.play(1);
        JSONArray segments = received("watch");
        assertEquals(2, segments.length());
        JSONObject first = segments.getJSONObject(0);
        assertEquals(25, first.getInt("played_seconds"));
        assertTrue(first.getLong("ended_at") >= first.getLong("started_at"));
        assertEquals(1, first.getInt("consent_version"));
        assertEquals("{\"id\":\"42\",\"name\":\"Filme\",\"kind\":\"movie\"}", first.getJSONObject("content").toString());
        assertEquals(4, segments.getJSONObject(1).getInt("played_seconds"));
        Activity live = screen("XCLiveActivity", "stream_id", "7", "name", "Canal 7").get();
        assertEquals("live", History.content(live).getString("kind"));
    }

    @Test public void heartbeatCarriesConnectionQualityWithConsent() throws Exception {
        consent();
        Activity movie = movie().get();
        ((stubs.FakeSource) movie.getClass().getField("dataSourceFactory").get(movie)).load(40_000);
        Stand.play(31);
        JSONArray beats = received("heartbeat");
        assertFalse(beats.getJSONObject(0).has("quality"));
        JSONObject quality = beats.getJSONObject(beats.length() - 1).getJSONObject("quality");
        assertEquals(40_000, quality.getLong("bytes_loaded"));
        assertTrue(quality.getLong("played_seconds") >= 15);
    }

    @Test public void bookmarksResumeWithinTheirList() throws Exception {
        ActivityController<? extends Activity> movie = movie();
        FakePlayer.of(movie.get()).position = 45_000;
        movie.pause().stop().restart().start().resume();
        assertEquals(45_000, FakePlayer.of(movie.get()).position);
        Stand.select(credential, 0);
        assertEquals(0, FakePlayer.of(movie().get()).position);
        Stand.select(credential, 1);
        ActivityController<? extends Activity> again = movie();
        assertEquals(45_000, FakePlayer.of(again.get()).position);
        FakePlayer.of(again.get()).set(Player.STATE_ENDED, false);
        again.pause();
        assertEquals(0, FakePlayer.of(movie().get()).position);
    }

    @Test public void seriesScreenRestoresTheLastSeasonAndEpisode() throws Exception {
        Activity info = screen("XCSeriesInfoActivity", "series_id", "9", "name", "Série").get();
        info.getClass().getField("season_pos").set(info, 1);
        info.getClass().getMethod("openEpisode", int.class).invoke(info, 1);
        Intent episode = shadowOf(info).getNextStartedActivity();
        ActivityController<? extends Activity> play = Robolectric.buildActivity(Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode).setup();
        FakePlayer.of(play.get()).position = 61_000;
        play.pause();
        Activity again = screen("XCSeriesInfoActivity", "series_id", "9", "name", "Série").get();
        assertEquals(1, Resume.field(again, "season_pos"));
        assertEquals(1, Resume.field(again, "episode_pos"));
        assertEquals("Temporada 2", Resume.field(again, "season_name"));
    }

    @Test public void playbackRules() throws Exception {
        assertEquals("buffering", Presence.classify(false, Player.STATE_BUFFERING, true));
        assertEquals("idle", Presence.classify(false, Player.STATE_BUFFERING, false));
        assertEquals("paused", Presence.classify(false, Player.STATE_READY, false));
        assertEquals("idle", Presence.classify(false, Player.STATE_READY, true));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("vu_presence", Context.MODE_PRIVATE).edit().putLong("sequence", Long.MAX_VALUE - 1).commit();
        assertEquals(Long.MAX_VALUE, Presence.nextSequence(app));
        try { Presence.nextSequence(app); throw new AssertionError(); } catch (java.io.IOException wrapped) { }
        History.update(new JSONObject().put("history_capture_version", 2).put("consent_version", 3).put("history_enabled", true));
        History.update(new JSONObject().put("history_capture_version", 2).put("consent_version", 2).put("history_enabled", false));
        assertTrue(History.enabled);
        History.update(new JSONObject().put("history_capture_version", 1).put("consent_version", 4).put("history_enabled", false));
        assertEquals(3, History.version);
        assertNull(History.safeContent("42", "Canal token=abc", "live"));
        assertNull(History.safeContent("4 2", "Canal", "live"));
        assertEquals("x".repeat(160), History.safeContent("42", "x".repeat(200), "live").getString("name"));
        android.content.SharedPreferences prefs = app.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
        Resume.Identity movie = new Resume.Identity(Resume.hash("701", "http://provider.test", "u"), "movie", "42", "", "", "");
        assertTrue(Resume.checkpoint(prefs, movie, Player.STATE_READY, 610_000, 600_000));
        assertEquals(600_000, Resume.read(prefs, movie));
        assertFalse(Resume.checkpoint(prefs, movie, Player.STATE_READY, 0, 600_000));
        assertFalse(Resume.checkpoint(prefs, movie, Player.STATE_BUFFERING, 5_000, 600_000));
        assertEquals(600_000, Resume.read(prefs, movie));
        assertEquals(0, Resume.read(prefs, new Resume.Identity(Resume.hash("700", "http://provider.test", "u"), "movie", "42", "", "", "")));
        assertFalse(Resume.hash("ab", "c").equals(Resume.hash("a", "bc")));
        Object player = new FakePlayer(0).player;
        stubs.FakeSource source = new stubs.FakeSource();
        ConnectionMetrics.attachDataSourceFactory(source);
        ConnectionMetrics.sample(player, "buffering", 1_000, true, null);
        ConnectionMetrics.sample(player, "buffering", 2_000, true, null);
        source.load(40_000);
        for (long at = 3_000; at <= 17_000; at += 1_000) ConnectionMetrics.sample(player, "playing", at, true, null);
        JSONObject quality = ConnectionMetrics.snapshot();
        assertEquals(15, quality.getLong("played_seconds"));
        assertEquals(1, quality.getInt("buffering_count"));
        assertEquals(1, quality.getLong("buffering_seconds"));
    }
}
