/*
 * Extends ExoPlayer's DefaultTimeBar so it also draws a round marker for each chapter time under
 * the standard bar. The overridden setters copy duration and position into fields before passing
 * them to the parent. The view listens to its own scrub events, so it knows the thumb position
 * while the user drags. onLayout computes the track rectangle, and onDraw paints the markers first
 * so the parent's bar is drawn over them. A marker uses the played paint once the current or
 * scrubbed position is past its time, and the unplayed paint otherwise.
 */
package com.obnomex.app.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Util;
import com.obnomex.app.R;

public class CustomTimeBar extends DefaultTimeBar implements TimeBar.OnScrubListener {

    /**
     * Default marker diameter in dp, converted to pixels with the screen density in initChapters.
     */
    public static final int DEFAULT_CHAPTER_MARKER_WIDTH_DP = 5;

    /**
     * Track area in view coordinates, recomputed on every onLayout. Before the first layout it is
     * empty, so every marker is drawn at x = 0.
     */
    private Rect progressBar = new Rect();
    private Paint chapterMarkerPaint;
    private Paint playedChapterMarkerPaint;
    @Nullable
    private long[] mChaptersTimesMs = null;
    /**
     * Mirror of the parent's duration, kept in step by setDuration and used as the divisor when
     * mapping times to x.
     */
    private long mDuration = C.TIME_UNSET;
    private long mPosition = 0;
    private long mScrubbingPosition = 0;
    /**
     * True from onScrubStart until onScrubStop; while set, marker colors follow mScrubbingPosition
     * instead of mPosition.
     */
    private boolean mScrubbing = false;
    /**
     * Marker diameter in pixels; zero turns marker drawing off.
     */
    private int chapterMarkerWidth;
    /**
     * Inset applied to both ends of the track in onLayout: half the scrubber extent, rounded up.
     */
    private int scrubberPadding;

    public CustomTimeBar(Context context) {
        super(context);
        initChapters(context, null);
    }

    public CustomTimeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initChapters(context, attrs);
    }

    public CustomTimeBar(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChapters(context, attrs);
    }

    /**
     * Marker attributes are read from timebarAttrs here, not from attrs.
     */
    public CustomTimeBar(
            Context context, @Nullable AttributeSet attrs, int defStyle, @Nullable AttributeSet timebarAttrs) {
        super(context, attrs, defStyle, timebarAttrs);
        initChapters(context, timebarAttrs);
    }

    /**
     * Rounds to the nearest pixel, e.g. density 2.75 and 5 dp give 13.75 + 0.5 = 14.25, cast to
     * 14.
     */
    private static int dpToPx(float dpi, int dp) {
        return (int) (dp * dpi + 0.5f);
    }

    /**
     * Maps each chapter time linearly onto the track width and centres a circle on the bar's
     * vertical middle.
     */
    private void drawChapters(Canvas canvas) {
        if (mChaptersTimesMs == null || chapterMarkerWidth == 0 || mDuration == 0)
            return;

        int chapterMarkerRadius = chapterMarkerWidth / 2;
        // While dragging, colors follow the thumb rather than the playback position.
        long markerPosition = (mScrubbing ? mScrubbingPosition : mPosition);
        for (int i = 0; i < mChaptersTimesMs.length; i++) {
            // Clamping to [0, duration] keeps out-of-range chapter times on the bar.
            long timeMs = Util.constrainValue(mChaptersTimesMs[i], 0, mDuration); // position  limit to avoid drawn outside the time bar
            // The long multiply comes before the divide, so precision is kept. For example, width
            // 1000, duration 60000, chapter 15000 and radius 7 give 250 - 7 = 243.
            int xPosition = (int) (progressBar.width() * timeMs / mDuration) - chapterMarkerRadius;

            // The offset is clamped to [0, width] so a marker at time zero is not pushed left of
            // the track.
            int cx = progressBar.left + Math.min(progressBar.width(), Math.max(0, xPosition));
            int cy = progressBar.top + progressBar.height() / 2;

            // The comparison uses the unclamped chapter time, and it is strict, so a marker
            // exactly at the current position still uses the unplayed paint.
            canvas.drawCircle(cx, cy, chapterMarkerRadius, (markerPosition > mChaptersTimesMs[i]) ? playedChapterMarkerPaint : chapterMarkerPaint);
        }
    }

    /**
     * Creates both paints, reads marker colors and width from attributes when given, and computes
     * scrubberPadding from the scrubber drawable or from the largest scrubber dimension.
     */
    private void initChapters(Context context, @Nullable AttributeSet attrs) {
        chapterMarkerPaint = new Paint();
        playedChapterMarkerPaint = new Paint();
        float density = context.getResources().getDisplayMetrics().density;
        // These defaults are used only to compute scrubberPadding when no attributes or drawable
        // override them.
        int defaultScrubberSize = dpToPx(density, 12);
        int defaultTouchTargetHeight = dpToPx(density, 16);
        int playedColor = DefaultTimeBar.DEFAULT_PLAYED_COLOR;
        int unplayedColor = DefaultTimeBar.DEFAULT_UNPLAYED_COLOR;
        Drawable scrubberDrawable = null;
        int scrubberSize = defaultScrubberSize;
        int touchTargetHeight = defaultTouchTargetHeight;
        int adMarkerWidth = dpToPx(density, 0);

        if (attrs != null) {
            // Two styled arrays are read: one for this class's own attributes and one for
            // DefaultTimeBar's, each by fixed index.
            TypedArray chaptersTimeBarStyle = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTimeBar, 0, 0);
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DefaultTimeBar, 0, 0);
            try {
                // default style
                scrubberDrawable = a.getDrawable(10);

                // set overall height
                scrubberSize = a.getDimensionPixelSize(11, defaultScrubberSize);
                adMarkerWidth = a.getDimensionPixelSize(8, adMarkerWidth);
                touchTargetHeight = a.getDimensionPixelSize(9, defaultTouchTargetHeight);

                // set chapters markers
                int defaultChaptersColor = chaptersTimeBarStyle.getInt(5, unplayedColor);

                // If the attributes set no marker colors, the parent's default played and unplayed
                // colors are used.
                int defaultPlayedChaptersColor = chaptersTimeBarStyle.getInt(8, playedColor);
                chapterMarkerPaint.setColor(defaultChaptersColor);
                playedChapterMarkerPaint.setColor(defaultPlayedChaptersColor);
                chapterMarkerWidth = chaptersTimeBarStyle.getDimensionPixelSize(6, dpToPx(density, DEFAULT_CHAPTER_MARKER_WIDTH_DP));

            } finally {
                // Both arrays are recycled in finally, so they are released even if reading an
                // attribute throws.
                chaptersTimeBarStyle.recycle();
                a.recycle();
            }
        } else {
            // Without attributes, the defaults match what the attribute branch falls back to.
            chapterMarkerWidth = dpToPx(density, DEFAULT_CHAPTER_MARKER_WIDTH_DP);

            chapterMarkerPaint.setColor(DEFAULT_UNPLAYED_COLOR);
            playedChapterMarkerPaint.setColor(DEFAULT_PLAYED_COLOR);
        }

        // scrubber size
        if (scrubberDrawable != null) {
            // Half the drawable's minimum width, rounded up, e.g. 25 px gives 13.
            scrubberPadding = (scrubberDrawable.getMinimumWidth() + 1) / 2;
        } else {
            // Half of the largest size, rounded up. At density 2 the defaults give max(0, 24, 32)
            // = 32, so the padding is 16.
            scrubberPadding = (Math.max(adMarkerWidth, Math.max(scrubberSize, touchTargetHeight)) + 1) / 2;
        }

        // In the layout editor, shows a 5 s bar half played, with markers at 0, 1000, 2000, 3000
        // and 4000 ms.
        if (isInEditMode()) {
            setDuration(5000);
            setPosition(2500);
            long times[] = new long[5];
            for (int i = 0; i < 5; i++) {
                times[i] = i * 1000;
            }
            setChaptersTimesMs(times);
        } else {
            // Registers this view as its own scrub listener so mScrubbing and mScrubbingPosition
            // follow the user's drag.
            addListener(this);
        }
    }

    /**
     * save/restore keeps any canvas state changes from drawChapters out of the parent's drawing.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // draw chapters
        canvas.save();
        drawChapters(canvas);
        canvas.restore();

        // draw time bar
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The track covers the full view height and spans the width between the paddings, each
        // inset by scrubberPadding.
        progressBar.set(getPaddingLeft() + scrubberPadding,
                0,
                right - left - getPaddingRight() - scrubberPadding,
                bottom - top);
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
        mScrubbing = true;
        mScrubbingPosition = position;
        invalidate(); // NOTE: invalidate just ask for a repaint
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        mScrubbing = true;
        mScrubbingPosition = position;
        invalidate(); // NOTE: invalidate just ask for a repaint
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        // After the drag ends, marker colors go back to following mPosition.
        mScrubbing = false;
        mScrubbingPosition = position;
        invalidate(); // NOTE: invalidate just ask for a repaint
    }

    /**
     * The array is kept by reference, not copied, and unsorted times are fine because each marker
     * is drawn on its own.
     */
    public void setChaptersTimesMs(@Nullable long[] chaptersTimesMs) {
        mChaptersTimesMs = chaptersTimesMs;
        invalidate(); // NOTE: invalidate just ask for a repaint
    }

    // Overriding methods to propagate the new value and colors to parent but save it for drawing the chapters
    @Override
    public void setDuration(long duration) {
        mDuration = duration;
        super.setDuration(duration);
    }

    @Override
    public void setPlayedColor(@ColorInt int playedColor) {
        // Changing the played color also recolors the played markers.
        playedChapterMarkerPaint.setColor(playedColor);
        super.setPlayedColor(playedColor);
    }

    @Override
    public void setPosition(long position) {
        mPosition = position;
        super.setPosition(position);
    }

    @Override
    public void setUnplayedColor(@ColorInt int unplayedColor) {
        // Changing the unplayed color also recolors the markers that are not yet reached.
        chapterMarkerPaint.setColor(unplayedColor);
        super.setUnplayedColor(unplayedColor);
    }

}
