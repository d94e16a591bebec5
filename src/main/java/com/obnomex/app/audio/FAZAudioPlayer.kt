/*
 * Replaces AudioPlayer's track navigation for items with chapters. currentChapters picks the
 * chapter list, currentChapterIndex maps the playback position to a chapter, and the four
 * overrides seek within the item instead of switching items. The choice is made again on every
 * call, so it always follows the current item, and items without chapters get the base behaviour.
 */
package com.obnomex.app.audio

import android.content.Context

import com.obnomex.audio.media.AudioPlayer
import com.obnomex.audio.media.BaseMediaBrowserService

/**
 * Player for FAZ podcasts. When the current item carries chapters, previous/next move between the
 * chapters of that item (the player's prev/next buttons and the notification's chapter buttons),
 * otherwise they move between the items of the playlist as in AudioPlayer.
 */
class FAZAudioPlayer(context: Context, service: BaseMediaBrowserService) : AudioPlayer(context, service) {

    companion object {
        /**
         * In milliseconds, same rule as AudioPlayer: within the first 3000 ms of a chapter
         * "previous" goes to the chapter before, later it restarts the current chapter.
         */
        private const val MAX_POSITION_FOR_SEEK_TO_PREVIOUS_CHAPTER = 3000L
    }

    /**
     * The chapters of the current item, or null if it is no FAZAudioItem or has none.
     */
    private fun currentChapters(): List<FAZAudioItem.FAZAudioItemChapter>? {
        // A null item or one that is not a FAZAudioItem falls back to the base class.
        val item = currentItem as? FAZAudioItem ?: return null
        val chapters = item.chapters
        // An empty list counts as no chapters, so navigation falls back to playlist items.
        return if (chapters.isNotEmpty()) chapters else null
    }

    /**
     * Index of the last chapter starting at or before the position, -1 before the first chapter.
     * Chapters are in ascending start order, as AudioPlayerFragment assumes.
     */
    private fun currentChapterIndex(chapters: List<FAZAudioItem.FAZAudioItemChapter>, position: Long): Int {
        // Linear scan that stops at the first chapter starting after the position, e.g. starts [0,
        // 60000, 120000] give 1 at 60000 and at 90000, and starts [5000, …] give -1 at 2000.
        var index = -1
        for (i in chapters.indices) {
            if (chapters[i].start <= position) {
                index = i
            } else {
                break
            }
        }
        return index
    }

    override fun canGoToNextTrack(): Boolean {
        val chapters = currentChapters() ?: return super.canGoToNextTrack()
        // True until the last chapter, e.g. with 3 chapters index 1 allows next but index 2 does
        // not; -1, before the first chapter, allows it too.
        return currentChapterIndex(chapters, position) < chapters.size - 1
    }

    override fun canGoToPrevTrack(): Boolean {
        currentChapters() ?: return super.canGoToPrevTrack()
        // restarting the current chapter is always possible
        return true
    }

    override fun goToNextTrack(): Boolean {
        val chapters = currentChapters() ?: return super.goToNextTrack()
        // From -1 this is chapter 0, so "next" before the first chapter jumps to its start.
        val next = currentChapterIndex(chapters, position) + 1
        if (next < chapters.size) {
            seekTo(chapters[next].start)
            return true
        }
        // At the last chapter nothing is sought, and false reports that no move was made; the base
        // class is not asked to go to the next item.
        return false
    }

    override fun goToPrevTrack(): Boolean {
        val chapters = currentChapters() ?: return super.goToPrevTrack()
        val pos = position
        // Before the first chapter, seek to 0. Within 3000 ms (inclusive) of any chapter's start
        // except the first, go to the previous chapter; otherwise restart the current one. E.g.
        // with starts [0, 60000], 61500 goes to 0, 70000 goes to 60000, and chapter 0 always
        // restarts itself.
        val index = currentChapterIndex(chapters, pos)
        if (index < 0) {
            seekTo(0)
        } else if (index > 0 && pos - chapters[index].start <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS_CHAPTER) {
            seekTo(chapters[index - 1].start)
        } else {
            seekTo(chapters[index].start)
        }
        // Always true, since every branch seeks somewhere.
        return true
    }
}
