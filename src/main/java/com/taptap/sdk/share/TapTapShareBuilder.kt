/*
 * Collects the share's text fields in a LinkedHashMap, which tapParamsString encodes as one JSON
 * object in the order the fields were added. Each add returns the builder for chaining, and build
 * passes the builder to TapTapShare.
 */
package com.taptap.sdk.share

import android.net.Uri
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString

/** What to share to the store client: the text goes as JSON, the images as content URIs. */
class TapTapShareBuilder {
    private val params = LinkedHashMap<String, String>()

    /** Opened instead of sharing when the store client is missing or can't share. */
    var failUrl: String? = null
        private set

    var imageUris: ArrayList<Uri>? = null
        private set

    /**
     * addTitle("t").addContents("c") gives {"title":"t","contents":"c"}. Adding a field again
     * replaces its value.
     */
    val tapParamsString: String
        get() = TapJson.json.encodeToString(params)

    fun addTitle(title: String) = apply { params["title"] = title }

    fun addContents(contents: String) = apply { params["contents"] = contents }

    fun addHashtagIds(hashtagIds: String) = apply { params["hashtag_ids"] = hashtagIds }

    fun addGroupLabelId(groupLabelId: String) = apply { params["group_label_id"] = groupLabelId }

    fun addFooterImageUrls(urls: ArrayList<Uri>) = apply { imageUris = urls }

    fun build() = TapTapShare(this)
}
