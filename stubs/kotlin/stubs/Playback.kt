// Stand-ins for the host's media pipeline, a renderer that is not rebuilt: the player is a Proxy of
// ExoPlayer whose state a test sets, and the data source factory hands its transfer listener the
// bytes a test says were loaded.
package stubs

import android.app.Activity
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class FakePlayer(@JvmField var position: Long) : InvocationHandler {
    @JvmField var state = Player.STATE_READY
    @JvmField var playWhenReady = true
    @JvmField var playing = true
    @JvmField var duration = 600_000L
    @JvmField var error: PlaybackException? = null
    @JvmField val listeners = mutableListOf<Any?>()
    @JvmField val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java), this) as ExoPlayer

    /** Sets the state as the player reports it: ready or buffering, wanting to play or not. */
    fun set(state: Int, playWhenReady: Boolean) {
        this.state = state
        this.playWhenReady = playWhenReady
        playing = state == Player.STATE_READY && playWhenReady && error == null
    }

    /**
     * Any method not named below does nothing and gives false, zero or null. So play and pause
     * change no state, unlike ExoPlayer. Two-argument seekTo is ignored, and the stored analytics
     * listeners are never called.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "isPlaying" -> playing
        "getPlaybackState" -> state
        "getPlayWhenReady" -> playWhenReady
        "getCurrentPosition" -> position
        "getDuration" -> duration
        "getPlayerError" -> error
        "seekTo" -> { if (args?.size == 1) position = args[0] as Long; null }
        "addAnalyticsListener" -> listeners.add(args!![0]).let { null }
        "removeAnalyticsListener" -> listeners.remove(args!![0]).let { null }
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "FakePlayer"
        else -> when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Float.TYPE -> 0f
            java.lang.Double.TYPE -> 0.0
            else -> null
        }
    }

    companion object {
        /** The stand-in behind a screen's public player field. */
        @JvmStatic fun of(screen: Activity): FakePlayer =
            Proxy.getInvocationHandler(screen.javaClass.getField("player").get(screen)) as FakePlayer
    }
}

class FakeSource {
    private var listener: TransferListener? = null

    fun setTransferListener(listener: TransferListener?) { this.listener = listener }

    fun load(bytes: Int) {
        val source = DefaultHttpDataSource.Factory().createDataSource()
        val spec = DataSpec(Uri.parse("http://provider.test/segment.ts"))
        // Unlike ExoPlayer's own data sources, no onTransferInitializing comes first, and the
        // source is never opened.
        listener?.apply { onTransferStart(source, spec, true); onBytesTransferred(source, spec, true, bytes); onTransferEnd(source, spec, true) }
    }
}

/** The host's player error view, whose fragment hands Support its activity. */
class PlayerError(private val activity: Activity) {
    fun getActivity() = activity

    fun onCreateView(): android.view.View {
        val content = android.widget.LinearLayout(activity)
        content.addView(android.widget.Button(activity).apply { id = android.view.View.generateViewId(); text = "OK" })
        return store.jedflix.pilot.Support.attach(this, content)
    }
}
