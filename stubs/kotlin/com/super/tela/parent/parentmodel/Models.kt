// Stand-ins for the host's models, with the members that the layer reaches by name.
package com.`super`.tela.parent.parentmodel

class AppInfoModel {
    var result: List<UrlModel> = emptyList()

    class UrlModel {
        var id = ""
        var name = ""
        var url = ""
    }
}

class MovieModel(val stream_id: String)

class ChannelModel(val stream_id: String, val name: String)

class EpisodeModel(val id: String, val title: String, val url: String)

class SeasonModel(val name: String, val episodeModels: List<EpisodeModel>)

/** The provider's answer to a package load. */
class Response(private val status: Int) {
    fun code() = status
}
