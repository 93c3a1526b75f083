// Stand-in for the host's preference helper: the package list that VuBridge.adapt made from the
// API config, and the selected package, whose server and user are read from its URL.
package com.`super`.tela.parent.helper

import android.content.Context
import android.net.Uri
import com.`super`.tela.parent.parentmodel.AppInfoModel
import org.json.JSONObject

class PreferenceHelper(context: Context) {
    private val preferences = context.getSharedPreferences("host", Context.MODE_PRIVATE)

    fun getSharedPreferenceAppInfo(): AppInfoModel? {
        val urls = JSONObject(preferences.getString("app_info", null) ?: return null).getJSONArray("urls")
        return AppInfoModel().apply {
            result = (0 until urls.length()).map { urls.getJSONObject(it) }.map { item ->
                AppInfoModel.UrlModel().apply { id = item.getString("id"); name = item.optString("name"); url = item.getString("url") }
            }
        }
    }

    fun setSharedPreferenceAppInfo(adapted: JSONObject) = preferences.edit().putString("app_info", adapted.toString()).commit()

    fun getSharedPreferencePlaylistPosition(): Int = preferences.getInt("playlist_position", 0)

    fun setSharedPreferencePlaylistPosition(position: Int) = preferences.edit().putInt("playlist_position", position).commit()

    private fun selected(): Uri? = getSharedPreferenceAppInfo()?.result?.getOrNull(getSharedPreferencePlaylistPosition())?.let { Uri.parse(it.url) }

    fun getSharedPreferenceServerUrl(): String = selected()?.let { it.scheme + "://" + it.authority } ?: ""

    fun getSharedPreferenceUsername(): String = selected()?.getQueryParameter("username") ?: ""
}
