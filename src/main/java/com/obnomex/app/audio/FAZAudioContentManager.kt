/*
 * Keeps an in-memory list of audio items that is stored as an encrypted JSON file in the app data
 * directory and refreshed from podcast info URLs over HTTP. load runs the parent load and then
 * reads the file on an IO coroutine. save writes the parent model and then the list. update queues
 * background tasks that fetch a podcast and its playlist, merge them into the list, save, and post
 * events. Every access to the list synchronizes on the manager instance, which is also the lock
 * that save takes.
 */
package com.obnomex.app.audio

import android.content.Context
import android.os.AsyncTask
import com.obnomex.audio.content.P4PAudioContentManager
import com.obnomex.audio.media.PlayableItem
import com.obnomex.events.EV
import com.obnomex.p4p.core.App
import com.obnomex.util.FilesUtil
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FAZAudioContentManager(context: Context?, applicationId: String?) : P4PAudioContentManager(context, applicationId) {
    /**
     * Guarded by this instance's monitor. loadContent replaces it wholesale, while the update task
     * merges into it item by item.
     */
    private val mItems: MutableList<FAZAudioItem> = mutableListOf()

    /**
     * A SupervisorJob keeps one failed load coroutine from cancelling the scope for later loads.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ioDispatcher : CoroutineDispatcher = Dispatchers.IO

    /**
     * Lookup goes by exact guid first, then by comparing the argument with podcastUrl of each
     * item's guid, so a URL built by podcastUrl also finds its item. When neither matches, the
     * parent is asked; an empty guid returns null.
     */
    override fun findItem(guid: String?): PlayableItem? {
        if (guid == null || guid.isNotEmpty()) {
            var item = synchronized(this) { mItems.firstOrNull { it.guid == guid } }
            if (item == null) {
                item = synchronized(this) { mItems.firstOrNull { podcastUrl(it.guid) == guid } }
            }
            return item ?: super@FAZAudioContentManager.findItem(guid)
        } else {
            return null
        }
    }

    override fun load(): Boolean {
        synchronized(this) {
            // The parent load runs on the same IO coroutine just before loadContent, so the file
            // is read only after the parent has finished.
            coroutineScope.launch(ioDispatcher) {
                val loadParentContent = super@FAZAudioContentManager.load()
                loadContent(loadParentContent)
            }
        }

        // Returns false at once; the list is filled later in the background, so callers cannot use
        // this result to tell whether the model loaded.
        return false
    }

    // Returns true when the model file was read, false when it is missing,
    // and the parent's load result when reading failed.
    private suspend fun loadContent(parentLoad:Boolean):Boolean{
        return withContext(ioDispatcher) {
            var inputStream: InputStream? = null

            try {
                val modelFile = File(App.get().storagePolicy.baseDataDir, MODEL_FILENAME)
                if (!modelFile.exists()) {
                    return@withContext false
                }
                inputStream = FilesUtil.openCryptedFileInputStream(modelFile, App.get().appConsts.GENERAL_MODEL_PASSWORD())
                val br = BufferedReader(InputStreamReader(inputStream, "UTF-8"))

                val stringBuilder = StringBuilder()
                var line: String? = br.readLine()
                // Lines are joined without their line breaks before the JSON is parsed.
                while (line != null) {
                    stringBuilder.append(line)
                    line = br.readLine()
                }
                br.close()
                val jsonRoot = JSONObject(stringBuilder.toString())
                // Clearing and refilling under the lock keeps findItem and the update task from
                // seeing a half-built list. A file without an "items" array leaves the list empty.
                synchronized(this@FAZAudioContentManager) {
                    mItems.clear()
                    val jsonItems: JSONArray? = jsonRoot.optJSONArray("items")
                    if (jsonItems != null) {
                        for (i in 0 until jsonItems.length()) {
                            val jsonItem = jsonItems.optJSONObject(i)
                            val item = FAZAudioItem(jsonItem)
                            mItems.add(item)
                        }
                    }
                }

                true
            } catch (e: Throwable) {
                // Any exception, including a JSON parse error, makes the result fall back to the
                // parent's load result.
                parentLoad
            } finally {
                try {
                    inputStream?.close()
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    override fun save(): Boolean {
        synchronized(this) {
            // The parent saves first. Its result is returned only if writing this list throws; a
            // successful write returns true whatever the parent reported.
            val parentSave = super@FAZAudioContentManager.save()
            var outputStream: OutputStream? = null

            try {
                outputStream = FilesUtil.openCryptedFileOutputStream(File(App.get().storagePolicy.baseDataDir, MODEL_FILENAME), App.get().appConsts.GENERAL_MODEL_PASSWORD())
                val writer = PrintWriter(OutputStreamWriter(outputStream, "UTF-8"))
                val jsonRoot = JSONObject()
                // An empty list is written as an empty object, which loadContent reads back as
                // zero items.
                if (mItems.size > 0) {
                    val jsonItems = JSONArray()

                    for (item in mItems) {
                        val jsonItem = item.toJSONObject()
                        jsonItems.put(jsonItem)
                    }

                    jsonRoot.put("items", jsonItems)
                }

                val rootStr = jsonRoot.toString()
                writer.write(rootStr)
                writer.flush()
                writer.close()

            } catch (e: Throwable) {
                try {
                    outputStream?.close()
                } catch (ignored: Throwable) {
                }

                return parentSave
            }

            try {
                outputStream?.close()
            } catch (ignored: Throwable) {
            }
        }
        return true
    }

    fun update(episodeId:Int) {


        // The episode id becomes a URL through podcastUrl; if that is null, fetchPodcasts skips
        // it.
        ContentUpdateTask().executeOnExecutor(
            App.get().p4PSerialExecutor,
            podcastUrl(episodeId.toString())
        )
    }


    /*Updates run on the serial executor, so network access is serialised*/

    fun update(podcastUrl: String) {
        ContentUpdateTask().executeOnExecutor(App.get().p4PSerialExecutor, podcastUrl)
    }

    /**
     * Because every update runs on the shared serial executor, one podcast fetch and merge
     * finishes before the next begins.
     */
    private inner class ContentUpdateTask : AsyncTask<String?, FAZAudioItem?, Void?>() {
        override fun doInBackground(vararg params: String?): Void? {
            return fetchPodcasts(*params)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before the fetch and is posted across processes, unlike the
            // finished and failed events.
            EV.postMultiProcess(EV_CONTENT_UPDATE_STARTED, null)

        }

        override fun onProgressUpdate(vararg values: FAZAudioItem?) {
            publishItems(*values)
        }

        private fun publishItems(vararg items: FAZAudioItem?) {
            super@ContentUpdateTask.onProgressUpdate(*items)

            // Progress arrives on the main thread, and each published item is sent as a finished
            // event.
            for (item in items) {
                EV.post(EV_CONTENT_UPDATE_FINISHED, item)
            }
        }

        private fun fetchPodcasts(vararg params: String?): Void? {
            for (podcastInfoUrl in params) {
                if (podcastInfoUrl == null || podcastInfoUrl.isEmpty()) {
                    continue
                }
                try {
                    // execSync blocks the background thread. A response that is not ok, or any
                    // exception, posts a failed event with the URL, and the loop goes on to the
                    // next URL.
                    val resp = App.get().p4pHttp().p4pGET(podcastInfoUrl).build().execSync()
                    if(resp?.commOk() == true){
                        val podcastJson = JSONObject(resp?.contentStr);
                        val podcast = FAZAudioItem(podcastJson)
                        // The podcast item keeps the URL it was fetched from.
                        podcast.setPodcastInfoUrl(podcastInfoUrl)
                        val episodes = mutableListOf<FAZAudioItem>()
                        episodes.add(podcast)
                        val jsonEpisodes : JSONArray? = podcastJson.optJSONArray("playlist");
                        if (jsonEpisodes != null) {
                            for (i in 0 until jsonEpisodes.length()) {
                                val episodeJson = jsonEpisodes.optJSONObject(i) ?: continue
                                val episode = FAZAudioItem(episodeJson)
                                if (episode == podcast) {
                                    //its a podcast
                                    episodes.add(podcast)
                                } else {
                                    episodes.add(episode)
                                }
                            }

                        }
                        //save & publish.
                        synchronized(this@FAZAudioContentManager) {
                            // Items match by equals. An unmatched item is appended. A matched one
                            // is replaced only when the new copy has a contentUrl and the stored
                            // one lacks it: a stored episode with a null contentUrl is removed and
                            // the fetched copy goes to the end of the list. Otherwise the stored
                            // copy stays.
                            for (episode in episodes) {
                                val idx = mItems.indexOf(episode)
                                if (idx == -1) {
                                    mItems.add(episode)
                                } else {
                                    if (episode.contentUrl != null && mItems[idx].contentUrl == null) {
                                        mItems.removeAt(idx)
                                        mItems.add(episode) //add the new one, which has a content URL
                                    }
                                }
                            }
                            // save takes the same monitor again, which the reentrant lock allows,
                            // so the merge and the write happen as one step.
                            save()
                        }
                        // Only the podcast item is published, not its individual episodes.
                        publishProgress(podcast)

                    }
                    else{
                        EV.post(EV_CONTENT_UPDATE_FAILED, podcastInfoUrl)
                    }

                } catch (ex: Throwable) {
                    EV.post(EV_CONTENT_UPDATE_FAILED, podcastInfoUrl)
                }
            }
            return null
        }
    }

    companion object{
        /**
         * The model file name inside the storage policy's base data directory, shared by save and
         * loadContent.
         */
        private val MODEL_FILENAME = "fazaudio"
        const val EV_CONTENT_UPDATE_FINISHED: String = "ContentUpdateFinished"
        const val EV_CONTENT_UPDATE_FAILED: String = "ContentUpdateFailed"
        const val EV_CONTENT_UPDATE_STARTED: String = "ContentUpdateStarted"


        /**
         * Builds base + "episode/" + guid + "/" from the "fazAudio" app parameter, so guid 42
         * gives base + "episode/42/". An empty base returns null.
         */
        fun podcastUrl(guid: String): String? {
            val state = App.get().state
            val baseUrl = state?.p4PAppData?.parameters?.optString("fazAudio")
            if (baseUrl != null && baseUrl.isEmpty()) {
                return null
            } else {
                return baseUrl + "episode/" + guid + "/"
            }
        }

    }




}
