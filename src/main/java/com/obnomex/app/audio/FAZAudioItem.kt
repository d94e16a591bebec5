/*
 * Models one audio episode parsed from a JSON object and exposes it to the player through the
 * PlayableItem properties. It also carries nested lists of sources, subscriptions, chapters and
 * playlist entries, each built by an inner class. The JSON constructor fills every field once, and
 * toJSONObject writes them back. Parcelable support passes that JSON text through a Parcel, so a
 * parcel round trip depends on toJSONObject and the JSON constructor staying in step. Content URL,
 * size and file name all come from the same chosen MPEG source, while equality and hash code rest
 * only on the episode id.
 */
package com.obnomex.app.audio

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.obnomex.audio.media.PlayableItem
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FAZAudioItem : PlayableItem, Parcelable {

    /**
     * Read with a default of -1, so a JSON object without "episodeId" yields -1, and equals then
     * treats all such items as the same episode.
     */
    private val mEpisodeId: Int
    private val mTitle: String?
    private val mSummary: String?
    private val mDuration: Long?
    private val mVersion: Long?

    private val mSources: MutableList<FAZAudioItemSource>
    private val mSubscriptions: MutableList<FAZAudioItemSubscription>
    private val mChapters: MutableList<FAZAudioItemChapter>
    private val mPlaylist: MutableList<FAZAudioPlaylistItem>

    /**
     * Mutable so that getPodcastInfoUrl can fill it lazily; null means no URL is known yet.
     */
    private var mPodcastInfoUrl: String?

    override val guid: String
        get() = "" + mEpisodeId

    /**
     * contentUrl, contentSize and filename all go through supportedSource, so they describe the
     * same file. This is null when there is no MPEG source or its URL did not parse.
     */
    override val contentUrl: Uri?
        get() {
            val source = supportedSource
            return source?.uri
        }

    /**
     * Returns the chosen source's "size" field, which is 0 when the JSON lacked that key because
     * optLong defaults to 0.
     */
    override val contentSize: Long
        get() {
            val source = supportedSource
            return source?.size!!
        }

    override val title: CharSequence?
        get() = mTitle

    override val subtitle: CharSequence?
        get() = null

    override val ressort: CharSequence?
        get() = null

    override val teaser: CharSequence?
        get() = mSummary

    override val downloadedUrl: Uri?
        get() = null

    override val artworkUrl: String?
        get() = null

    /**
     * The duration is never null after construction, since optLong defaults to 0, so this returns
     * the JSON "duration" value or 0.
     */
    override val length: Long
        get() = mDuration ?: 0

    override val releaseDate: Date?
        get() = null

    override val dateModified: Date?
        get() = null

    override val parent: Any?
        get() = null

    override val parentName: CharSequence?
        get() = null

    override val itemId: Int
        get() = mEpisodeId

    override val filename: String?
        get() {
            val source = supportedSource
            // Returns the last path segment of the chosen source; for example, a URL ending in
            // /ep42.mp3 gives "ep42.mp3".
            return if (source != null && source.uri != null) {
                source.uri!!.lastPathSegment
            } else null
        }

    override val isDownloaded: Boolean
        get() = false

    override val isDownloading: Boolean
        get() = false

    override val isUpdated: Boolean
        get() = false

    override fun hasAccess(): Boolean {
        return true
    }

    /**
     * These expose the internal mutable lists under a read-only List type: callers see later
     * changes but cannot add items through this reference.
     */
    val chapters: List<FAZAudioItemChapter>
        get() = mChapters

    val subscriptions: List<FAZAudioItemSubscription>
        get() = mSubscriptions

    val playlist: List<FAZAudioPlaylistItem>
        get() = mPlaylist

    // Prefers an MPEG source whose file name ends in ".mp3", otherwise any MPEG source.
    private val supportedSource: FAZAudioItemSource?
        get() {
            // The first pass matches the MIME type regardless of case, but the ".mp3" ending is
            // case-sensitive.
            for (source in mSources) {
                if (source.mimeType?.equals("audio/mpeg", ignoreCase = true) == true) {
                    if (source.uri?.lastPathSegment != null) {
                        if (source.uri?.lastPathSegment?.endsWith(".mp3") == true) {
                            return source
                        }
                    }
                }
            }
            // The fallback pass keeps list order, so the earliest audio/mpeg entry in the "audio"
            // array wins even when its URL has no .mp3 ending.
            for (source in mSources) {
                if (source.mimeType.equals("audio/mpeg", ignoreCase = true)) {
                    return source
                }
            }
            return null
        }


    /**
     * Reads the single string written by writeToParcel and parses it again through the JSON
     * constructor.
     */
    constructor(parcel: Parcel) : this(JSONObject(parcel.readString() as String))

    constructor(jsonObject: JSONObject) {
        mEpisodeId = jsonObject.optInt("episodeId", -1)
        // optString never returns null, so title and summary are set even when their keys are
        // absent, and toJSONObject later drops the empty ones.
        mTitle = jsonObject.optString("title")
        mSummary = jsonObject.optString("summary")
        mDuration = jsonObject.optLong("duration")
        // The version is read as an Int and widened to Long; a missing key gives 0.
        mVersion = jsonObject.optInt("version").toLong()

        mSources = ArrayList()
        // optJSONObject returns null for entries that are not objects, so such entries are skipped
        // rather than aborting the parse. The same pattern repeats for subscriptions, chapters and
        // playlist.
        val audioArray = jsonObject.optJSONArray("audio")
        if (audioArray != null) {
            val size = audioArray.length()
            for (i in 0 until size) {
                val audioObject = audioArray.optJSONObject(i)
                if (audioObject != null)
                    mSources.add(FAZAudioItemSource(audioObject))
            }
        }

        mSubscriptions = ArrayList()
        val subscriptionsArray = jsonObject.optJSONArray("subscriptions")
        if (subscriptionsArray != null) {
            val size = subscriptionsArray.length()
            for (i in 0 until size) {
                val subscriptionObject = subscriptionsArray.optJSONObject(i)
                if (subscriptionObject != null)
                    mSubscriptions.add(FAZAudioItemSubscription(subscriptionObject))
            }
        }

        mChapters = ArrayList()
        val chaptersArray = jsonObject.optJSONArray("chapters")
        if (chaptersArray != null) {
            val size = chaptersArray.length()
            for (i in 0 until size) {
                val chapterObject = chaptersArray.optJSONObject(i)
                if (chapterObject != null)
                    mChapters.add(FAZAudioItemChapter(chapterObject))
            }
        }

        mPlaylist = ArrayList()
        val playlistArray = jsonObject.optJSONArray("playlist")
        if (playlistArray != null) {
            val size = playlistArray.length()
            for (i in 0 until size) {
                val playlistObject = playlistArray.optJSONObject(i)
                if (playlistObject != null)
                    mPlaylist.add(FAZAudioPlaylistItem(playlistObject))
            }
        }

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the URL null for getPodcastInfoUrl to fill later.
        mPodcastInfoUrl = if (jsonObject.isNull("podcastInfoUrl")) null else jsonObject.optString("podcastInfoUrl")
    }

    /**
     * Equality ignores every field except the episode id, matching hashCode below, so two parses
     * of the same episode with different titles or sources count as equal in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        return other is FAZAudioItem && other.mEpisodeId == mEpisodeId
    }

    /**
     * Uses the same id-only test as equals, so differing titles, sources or chapters do not make
     * two items unequal here.
     */
    override fun equalsContent(other: PlayableItem): Boolean {
        return other is FAZAudioItem && other.mEpisodeId == mEpisodeId
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun hashCode(): Int {
        return mEpisodeId
    }

    fun getPodcastInfoUrl(): String? {
        // On the first call with no stored URL, this asks FAZAudioContentManager for one built
        // from guid and caches the result. Because toJSONObject calls this method, serializing can
        // set the field as a side effect.
        if (mPodcastInfoUrl == null) {
            mPodcastInfoUrl = FAZAudioContentManager.podcastUrl(guid)
        }
        return mPodcastInfoUrl
    }

    fun setPodcastInfoUrl(podcastInfoUrl: String?) {
        mPodcastInfoUrl = podcastInfoUrl
    }

    /**
     * Empty title, summary and arrays are left out, while duration, version and the podcast URL
     * are always written. Reading the result back restores the same state, since missing strings
     * come back empty and missing arrays become empty lists.
     */
    override fun toJSONObject(): JSONObject {
        val rMain = JSONObject()

        rMain.put("episodeId", mEpisodeId)
        if (mTitle?.isNotEmpty() == true) rMain.put("title", mTitle)
        if (mSummary?.isNotEmpty() == true) rMain.put("summary", mSummary)
        rMain.put("duration", mDuration)
        rMain.put("version", mVersion)
        rMain.put("podcastInfoUrl", getPodcastInfoUrl())

        val rArrAudio = JSONArray()
        for (source in mSources) {
            rArrAudio.put(source.toJSONObject())
        }
        if (rArrAudio.length() > 0) rMain.put("audio", rArrAudio)

        val rArrSubscription = JSONArray()
        for (subscription in mSubscriptions) {
            rArrSubscription.put(subscription.toJSONObject())
        }
        if (rArrSubscription.length() > 0) rMain.put("subscriptions", rArrSubscription)

        val rArrChapters = JSONArray()
        for (chapter in mChapters) {
            rArrChapters.put(chapter.toJSONObject())
        }
        if (rArrChapters.length() > 0) rMain.put("chapters", rArrChapters)

        val rArrPlaylist = JSONArray()
        for (playlist in mPlaylist) {
            rArrPlaylist.put(playlist.toJSONObject())
        }
        if (rArrPlaylist.length() > 0) rMain.put("playlist", rArrPlaylist)

        return rMain
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJSONObject().toString())
    }

    /**
     * Being an inner class, each instance holds a reference to its enclosing item, though only its
     * own JSON fields are used.
     */
    inner class FAZAudioItemSubscription {

        val url: String?
        val title: String?

        constructor(jsonObject: JSONObject) {
            url = jsonObject.optString("url")
            title = jsonObject.optString("title")
        }

        @Throws(JSONException::class)
        fun toJSONObject(): JSONObject {
            val rObject = JSONObject()
            if (url?.isNotEmpty() == true) rObject.put("url", url)
            if (title?.isNotEmpty() == true) rObject.put("title", title)
            return rObject
        }
    }


    inner class FAZAudioItemSource {

        val url: String?
        val mimeType: String?
        val size: Long

        var uri: Uri? = null

        constructor(jsonObject: JSONObject) {
            url = jsonObject.optString("url")
            mimeType = jsonObject.optString("mimeType")
            size = jsonObject.optLong("size")

            // Uri.parse is wrapped so that a parse failure leaves uri null. The first pass of
            // supportedSource then skips this source, but the fallback pass can still pick it by
            // MIME type.
            try {
                uri = Uri.parse(url)
            } catch (e: Throwable) {
                uri = null
            }
        }

        @Throws(JSONException::class)
        fun toJSONObject(): JSONObject {
            val rObject = JSONObject()
            if (url?.isNotEmpty() == true) rObject.put("url", url)
            if (mimeType?.isNotEmpty() == true) rObject.put("mimeType", mimeType)
            // Size is always written, including 0, unlike the optional string fields above.
            rObject.put("size", size)
            return rObject
        }
    }


    inner class FAZAudioItemChapter {

        val title: String?
        val start: Long

        constructor(jsonObject: JSONObject) {
            title = jsonObject.optString("title")
            // The JSON gives the chapter start in seconds, and it is stored in milliseconds; for
            // example, 90 becomes 90000.
            start = jsonObject.optLong("startDuration") * 1000
        }

        @Throws(JSONException::class)
        fun toJSONObject(): JSONObject {
            val rObject = JSONObject()
            if (title?.isNotEmpty() == true) rObject.put("title", title)
            // Converted back to seconds with integer division, so a parse followed by a write
            // returns the original whole-second value: 90000 / 1000 = 90.
            rObject.put("startDuration", start / 1000)
            return rObject
        }
    }

    inner class FAZAudioPlaylistItem {
        val mEpisodeId: Int
        val title: String?

        constructor(jsonObject: JSONObject) {
            // Uses the same -1 default as the item's own episode id when the key is missing.
            mEpisodeId = jsonObject.optInt("episodeId", -1)
            title = jsonObject.optString("title")
        }

        @Throws(JSONException::class)
        fun toJSONObject(): JSONObject {
            val rObject = JSONObject()
            rObject.put("episodeId", mEpisodeId)
            if (title?.isNotEmpty() == true) rObject.put("title", title)
            return rObject
        }
    }

    /**
     * Android's Parcelable mechanism looks for the name CREATOR; createFromParcel rebuilds the
     * item through the JSON-string constructor.
     */
    companion object CREATOR : Parcelable.Creator<FAZAudioItem> {
        override fun createFromParcel(parcel: Parcel): FAZAudioItem {
            return FAZAudioItem(parcel)
        }

        override fun newArray(size: Int): Array<FAZAudioItem?> {
            return arrayOfNulls(size)
        }
    }
}
