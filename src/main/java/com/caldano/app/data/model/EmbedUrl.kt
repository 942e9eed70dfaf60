/*
 * Embed links per audio variant; Gson also accepts several alternate keys for hardsub.
 */
package com.caldano.app.data.model

import com.google.gson.annotations.SerializedName

data class EmbedUrl(
    val sub: String?, val dub: String?,
    @SerializedName(value = "hardsub", alternate = ["hsub", "hard_sub", "hard-sub", "hard sub", "hard"])
    val hardsub: String?
)
