/*
 * Downloads an issue's PDF one page at a time into the issue's storage directory, where each page
 * arrives as a zip archive that may hold further zips. onCustomCheck must run first: it sets
 * _pdfDir and _pagesMap, which every other method reads through pdfDir and pagesMap. downloadPages
 * then walks the pages map and retries downloadPage(ppdPage) for each page. That method fetches
 * the archive through the byte-range-resuming downloadPage(url, zipFile), unpacks it with
 * extractPage and asks the page to verify itself. Failing steps write errorMessage, which
 * downloadPages reports when it gives up on a page.
 */
package com.obnomex.p4p.autodownload.downloader

import android.net.Uri
import com.obnomex.p4p.core.App
import com.obnomex.p4p.model.Issue
import com.obnomex.p4p.policies.download.DownloadPolicy
import com.obnomex.p4p.policies.storage.IssueDirEvent
import com.obnomex.p4p.policies.storage.StoragePolicy
import com.obnomex.p4p.policies.storage.download.zip.ZipDir
import com.obnomex.p4p.policies.userid.UserIdPolicy
import com.obnomex.pdf.PdfPPDService
import com.obnomex.pdf.engine.PPDPagesMap
import com.obnomex.util.FilesUtil
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Vector
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

class PageByPageIssueDownloader(
    issueId: Int,
    updateProgress: suspend (issue: Issue, progress: Int) -> Unit
) : IssueDownloader(
    issueId, updateProgress
) {

    companion object {
        private const val TAG = "PageByPageIssueDownloader"
    }

    /**
     * Used by the inherited log calls throughout this class.
     */
    override val logTag: String
        get() {
            return TAG
        }

    /**
     * The three policies are fetched from App on first use, so constructing the downloader does
     * not touch them.
     */
    private val storagePolicy: StoragePolicy by lazy {
        App.get()
            .getStoragePolicy()
    }

    private val downloadPolicy: DownloadPolicy by lazy {
        App.get()
            .getDownloadPolicy()
    }

    private val userIdPolicy: UserIdPolicy by lazy {
        App.get()
            .getUserIdPolicy()
    }

    /**
     * Both are assigned only in onCustomCheck; reading pdfDir or pagesMap before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _pdfDir: File
    private lateinit var _pagesMap: PPDPagesMap

    private val pagesMap: PPDPagesMap
        get() = _pagesMap

    private val pdfDir: File
        get() = _pdfDir

    /**
     * Holds the reason given by the latest failed download ("DOWNLOAD FAILED") or extraction
     * ("OPEN ZIP FILE" / "UNZIP FILE"), read when a page is reported as failed.
     */
    internal var errorMessage: String? = null


    /**
     * Fetches one page's archive by trying the URL from pdfAkamaiZipPPDUrlTemplate first, if the
     * issue has one, and the main template URL only when that attempt is absent or fails. Any
     * exception, including one from String.format, yields false.
     */
    private suspend fun downloadPage(ppdPage: PPDPagesMap.PPDPage): Boolean = withContext(Dispatchers.IO) {
        try {

            val pageNo: Int = ppdPage.pageNo
            val zipFile = PdfPPDService.getPartZipFile(pdfDir, pageNo)

            log("downloadPage | page: $pageNo, zipFile: $zipFile")

            // Stays false when there is no alternate template, so the main URL is then requested
            // without the AKAMAIFAILED marker.
            var akamaiFailed = false

            val akamaiUrl =
                issue.pdfAkamaiZipPPDUrlTemplate?.let { String.format(it, pageNo) }
            log("downloadPage | akamaiUrl: $akamaiUrl")

            if (akamaiUrl != null) {
                // A failed attempt deletes zipFile, so the main URL starts again from byte zero
                // rather than appending to partial data.
                val success = downloadPage(parseDownloadUrl(akamaiUrl, false), zipFile)

                akamaiFailed = !success
            }

            log("downloadPage | akamaiFailed: $akamaiFailed")

            val url = String.format(issue.pdfZipPPDUrlTemplate, pageNo)
            log("downloadPage | url: $url")

            // This reuses the same zipFile and runs only when there was no earlier request or it
            // failed.
            val success = if (akamaiUrl != null && !akamaiFailed) true
            else downloadPage(parseDownloadUrl(url, akamaiFailed), zipFile)
            log("downloadPage | success: $success")

            if (!success) {
                errorMessage = "DOWNLOAD FAILED"
                return@withContext false
            }

            val extracted = extractPage(zipFile)
            log("downloadPage | extracted: $extracted")

            // Short-circuits: verifyAndPreparePage is only called when extraction succeeded.
            return@withContext extracted && ppdPage.verifyAndPreparePage()

        } catch (t: Throwable) {
            log("downloadPage | failed! $t")
            t.printStackTrace()
            return@withContext false
        }
    }

    /**
     * Appends the response body to zipFile and resumes with a Range header when the file already
     * holds bytes. Any failure deletes the file and returns false.
     */
    private suspend fun downloadPage(url: String, zipFile: File): Boolean =
        withContext(Dispatchers.IO) {

            val buffer = ByteArray(128 * 1024)

            try {

                // Read before the file is created; File.length() is 0 for a missing file, so a
                // fresh download sends no Range header.
                var alreadyDownloaded = zipFile.length()

                if (!zipFile.exists()) {
                    zipFile.createNewFile()
                }

                val builder: Request.Builder = Request.Builder()
                    .url(url)
                    .header("User-Agent", App.get().p4pInstanceParams().userAgent)

                val zipDir = zipFile.parentFile

                if (alreadyDownloaded > 0) {
                    log("downloadPage | start with range from " + alreadyDownloaded + " for: " + zipDir?.name)
                    // For example, 40960 bytes on disk produce "bytes=40960-", asking the server
                    // for the remainder only.
                    builder.header("Range", "bytes=" + alreadyDownloaded + "-")
                } else {
                    log("downloadPage | start for: " + zipDir?.name)
                }

                val request: Request = builder.build()

                val response = App.get().p4pHttp().getP4PHttpClient()
                    .newCall(request).execute()

                val responseCode = response.code

                // Codes of 400 and above land in the catch block below, which deletes the file.
                if (responseCode >= 400) {
                    throw Exception("Bad HTTP response-" + response.code + " " + response.message)
                }

                // Opened in append mode so resumed bytes follow those already on disk.
                FileOutputStream(zipFile, true).use { fos ->

                    response.body!!.byteStream().use { inStream ->

                        var readCount = inStream.read(buffer)

                        while (readCount > 0) {

                            fos.write(buffer, 0, readCount)

                            alreadyDownloaded += readCount

                            // delay is cancellable, so a cancelled coroutine stops the copy here
                            // between chunks.
                            delay(5)

                            readCount = FilesUtil.readStreamToFillBuffer(inStream, buffer)
                        }

                    }
                }

                true

            } catch (t: Throwable) {
                log("downloadPage | failed! $t")
                t.printStackTrace()

                // Discarding the partial file means the next attempt requests the whole archive
                // again.
                zipFile.delete()

                false
            }
        }

    /**
     * Processes pages in map order and stops the whole issue as FAILED at the first page that
     * cannot be obtained. Pages that already verify are not downloaded again.
     */
    private suspend fun downloadPages() {

        withContext(Dispatchers.IO) {

            log("downloadPages | issue: $issue")

            updateStatus(Result.IN_PROGRESS)

            val pagesCount = pagesMap.pageCount

            for (i in 0 until pagesCount) {

                // A null page is skipped without a download, but its pagesAvailable entry then
                // decides the final status below.
                val ppdPage = pagesMap.getPageAt(i) ?: continue

                val pageNo = ppdPage.pageNo

                log("downloadPages | page: $pageNo")

                var success = ppdPage.verifyAndPreparePage()

                if (!success) {

                    var tries = 0

                    // With tries <= 5 the loop allows up to six attempts: after the sixth, tries
                    // is 6 and the loop ends. Attempts are spaced 200 ms apart.
                    do {

                        if (tries > 0) delay(200)

                        success = downloadPage(ppdPage)

                        tries++

                        log("downloadPages | page: $pageNo | tried $tries time(s) | downloaded: $success")

                    } while (!success && tries <= 5)
                }

                if (!success) {

                    log("downloadPages | failed to download $pageNo page")

                    // Tracking only happens when some step recorded a reason.
                    errorMessage?.let {
                        App.get()
                            .p4pTracking()
                            .trackPageByPageDownloadFail(pdfDir, pageNo, it)
                    }

                    updateStatus(Result.FAILED)

                    return@withContext
                }

                val downloadedCount = pagesMap.pagesAvailable.count { it }
                // Integer percentage of available pages, e.g. 3 of 8 gives 300 / 8 = 37.
                val progress = (downloadedCount * 100) / pagesMap.pageCount

                updateProgress(progress)

                // The same value goes to both the one-argument updateProgress and the
                // updateProgress callback that also takes the issue.
                updateProgress.invoke(issue, progress)
            }

            // SUCCESS only if every entry in pagesAvailable is true, so a skipped page leaves the
            // issue FAILED.
            val allPagesDownloaded = pagesMap.pagesAvailable.all { it }

            updateStatus(if (allPagesDownloaded) Result.SUCCESS else Result.FAILED)
        }
    }

    /**
     * Unpacks a page archive into pdfDir in two levels. The outer entries are all written out, and
     * any that end in ".zip" are then opened from pdfDir and extracted in turn. A ".zip" found
     * inside those is unpacked into a directory named with dots turned to underscores, e.g.
     * "p1.zip" becomes "p1_zip". The page archive is deleted whether the method succeeds or fails.
     */
    private suspend fun extractPage(zipFile: File): Boolean = withContext(Dispatchers.IO) {

        val buffer = ByteArray(128 * 1024)

        val zipFiles = Vector<String>(5)

        var fileOpened = false

        try {

            val zippedFile = ZipFile(zipFile)

            fileOpened = true

            // First pass only records nested zip names; the second pass writes them to disk so
            // they can be reopened from pdfDir.
            Collections.list(zippedFile.entries()).onEach {
                if (!it.isDirectory) {
                    val name = it.name
                    if (name.endsWith(".zip")) {
                        zipFiles.add(name)
                    }
                }
            }

            Collections.list(zippedFile.entries()).onEach {
                if (!it.isDirectory) extractEntry(zippedFile, it, buffer)
            }

            zippedFile.close()

            // Archives with no nested zips are done after one level.
            if (zipFiles.isEmpty()) {
                log("extractPage | success ${zipFile.name}")
                zipFile.delete()
                return@withContext true
            }

            zipFiles.map {
                ZipFile(File(pdfDir, it))
            }.onEach { zfile ->

                Collections.list(zfile.entries()).onEach {

                    if (!it.isDirectory) {

                        val file = extractEntry(zfile, it, buffer)

                        val name = file.name

                        if (name.endsWith(".zip")) {
                            // Uses only the last path component, so an entry "sub/p1.zip" unpacks
                            // into pdfDir/p1_zip.
                            val dest = File(pdfDir, name.replace('.', '_'))
                            FilesUtil.zipFileUnpack(file, dest, true)
                        }
                    }
                }

                zfile.close()
            }

            zipFiles.map {
                File(pdfDir, it)
            }.onEach {
                it.delete()
            }

            zipFile.delete()

            true

        } catch (t: Throwable) {

            // Tells apart a failure to open the outer archive from a failure while reading or
            // writing its entries.
            errorMessage = if (fileOpened) "UNZIP FILE" else "OPEN ZIP FILE"
            zipFile.delete()

            log("extractPage | failed! $t")
            t.printStackTrace()

            false
        }
    }

    /**
     * Writes one entry to pdfDir under its entry name, overwriting any existing file, and returns
     * that file.
     */
    private fun extractEntry(zip: ZipFile, entry: ZipEntry, buffer: ByteArray): File {

        val file = File(pdfDir, entry.name)

        // An entry whose canonical path leaves pdfDir, such as "../x", throws here, and
        // extractPage turns that into "UNZIP FILE".
        if (!file.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) {
            throw SecurityException("zt")
        }

        // Never null here: the check above keeps the file inside pdfDir.
        val dir = file.parentFile!!

        if (!dir.exists()) {
            dir.mkdirs()
        }

        FileOutputStream(file).use { fos ->

            zip.getInputStream(entry).use { inStream ->

                var readCount = inStream.read(buffer)

                while (readCount > 0) {

                    fos.write(buffer, 0, readCount)

                    readCount = inStream.read(buffer)
                }
            }
        }

        return file
    }


    /**
     * Returns the URL unchanged unless the download policy asks for secure download. In that case
     * the scheme is forced to https and UDID, APPID and SSOID (empty when no SSO id) are appended,
     * plus AKAMAIFAILED=1 after a failed alternate attempt. Any error while building falls back to
     * the unchanged URL.
     */
    internal fun parseDownloadUrl(url: String, akamaiFailed: Boolean): String {

        val htmlUrl: String

        if (downloadPolicy.isSecureDownload) {
            try {

                val userId: UserIdPolicy.UserId = userIdPolicy.userId

                var uriBuilder: Uri.Builder = Uri.parse(url).buildUpon()

                uriBuilder = uriBuilder.scheme("https")
                uriBuilder = uriBuilder.appendQueryParameter("UDID", userId.udid)
                uriBuilder = uriBuilder.appendQueryParameter("APPID", userId.appId)

                val ssoId: String = userId.p4pSsoId ?: ""

                uriBuilder = uriBuilder.appendQueryParameter("SSOID", ssoId)
                if (akamaiFailed) {
                    uriBuilder = uriBuilder.appendQueryParameter("AKAMAIFAILED", "1")
                }

                htmlUrl = uriBuilder.build().toString()

            } catch (t: Throwable) {
                t.printStackTrace()
                return url
            }

        } else {
            return url
        }

        return htmlUrl
    }

    /**
     * Acts only when issueState is 3; a missing storage directory or pages map ends the check as
     * FAILED before any download.
     */
    override suspend fun onCustomCheck() {

        if (issueState != 3) return

        val storageDir = storagePolicy.getIssueDirForDoc(issue)

        val dirFile = storageDir?.dirFile

        if (dirFile == null) {
            log("downloadPages | failed! no pdfDir")
            updateStatus(Result.FAILED)
            return
        }

        // Must be set before loadPagesMap, because pdfDir reads _pdfDir.
        _pdfDir = dirFile

        val pagesMap = PdfPPDService.loadPagesMap(pdfDir)

        if (pagesMap == null) {
            log("downloadPages | failed! no pagesMap")
            updateStatus(Result.FAILED)
            return
        }

        _pagesMap = pagesMap

        downloadPages()
    }

    /**
     * Maps directory events to IN_PROGRESS or FAILED, leaving status unchanged for other events,
     * and always pushes a progress value.
     */
    override fun onIssueDirUpdate(dirEvent: IssueDirEvent, zipDir: ZipDir) {

        if (dirEvent.isDownloadProgress) {

            updateStatus(Result.IN_PROGRESS)

        } else if (dirEvent.isError) {

            updateStatus(Result.FAILED)
        }

        // Integer division by the issue's page count, e.g. 400 / 8 = 50.
        val progress = zipDir.getDownloadProgress(100) / zipDir.issue.pagesCount

        updateProgress(progress)

    }
}
