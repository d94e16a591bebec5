/*
 * Turns one ID3 chapter frame into a title and a millisecond time range. The constructor copies
 * start and end from the frame and scans its sub-frames for the first TIT2 text frame. The end can
 * later be moved with updateEndTime, while the start stays fixed and alone decides the sort order.
 */
package com.obnomex.audio.media;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

/**
 * A chapter of a podcast episode, read from the ID3 CHAP frame of the audio file. Chapters sort by
 * start time.
 */
public class PodcastChapter implements Comparable<PodcastChapter> {

    protected final String mTitle;
    protected final long mStartTime;
    protected long mEndTime;

    public PodcastChapter(ChapterFrame chapterFrame) {
        mStartTime = chapterFrame.startTimeMs;
        mEndTime = chapterFrame.endTimeMs;
        String title = null;
        for (int i = 0; i < chapterFrame.getSubFrameCount(); i++) {
            Id3Frame frame = chapterFrame.getSubFrame(i);
            // TIT2 is the title of the chapter
            if (frame instanceof TextInformationFrame && "TIT2".equals(frame.id)) {
                TextInformationFrame textFrame = (TextInformationFrame) frame;
                if (!textFrame.values.isEmpty()) {
                    title = textFrame.values.get(0);
                }
                // The loop stops at the first TIT2 frame even when it has no values, so the title
                // then stays null and any later TIT2 frame is ignored.
                break;
            }
        }
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Start in milliseconds.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * End in milliseconds.
     */
    public long getEndTime() {
        return mEndTime;
    }

    public void updateEndTime(long endTime) {
        mEndTime = endTime;
    }

    @Override
    public int compareTo(@NonNull PodcastChapter other) {
        // Long.compare gives no overflow on large time differences; chapters with equal start
        // times compare as 0, whatever their end times or titles.
        return Long.compare(mStartTime, other.mStartTime);
    }
}
