// Stand-ins for the host's player and series screens: the public fields that the layer reads, and
// the layer's hooks called where the host calls them. The player is the FakePlayer stand-in.
package com.`super`.tela.xc.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer
import com.`super`.tela.parent.helper.PreferenceHelper
import com.`super`.tela.parent.parentmodel.ChannelModel
import com.`super`.tela.parent.parentmodel.EpisodeModel
import com.`super`.tela.parent.parentmodel.MovieModel
import com.`super`.tela.parent.parentmodel.SeasonModel
import store.jedflix.pilot.ConnectionMetrics
import store.jedflix.pilot.History
import store.jedflix.pilot.Resume
import stubs.FakePlayer
import stubs.FakeSource

/** The series that the series screens show. */
object Catalog {
    @JvmField val seasons = listOf(
        SeasonModel("Temporada 1", listOf(EpisodeModel("101", "Piloto", "http://provider.test/series/101.mp4"), EpisodeModel("102", "Segundo", "http://provider.test/series/102.mp4"))),
        SeasonModel("Temporada 2", listOf(EpisodeModel("201", "Volta", "http://provider.test/series/201.mp4"), EpisodeModel("202", "Final", "http://provider.test/series/202.mp4"))))
}

abstract class PlayerScreen : Activity() {
    @JvmField var player: ExoPlayer? = null
    @JvmField var preferenceHelper: PreferenceHelper? = null
    @JvmField val dataSourceFactory = FakeSource()

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        preferenceHelper = PreferenceHelper(this)
        setContentView(FrameLayout(this))
    }

    protected fun start(position: Long) {
        player = FakePlayer(position).player
        ConnectionMetrics.attachDataSourceFactory(dataSourceFactory)
        Resume.bind(this)
    }

    override fun onPause() { Resume.pause(this); super.onPause() }

    override fun onStop() { player?.release(); player = null; super.onStop() }

    override fun onDestroy() { Resume.release(this); super.onDestroy() }
}

class XCMoviePlayerActivity : PlayerScreen() {
    @JvmField var currentMovie: MovieModel? = null
    @JvmField var cont_url = ""
    @JvmField var stream_id = ""
    @JvmField var movie_name = ""

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        stream_id = intent.getStringExtra("stream_id") ?: ""
        movie_name = intent.getStringExtra("name") ?: ""
        cont_url = intent.getStringExtra("url") ?: ""
        currentMovie = MovieModel(stream_id)
        playVideo(cont_url, Resume.position(this))
    }

    private fun playVideo(url: String, position: Long) = start(position)
}

class XCSeriesPlayActivity : PlayerScreen() {
    @JvmField var episodeModels: List<EpisodeModel> = emptyList()
    @JvmField var episode_position = 0
    @JvmField var series_name = ""
    @JvmField var season_name = ""
    @JvmField var contentUrl = ""

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val season = Catalog.seasons[intent.getIntExtra("season", 0)]
        series_name = intent.getStringExtra("series_name") ?: ""
        season_name = season.name
        episodeModels = season.episodeModels
        episode_position = intent.getIntExtra("episode", 0)
        contentUrl = episodeModels[episode_position].url
        playVideo(contentUrl, Resume.position(this))
    }

    private fun playVideo(url: String, position: Long) = start(position)
}

class XCLiveActivity : PlayerScreen() {
    @JvmField var stream_id = ""
    @JvmField var channel_name = ""

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        stream_id = intent.getStringExtra("stream_id") ?: ""
        channel_name = intent.getStringExtra("name") ?: ""
        start(0)
        History.livePlaybackStarted(this, ChannelModel(stream_id, channel_name))
    }
}

/** The selection of a season list, an episode list or their adapters. */
class Selection {
    @JvmField var position = -1
    @JvmField var episodes: List<*> = emptyList<Any>()
    fun setSelectedItem(value: Int) { position = value }
    fun setSelectedPosition(value: Int) { position = value }
    fun scrollToPosition(value: Int) { position = value }
    fun setEpisodeModels(models: List<*>, season: String) { episodes = models }
}

class XCSeriesInfoActivity : Activity() {
    @JvmField var preferenceHelper: PreferenceHelper? = null
    @JvmField var series_id = ""
    @JvmField var series_name = ""
    @JvmField var seasonModelList: List<SeasonModel> = Catalog.seasons
    @JvmField var season_pos = 0
    @JvmField var season_name = Catalog.seasons[0].name
    @JvmField var episodeModels: List<EpisodeModel> = Catalog.seasons[0].episodeModels
    @JvmField var episode_pos = 0
    @JvmField val seasonRecyclerAdapter = Selection()
    @JvmField val recycler_seasons = Selection()
    @JvmField val episodeRecyclerAdapter = Selection()
    @JvmField val recycler_episodes = Selection()

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        preferenceHelper = PreferenceHelper(this)
        series_id = intent.getStringExtra("series_id") ?: ""
        series_name = intent.getStringExtra("name") ?: ""
        setContentView(FrameLayout(this))
    }

    /** Opens an episode of the selected season, as the host's episode list does. */
    fun openEpisode(episode: Int) {
        Resume.launch(this, Intent(this, XCSeriesPlayActivity::class.java).putExtra("season", season_pos)
            .putExtra("episode", episode).putExtra("series_name", series_name))
    }
}
