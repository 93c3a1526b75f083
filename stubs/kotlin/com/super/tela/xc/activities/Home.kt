// Stand-ins for the host's home and packages screens, built with the ids that the layer looks up by
// name, and calling the layer's hooks where the host calls them.
package com.`super`.tela.xc.activities

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.`super`.tela.parent.helper.PreferenceHelper
import com.`super`.tela.parent.parentmodel.AppInfoModel
import com.`super`.tela.parent.parentmodel.Response
import store.jedflix.pilot.HomeFocus
import store.jedflix.pilot.PackagesUi
import store.jedflix.pilot.PlaylistSupport
import store.jedflix.pilot.R

class XCHomeActivity : Activity() {
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val header = LinearLayout(this)
        for (id in intArrayOf(R.id.btn_reload, R.id.btn_account, R.id.btn_setting)) header.addView(Button(this).also { it.id = id; it.isFocusable = false })
        root.addView(header)
        root.addView(View(this).also { it.id = R.id.image_bg; it.isFocusable = true; it.isFocusableInTouchMode = true }, LinearLayout.LayoutParams(-1, 100))
        // The catalog is a list of rows, as the host's RecyclerView is.
        root.addView(LinearLayout(this).also { list -> list.id = R.id.recycler_home; list.orientation = LinearLayout.VERTICAL
            repeat(2) { list.addView(Button(this).also { it.isFocusableInTouchMode = true }) } })
        setContentView(root)
    }

    override fun dispatchKeyEvent(event: KeyEvent) = HomeFocus.dispatch(this, event) || super.dispatchKeyEvent(event)
}

/** The host's error dialog for a package that did not load. */
class PackageError(private val activity: Activity) {
    @JvmField var dismissed = false
    @JvmField val view: View = PlaylistSupport.attach(this, TextView(activity))
    fun getActivity() = activity
    fun dismiss() { dismissed = true }
}

class XCChangePlaylistActivity : Activity() {
    private var urlModelList: List<AppInfoModel.UrlModel> = emptyList()
    private var playlist_position = 0
    @JvmField var loads = 0
    @JvmField var loading: Load? = null

    /** A package load in flight, which the provider answers. */
    inner class Load {
        fun respond(status: Int) = PlaylistSupport.response(this, Response(status))
        fun fail(error: Throwable) = PlaylistSupport.callbackFailure(this, error)
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val helper = PreferenceHelper(this)
        urlModelList = helper.getSharedPreferenceAppInfo()?.result ?: emptyList()
        playlist_position = helper.getSharedPreferencePlaylistPosition()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(WebView(this).also { it.id = R.id.webview })
        for (id in intArrayOf(R.id.str_link, R.id.str_upload, R.id.str_trial, R.id.str_mac_trial, R.id.str_device_key, R.id.txt_device_key,
                R.id.str_mac_address, R.id.txt_mac_address, R.id.str_following, R.id.txt_description, R.id.str_scan_code,
                R.id.txt_add, R.id.notiTitle, R.id.notiContent, R.id.contact)) root.addView(TextView(this).also { it.id = id; it.text = "provider.test" })
        root.addView(View(this).also { it.id = R.id.image_logo })
        setContentView(root)
        PackagesUi.decorate(this)
    }

    /** The card of a package in the list. */
    fun card(): View = LinearLayout(this).also { it.addView(TextView(this).apply { id = R.id.txt_connected; text = "Connected" }); PackagesUi.card(it) }

    /** A click on a package of the list. */
    fun select(position: Int) {
        playlist_position = position
        loadingData(urlModelList[position])
    }

    private fun loadingData(model: AppInfoModel.UrlModel) {
        loads++
        PlaylistSupport.begin(this, model)
        loading = Load().also { PlaylistSupport.register(it) }
    }
}
