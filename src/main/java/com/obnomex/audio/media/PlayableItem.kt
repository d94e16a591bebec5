/*
 * Describes a playable audio item as read-only properties plus three behaviours: an access check,
 * a content comparison and a JSON export. Only declarations are here, so implementations decide
 * how values such as contentUrl, downloadedUrl and the download flags are filled.
 */
package com.obnomex.audio.media

import android.net.Uri
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * An audio item the player can play: its identity, texts, where to stream it from and, once
 * downloaded, where the local copy is.
 */
interface PlayableItem {
    val guid: String
    val contentUrl: Uri?
    val contentSize: Long
    val title: CharSequence?
    val subtitle: CharSequence?
    val ressort: CharSequence?
    val teaser: CharSequence?
    val downloadedUrl: Uri?
    val artworkUrl: String?
    /** length in seconds, 0 or less when unknown */
    val length: Long
    val releaseDate: Date?
    val dateModified: Date?
    /** the issue or other container the item belongs to */
    val parent: Any?
    val parentName: CharSequence?
    val itemId: Int
    val filename: String?
    val isDownloaded: Boolean
    val isDownloading: Boolean
    val isUpdated: Boolean

    fun hasAccess(): Boolean

    /** true if other has the same content, though it may be another object or version */
    fun equalsContent(other: PlayableItem): Boolean

    /**
     * The annotation makes JSONException a checked exception for Java callers, who must catch or
     * declare it.
     */
    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject
}
