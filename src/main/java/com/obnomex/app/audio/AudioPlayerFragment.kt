/*
 * Shows a collapsible audio player that mirrors a media session. The fragment registers
 * mPlaybackCallback with the activity's media controller in onResume and unregisters it in
 * onPause. The callback turns metadata into the styled title, and playback state into progress,
 * time text, play/pause visibility and the speed label. Clicks go back out through the
 * controller's transport controls, so the fragment never changes playback directly. The full
 * player lists the current item's chapters, episodes or subscriptions through the inner
 * AudioItemsAdapter, which reads the shared position to highlight a row. onCreateView must run
 * before any callback, because every view field is lateinit and assigned there.
 */
package com.obnomex.app.audio

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.obnomex.app.R
import com.obnomex.app.audio.FAZAudioItem.FAZAudioItemChapter
import com.obnomex.app.audio.FAZAudioItem.FAZAudioItemSubscription
import com.obnomex.app.audio.FAZAudioItem.FAZAudioPlaylistItem
import com.obnomex.app.gui.BaseFragment
import com.obnomex.app.gui.CustomTimeBar
import com.obnomex.app.gui.CustomTypefaceSpan
import com.obnomex.audio.AudioActivityCompat
import com.obnomex.audio.gui.PlayerSpeedFragment
import com.obnomex.audio.media.AudioPlayer
import com.obnomex.audio.media.BaseMediaBrowserService
import com.obnomex.audio.media.PlayableItem
import com.obnomex.events.EV
import com.obnomex.events.EvReceiver

import java.util.concurrent.TimeUnit

/**
 * Also acts as the click listener for every control, receives media controller creation and
 * removal from AudioActivityCompat, and handles the names registered in onResume through uiEvent.
 */
class AudioPlayerFragment : BaseFragment(), View.OnClickListener,
    AudioActivityCompat.AudioActivityCompatListener, EvReceiver {
    /**
     * Selects which of the current item's three lists the adapter shows; it also picks the row
     * layout and holder class.
     */
    enum class AudioItemsAdapterType {
        Chapters, Episodes, Subscriptions
    }

    companion object {
        const val EV_PLAYER_VISIBILITY_CHANGED = "playerVisibilityChanged"
    }

    /**
     * Every UI update from the session passes through here; onMediaControllerCreated and uiEvent
     * also call it directly to replay the controller's current state.
     */
    private val mPlaybackCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        // Metadata with a description shows the player and sets the title; null metadata, or
        // metadata without a description, hides the whole root view. The visibility notification
        // is posted only when the root visibility actually flips, so repeated metadata does not
        // repost it.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (metadata != null && metadata.description != null && context != null) {
                if (mRootView.visibility != View.VISIBLE) {
                    mRootView.visibility = View.VISIBLE
                    EV.post(EV_PLAYER_VISIBILITY_CHANGED, this)
                }

                val prefix = ""
                // The description title wins; if it is null or empty, the display title is used,
                // and a missing display title becomes an empty string so the span lengths below
                // stay valid.
                var suffix: CharSequence? = metadata.description.title
                if (suffix.isNullOrEmpty()) {
                    suffix = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
                }
                if (suffix == null) {
                    suffix = ""
                }
                // The three-space gap is added only when both parts are non-empty, so the bold
                // span offsets shift by space.length only in that case.
                val space = if (prefix.isNotEmpty() && suffix.isNotEmpty()) "   " else ""
                val text: String = "$prefix$space$suffix"
                val spannable: Spannable = SpannableString(text)
                val regularFont = ResourcesCompat.getFont(requireContext(), R.font.source_sans3_regular)
                val boldFont = ResourcesCompat.getFont(requireContext(), R.font.source_sans3_bold)
                spannable.setSpan(
                    CustomTypefaceSpan(
                        "sans-serif",
                        regularFont,
                        ResourcesCompat.getColor(
                            requireContext().resources,
                            R.color.p4p_audio_ressort_textColor,
                            null
                        )
                    ), 0 + prefix.length, 0 + prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // boldPart aus text suchen und fett schreiben
                val boldText: CharSequence = suffix
                // The bold span covers exactly the title text after the prefix and gap; for a
                // title "News" with an empty prefix it spans offsets 0 to 4.
                spannable.setSpan(
                    CustomTypefaceSpan(
                        "sans-serif", boldFont,
                        ResourcesCompat.getColor(
                            requireContext().resources,
                            R.color.p4p_audio_title_textColor,
                            null
                        )
                    ),
                    0 + space.length + prefix.length,
                    0 + space.length + prefix.length + boldText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // The text is replaced only when it differs, so the title's selected state is not
                // reset on every metadata callback with the same title.
                if (mTitleTextView.text != spannable) {
                    mTitleTextView.setText(spannable)
                    mTitleTextView.isSelected = true
                    mTitleTextView.visibility = View.VISIBLE
                }
            } else {
                // The title is cleared as well as hidden, so a later callback compares against
                // null and always sets the new title.
                if (mRootView.visibility != View.GONE) {
                    mRootView.visibility = View.GONE
                    EV.post(EV_PLAYER_VISIBILITY_CHANGED, this)
                }
                mTitleTextView.text = null
                mTitleTextView.isSelected = false
                mTitleTextView.visibility = View.GONE
            }
        }

        // Position and duration come from the extras keys "playbackPosition" and
        // "playbackDuration" in milliseconds; without extras only a positive state.position is
        // taken, and the bar is reset to zero because no duration is known.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            val extras = state.extras
            if (extras != null) {
                // A missing duration key defaults to 1000 ms, so the division below has a non-zero
                // divisor in that case.
                mCurrentPosition = extras.getLong("playbackPosition", 0)
                mCurrentDuration = extras.getLong("playbackDuration", 1000)
                // Scales position to the bar's max: with max 1000, position 30000 and duration
                // 120000 give 30000 * 1000 / 120000 = 250. Multiplying before dividing keeps the
                // precision that integer division would otherwise lose.
                val progress = if (mCurrentDuration > 0) {
                    mCurrentPosition * mPlaybackProgressBar.max / mCurrentDuration
                } else {
                    0L
                }
                // When the duration text is activated it shows the total length; otherwise it
                // shows the remaining time as a negative value, e.g. 30000 of 120000 gives
                // formatTime(-90000) = "-01:30".
                if (mCurrentDuration > 0) {
                    if (mDurationTextView.isActivated) {
                        mDurationTextView.text = formatTime(mCurrentDuration)
                    } else {
                        mDurationTextView.text = formatTime(mCurrentPosition - mCurrentDuration)
                    }
                } else {
                    mDurationTextView.text = formatTime(0)
                }
                mPlaybackProgressBar.progress = progress.toInt()
                // Refreshes the chapter highlight and the enabled state of the skip buttons for
                // the new position.
                updatePosition()
            } else if (state.position > 0) {
                mCurrentPosition = state.position
                mPlaybackProgressBar.progress = 0
                updatePosition()
            }

            // Exactly one of play and pause is visible in each layout; INVISIBLE instead of GONE
            // keeps the space of the hidden button, so the other one does not shift.
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                // play aus
                mMiniPlayButton.visibility = View.INVISIBLE
                mPlayButton.visibility = View.INVISIBLE
                // pause an
                mMiniPauseButton.visibility = View.VISIBLE
                mPauseButton.visibility = View.VISIBLE
            } else {
                // play an
                mMiniPlayButton.visibility = View.VISIBLE
                mPlayButton.visibility = View.VISIBLE
                // pause aus
                mMiniPauseButton.visibility = View.INVISIBLE
                mPauseButton.visibility = View.INVISIBLE
            }

            // Runs for every state change, so a speed set in the speed dialog reaches the button
            // label through the session.
            updateSpeedText(state.playbackSpeed)
        }
    }
    private lateinit var mAdapter: AudioItemsAdapter
    private lateinit var mRootView: View
    private lateinit var mCloseButton: View
    private lateinit var mTitleTextView: TextView
    private lateinit var mPauseButton: ImageButton
    private lateinit var mPrevButton: ImageButton
    private lateinit var mPlayButton: ImageButton
    private lateinit var mNextButton: ImageButton
    private lateinit var mMiniPlayerLayout: View
    private lateinit var mFullPlayerLayout: View
    private lateinit var mMinimizeButton: View
    private lateinit var mMaximizeButton: View
    private lateinit var mPlaybackProgressBar: ProgressBar
    private lateinit var mDurationTextView: TextView
    /**
     * Last known playback position and duration in milliseconds, written by the playback callback
     * and read by the duration toggle, the skip-button logic and the adapter's chapter highlight.
     */
    private var mCurrentPosition: Long = 0
    private var mCurrentDuration: Long = 0
    private lateinit var mPlayerControl: View
    private lateinit var mTimeBar: CustomTimeBar
    /**
     * Held only between onMediaControllerCreated and onMediaControllerRemoved; the click handlers
     * fetch the activity's controller instead of using this field.
     */
    private var mMediaController: MediaControllerCompat? = null
    private lateinit var mPlaybackSpeedButton: Button
    private lateinit var mMiniPlayButton: ImageButton
    private lateinit var mMiniPauseButton: ImageButton
    private lateinit var mRecyclerView: RecyclerView
    /**
     * The player's current item, or null when there is none or it is not a FAZAudioItem; episode
     * rows compare their ids against it.
     */
    private var mCurrentItem: PlayableItem? = null
    private lateinit var mBottomLayout: View
    private lateinit var mChapterButton: Button
    private lateinit var mEpisodeButton: Button
    private lateinit var mSubscriptionButton: Button
    private var normalTypeface: Typeface? = null
    private var activatedTypeface: Typeface? = null
    /**
     * Both helpers touch the typeface only when the activated state really changes, so calling
     * them on every bind does no extra work.
     */
    private fun activateButton(view: TextView) {
        if (!view.isActivated) {
            view.isActivated = true
            view.typeface = activatedTypeface
        }
    }

    private fun deactivateButton(view: TextView) {
        if (view.isActivated) {
            view.isActivated = false
            view.typeface = normalTypeface
        }
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss from one hour on, with a leading minus for
     * negative input. For example, 3725000 gives hours 1, minutes 62 - 60 = 2 and seconds 3725 -
     * 3720 = 5, which is "01:02:05".
     */
    private fun formatTime(time: Long): String {
        var time = time
        var pre = ""
        if (time < 0) {
            pre = "-"
            time = -time
        }
        // Each unit subtracts the whole amount already counted by the next larger unit, so minutes
        // stay in 0..59 and seconds in 0..59.
        val hours = TimeUnit.MILLISECONDS.toHours(time)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(
                time
            )
        )
        val seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(time)
        )

        // The hour field appears only at 3600000 ms or more; below that, minutes are at most 59,
        // so nothing is lost by dropping it.
        return if (time >= 3600000) {
            String.format("$pre%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("$pre%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Attaches the full player's control view to the service's player so that the time bar and
     * controls inside it follow playback; the call is skipped when no player exists.
     */
    private fun showMaximizedPlayer() {
        mMiniPlayerLayout.visibility = View.GONE
        mFullPlayerLayout.visibility = View.VISIBLE
        mMaximizeButton.visibility = View.GONE
        mMinimizeButton.visibility = View.VISIBLE
        if (BaseMediaBrowserService.getPlayer() != null) {
            BaseMediaBrowserService.getPlayer().attachUi(mPlayerControl)
        }
    }

    /**
     * Detaches the control view again, so the hidden full layout does not stay bound to the player
     * while it is gone.
     */
    private fun showMinimizedPlayer() {
        mMiniPlayerLayout.visibility = View.VISIBLE
        mFullPlayerLayout.visibility = View.GONE
        mMaximizeButton.visibility = View.VISIBLE
        mMinimizeButton.visibility = View.GONE
        if (BaseMediaBrowserService.getPlayer() != null) {
            BaseMediaBrowserService.getPlayer().detachUi(mPlayerControl)
        }
    }

    /**
     * With chapters, the skip buttons follow the chapter that contains the current position;
     * without chapters, they follow the player's track availability, and are disabled when there
     * is no player.
     */
    private fun updatePosition() {
        // Rebinds the chapter rows first, so the highlighted row moves together with the playback
        // position.
        mAdapter.updatePosition()
        val size = mAdapter.mChapters.size
        if (size > 0) {
            for (i in 0 until mAdapter.mChapters.size) {
                val current: FAZAudioItem.FAZAudioItemChapter = mAdapter.mChapters[i]
                var next: FAZAudioItem.FAZAudioItemChapter? = null
                if (i + 1 < mAdapter.mChapters.size) {
                    next = mAdapter.mChapters[i + 1]
                }
                // A chapter contains the position when it starts at or before it and the next
                // chapter, if any, starts after it. With starts 0, 60000 and 120000 and position
                // 90000, index 1 matches, so next stays enabled because 1 < 2.
                if (current.start <= mCurrentPosition && (next == null || next.start > mCurrentPosition)) {
                    // If the position lies before the first chapter's start, no chapter matches
                    // and both buttons keep their previous enabled state.
                    mPrevButton.isEnabled = i >= 0
                    mNextButton.isEnabled = i < mAdapter.mChapters.size - 1
                    break
                }
            }
        } else {
            val player: AudioPlayer? = BaseMediaBrowserService.getPlayer()
            mPrevButton.isEnabled = player != null && player.canGoToPrevTrack()
            mNextButton.isEnabled = player != null && player.canGoToNextTrack()
        }
    }

    /**
     * Maps a speed to its label by position: the value's index in the supported speeds selects the
     * string at the same index in the label array.
     */
    private fun updateSpeedText(currentSpeed: Float) {
        if (context != null) {
            val speedText =
                requireContext().resources.getStringArray(R.array.p4p_audio_player_speed_string_values)
            var index: Int
            val speeds = AudioPlayer.getSupportedSpeed(context)

            // Starting at speeds.size means an unknown speed stays out of range when both arrays
            // have the same length, so the check below falls back to the default speed's label.
            index = speeds.size
            for (i in speeds.indices) {
                if (speeds[i] == currentSpeed) {
                    index = i
                    break
                }
            }
            if (index < 0 || index >= speedText.size) {
                index = AudioPlayer.getDefaultSpeedIndex(context)
            }
            mPlaybackSpeedButton.text = speedText[index]
        }
    }

    /**
     * Views are compared by identity against the fields assigned in onCreateView; a click on a
     * view not listed here does nothing.
     */
    override fun onClick(view: View?) {
        when (view) {
            mCloseButton -> {
                if (activity != null) {
                    // Stop is sent to the session; hiding the player follows only from the
                    // metadata that the session delivers afterwards.
                    MediaControllerCompat.getMediaController(requireActivity()).transportControls.stop()
                }
            }
            mMinimizeButton -> {
                showMinimizedPlayer()
            }
            mMaximizeButton -> {
                showMaximizedPlayer()
            }
            // The mini and full buttons share one action, so both layouts control the same
            // session.
            mPlayButton, mMiniPlayButton -> {
                if (activity != null) {
                    MediaControllerCompat.getMediaController(requireActivity()).transportControls.play()
                }
            }
            mPauseButton, mMiniPauseButton -> {
                if (activity != null) {
                    MediaControllerCompat.getMediaController(requireActivity()).transportControls.pause()
                }
            }
            // The dialog is only shown here; the chosen speed comes back through a later playback
            // state and updateSpeedText.
            mPlaybackSpeedButton -> {
                if (activity != null) {
                    val dialog = PlayerSpeedFragment()
                    dialog.show(requireActivity().supportFragmentManager, "playerSpeedDialog")
                }
            }
            // The three list buttons request a type change, which the adapter ignores when the
            // requested list is empty.
            mChapterButton -> {
                mAdapter.setType(AudioItemsAdapterType.Chapters)
            }
            mEpisodeButton -> {
                mAdapter.setType(AudioItemsAdapterType.Episodes)
            }
            mSubscriptionButton -> {
                mAdapter.setType(AudioItemsAdapterType.Subscriptions)
            }
            mNextButton -> {
                if (activity != null) {
                    MediaControllerCompat.getMediaController(requireActivity()).transportControls.skipToNext()
                }
            }
            mPrevButton -> {
                if (activity != null) {
                    MediaControllerCompat.getMediaController(requireActivity()).transportControls.skipToPrevious()
                }
            }
            // Toggles between total and remaining time and redraws at once from the stored values,
            // without waiting for the next state update.
            mDurationTextView -> {
                mDurationTextView.isActivated = !mDurationTextView.isActivated
                if (mCurrentDuration > 0) {
                    if (mDurationTextView.isActivated) {
                        mDurationTextView.text = formatTime(mCurrentDuration)
                    } else {
                        mDurationTextView.text = formatTime(mCurrentPosition - mCurrentDuration)
                    }
                } else {
                    mDurationTextView.text = formatTime(0)
                }
            }
        }
    }

    /**
     * Every lateinit view field is assigned here, and each findViewById result is asserted
     * non-null, so a layout without one of these ids fails at this point rather than later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout
        mRootView = inflater.inflate(R.layout.fragment_audio_player, container, false)
        mMiniPlayerLayout = mRootView.findViewById<View>(R.id.audio_miniPlayer)!!
        mFullPlayerLayout = mRootView.findViewById<View>(R.id.audio_fullPlayer)!!
        // Close
        mCloseButton = mRootView.findViewById<View>(R.id.audio_closeButton)!!
        mCloseButton.setOnClickListener(this)
        // Minimize
        mMinimizeButton = mRootView.findViewById<View>(R.id.audio_minimizeButton)!!
        mMinimizeButton.setOnClickListener(this)
        // Maximize
        mMaximizeButton = mRootView.findViewById<View>(R.id.audio_maximizeButton)!!
        mMaximizeButton.setOnClickListener(this)
        // Title
        mTitleTextView = mRootView.findViewById<TextView>(R.id.audio_titleTextView)!!
        // Duration
        mDurationTextView = mRootView.findViewById<TextView>(R.id.audio_durationTextView)!!
        mDurationTextView.setOnClickListener(this)
        // Progress
        mPlaybackProgressBar = mRootView.findViewById<ProgressBar>(R.id.audio_progressBar)!!
        // Play
        mPlayButton = mRootView.findViewById<ImageButton>(R.id.audio_player_playButton)!!
        mPlayButton.setOnClickListener(this)
        mMiniPlayButton = mRootView.findViewById<ImageButton>(R.id.audio_miniPlayer_playButton)!!
        mMiniPlayButton.setOnClickListener(this)
        // Pause
        mPauseButton = mRootView.findViewById<ImageButton>(R.id.audio_player_pauseButton)!!
        mPauseButton.setOnClickListener(this)
        mMiniPauseButton = mRootView.findViewById<ImageButton>(R.id.audio_miniPlayer_pauseButton)!!
        mMiniPauseButton.setOnClickListener(this)
        // Skip
        mNextButton = mRootView.findViewById<ImageButton>(R.id.audio_player_nextButton)!!
        mNextButton.setOnClickListener(this)
        // Back
        mPrevButton = mRootView.findViewById<ImageButton>(R.id.audio_player_prevButton)!!
        mPrevButton.setOnClickListener(this)
        // Player
        mPlayerControl = mRootView.findViewById<View>(R.id.audio_playerControl)!!
        // The time bar is looked up inside the control view, not the root, so it is the one that
        // receives chapter marks from the adapter.
        mTimeBar = mPlayerControl.findViewById<CustomTimeBar>(R.id.exo_progress)!!
        // Speed
        mPlaybackSpeedButton = mRootView.findViewById<Button>(R.id.p4p_audio_playbackRateButton)!!
        mPlaybackSpeedButton.setOnClickListener(this)
        // Chapters / Episodes
        mBottomLayout = mRootView.findViewById<View>(R.id.audio_fullPlayer_bottomLayout)!!
        mChapterButton = mRootView.findViewById<Button>(R.id.audio_fullPlayer_chaptersButton)!!
        mChapterButton.setOnClickListener(this)
        mEpisodeButton = mRootView.findViewById<Button>(R.id.audio_fullPlayer_episodesButton)!!
        mEpisodeButton.setOnClickListener(this)
        mSubscriptionButton = mRootView.findViewById<Button>(R.id.audio_fullPlayer_subscriptionsButton)!!
        mSubscriptionButton.setOnClickListener(this)

        // Both fonts must be loaded before any row is bound, because activateButton and
        // deactivateButton apply them.
        normalTypeface = ResourcesCompat.getFont(requireContext(), R.font.source_sans3_regular)
        activatedTypeface = ResourcesCompat.getFont(requireContext(), R.font.source_sans3_bold)

        mRecyclerView = mRootView.findViewById<RecyclerView>(R.id.audio_fullPlayer_itemsRecyclerView)!!
        // The adapter is created only after the list buttons, bottom layout and time bar exist,
        // because setCurrentItem and setType write to all of them.
        mAdapter = AudioItemsAdapter()
        mRecyclerView.setAdapter(mAdapter)
        return mRootView
    }

    /**
     * Replays the controller's current playback state and metadata into the callback, so the UI
     * matches the session without waiting for the next change. The state is replayed first, so the
     * position is known before the title appears.
     */
    override fun onMediaControllerCreated(activity: AppCompatActivity?, mediaController: MediaControllerCompat?) {
        mMediaController = mediaController
        if (mMediaController != null) {
            mMediaController!!.getPlaybackState()?.let { mPlaybackCallback.onPlaybackStateChanged(it) }
            mPlaybackCallback.onMetadataChanged(mMediaController!!.getMetadata())
        }
    }

    /**
     * Only the stored reference is cleared; the callback registration itself is handled in
     * onPause.
     */
    override fun onMediaControllerRemoved(activity: AppCompatActivity?) {
        mMediaController = null
    }

    /**
     * Unregisters in the mirror step of onResume, so a paused fragment receives no session
     * updates.
     */
    override fun onPause() {
        super.onPause()
        AudioActivityCompat.unregisterMediaCallback(activity, this, mPlaybackCallback)
    }

    /**
     * Registers for five names and the media callback, then always starts in the minimized layout.
     * The speed label is set at once from the player, or 1.0 when there is none.
     */
    override fun onResume() {
        super.onResume()
        EV.register("ContentUpdateStarted", this)
        EV.register("ContentUpdateFinished", this)
        EV.register("evAudioPlayerItemChanged", this)
        EV.register("evAudioPlayerError", this)
        EV.register("evAudioPlayerPlaybackChanged", this)
        AudioActivityCompat.registerMediaCallback(requireActivity(), this, mPlaybackCallback)
        showMinimizedPlayer()

        if (BaseMediaBrowserService.getPlayer() != null) {
            updateSpeedText(BaseMediaBrowserService.getPlayer().getPlaybackRate())
        } else {
            updateSpeedText(1.0f)
        }
        // Loads the current item again on each resume, so the lists are rebuilt after the fragment
        // returns.
        val audioPlayer = BaseMediaBrowserService.getPlayer()
        mCurrentItem = audioPlayer?.currentItem as? FAZAudioItem
        mAdapter.setCurrentItem(mCurrentItem)
    }

    /**
     * Returns true for the names it handles, and false for everything else or when the fragment is
     * not attached or is being removed.
     */
    override fun uiEvent(eventName: String?, data: Any?): Boolean {
        if (isAdded && !isRemoving) {
            // Both content-update names are accepted but change nothing on screen.
            if (eventName == "ContentUpdateStarted") {
                return true
            } else if (eventName == "ContentUpdateFinished") {
                return true
            } else if (eventName == "evAudioPlayerItemChanged") {
                val audioPlayer = BaseMediaBrowserService.getPlayer()
                mCurrentItem = audioPlayer?.currentItem as? FAZAudioItem
                mAdapter.setCurrentItem(mCurrentItem)
                return true
            } else if (eventName == "evAudioPlayerError") {
                val dialog = AlertDialog.Builder(requireActivity())
                val message = R.string.p4p_audio_player_error_message
                dialog.setMessage(message).setNeutralButton(R.string.p4p_audio_player_error_button,null).create().show()
                return true
            } else if (eventName == "evAudioPlayerPlaybackChanged") {
                if (mMediaController != null) {
                    mMediaController!!.playbackState?.let { mPlaybackCallback.onPlaybackStateChanged(it) }
                }
            }
        }
        return false
    }

    /**
     * Base for all three row types: the whole row view is the click target, and the title view is
     * shared.
     */
    abstract inner class AudioItemViewHolder(protected val mRootView: View) : View.OnClickListener,
        RecyclerView.ViewHolder(mRootView) {
        protected val mTitleTextView: TextView

        init {
            mRootView.setOnClickListener(this)
            mTitleTextView = mRootView.findViewById<TextView>(R.id.audio_item_titleTextView)!!
        }
    }

    /**
     * Row for one chapter: shows its start time and title, and seeks to that start time when
     * clicked.
     */
    inner class FAZAudioChapterItemViewHolder(mRootView: View) : AudioItemViewHolder(mRootView) {
        private val mTimeTextView: TextView
        private var mChapter: FAZAudioItemChapter? = null
        /**
         * Seeking uses the activity's controller; a row that is bound to null does nothing when
         * clicked.
         */
        override fun onClick(view: View?) {
            if (mChapter != null) {
                MediaControllerCompat.getMediaController(requireActivity()).transportControls.seekTo(mChapter!!.start)
            }
        }

        /**
         * Null hides both texts so an empty row takes no space. Active rows get the bold typeface
         * on both texts, and inactive ones go back to the regular face.
         */
        fun setChapter(chapter: FAZAudioItemChapter?, active: Boolean) {
            mChapter = chapter
            if (mChapter != null) {
                mTimeTextView.text = formatTime(mChapter!!.start)
                mTimeTextView.visibility = View.VISIBLE

                mTitleTextView.text = mChapter!!.title
                mTitleTextView.visibility = View.VISIBLE
                mTitleTextView.isSelected = true

                if (active) {
                    activateButton(mTitleTextView)
                    activateButton(mTimeTextView)
                } else {
                    deactivateButton(mTitleTextView)
                    deactivateButton(mTimeTextView)
                }
            } else {
                mTimeTextView.text = null
                mTimeTextView.visibility = View.GONE
                mTitleTextView.text = null
                mTitleTextView.visibility = View.GONE
            }
        }

        init {
            mTimeTextView = mRootView.findViewById<TextView>(R.id.audio_item_timeTextView)!!
        }
    }

    /**
     * Row for one playlist episode; a click asks the session to play that episode, using its id as
     * a string media id.
     */
    inner class FAZAudioEpisodeItemViewHolder(mRootView: View) : AudioItemViewHolder(mRootView) {
        private var mEpisode: FAZAudioPlaylistItem? = null
        override fun onClick(view: View?) {
            if (mEpisode != null) {
                MediaControllerCompat.getMediaController(requireActivity()).transportControls.playFromMediaId(
                    mEpisode!!.mEpisodeId.toString(),
                    null
                )
            }
        }

        fun setEpisode(episode: FAZAudioPlaylistItem?) {
            mEpisode = episode
            if (mEpisode != null) {
                mTitleTextView.text = mEpisode!!.title
                mTitleTextView.visibility = View.VISIBLE
                mTitleTextView.isSelected = true

                // The episode is highlighted when its id equals the current item's id, both
                // compared as Long.
                if (mCurrentItem != null && mEpisode!!.mEpisodeId.toLong() == mCurrentItem!!.itemId.toLong()) {
                    activateButton(mTitleTextView)
                } else {
                    deactivateButton(mTitleTextView)
                }


            } else {
                mTitleTextView.text = null
                mTitleTextView.visibility = View.GONE
            }
        }
    }
    /**
     * Row for one subscription; a click opens the subscription URL with an ACTION_VIEW intent.
     */
    inner class FAZAudioSubsciptionItemViewHolder(mRootView: View) : AudioItemViewHolder(mRootView) {

        private var mSubscription: FAZAudioItemSubscription? = null
        override fun onClick(view: View?) {
            // Rows without a URL ignore clicks, so no intent is started with a null URI.
            if (mSubscription != null && mSubscription!!.url != null) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mSubscription!!.url))
                requireActivity().startActivity(intent)
            }
        }

        /**
         * The title is shown only while a subscription is bound; null clears and hides it.
         */
        fun setSubscription(subscription: FAZAudioItemSubscription?) {
            mSubscription = subscription
            if (mSubscription != null) {
                mTitleTextView.text = mSubscription!!.title
                mTitleTextView.visibility = View.VISIBLE
                mTitleTextView.isSelected = true
            } else {
                mTitleTextView.text = null
                mTitleTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Holds the current item's three lists and shows one of them, selected by mType; the list
     * buttons and the bottom layout are kept in line with which lists are non-empty.
     */
    inner class AudioItemsAdapter : RecyclerView.Adapter<AudioItemViewHolder>() {

        /**
         * Public so that the fragment's updatePosition can find the chapter containing the
         * playback position.
         */
        val mChapters = ArrayList<FAZAudioItemChapter>()
        private val mEpisodes = ArrayList<FAZAudioPlaylistItem>()
        private val mSubscriptions = ArrayList<FAZAudioItemSubscription>()
        var mType: AudioItemsAdapterType

        init {
            mType = AudioItemsAdapterType.Chapters
            // Stable ids let RecyclerView keep rows across notifyDataSetChanged, which every
            // refresh in this adapter uses.
            setHasStableIds(true)
        }

        /**
         * If the active list is empty, the type moves to another non-empty one, preferring
         * Chapters, then Episodes, then Subscriptions. For example, type Chapters with 0 chapters,
         * 0 episodes and 3 subscriptions becomes Subscriptions; if all lists are empty, the type
         * stays as it was.
         */
        private fun updatePossibleType() {
            when (mType) {
                AudioItemsAdapterType.Chapters -> if (mChapters.size == 0 && mEpisodes.size > 0) {
                    mType = AudioItemsAdapterType.Episodes
                } else if (mChapters.size == 0 && mSubscriptions.size > 0) {
                    mType = AudioItemsAdapterType.Subscriptions
                }

                AudioItemsAdapterType.Episodes -> if (mEpisodes.size == 0 && mChapters.size > 0) {
                    mType = AudioItemsAdapterType.Chapters
                } else if (mEpisodes.size == 0 && mSubscriptions.size > 0) {
                    mType = AudioItemsAdapterType.Subscriptions
                }

                AudioItemsAdapterType.Subscriptions -> if (mSubscriptions.size == 0 && mChapters.size > 0) {
                    mType = AudioItemsAdapterType.Chapters
                } else if (mSubscriptions.size == 0 && mEpisodes.size > 0) {
                    mType = AudioItemsAdapterType.Episodes
                }
            }

            // Each button is shown only while its list has entries, and the whole bottom area is
            // hidden when all three are empty.
            if (mChapters.size > 0) {
                mChapterButton.visibility = View.VISIBLE
            } else {
                mChapterButton.visibility = View.GONE
            }
            if (mEpisodes.size > 0) {
                mEpisodeButton.visibility = View.VISIBLE
            } else {
                mEpisodeButton.visibility = View.GONE
            }
            if (mSubscriptions.size > 0) {
                mSubscriptionButton.visibility = View.VISIBLE
            } else {
                mSubscriptionButton.visibility = View.GONE
            }
            if (mSubscriptions.size == 0 && mEpisodes.size == 0 && mChapters.size == 0) {
                mBottomLayout.visibility = View.GONE
            } else {
                mBottomLayout.visibility = View.VISIBLE
            }

            updateType()
        }

        /**
         * Bolds exactly one of the three list buttons, the one matching mType.
         */
        private fun updateType() {
            when (mType) {
                AudioItemsAdapterType.Chapters -> {
                    activateButton(mChapterButton)
                    deactivateButton(mEpisodeButton)
                    deactivateButton(mSubscriptionButton)
                }
                AudioItemsAdapterType.Episodes -> {
                    deactivateButton(mChapterButton)
                    activateButton(mEpisodeButton)
                    deactivateButton(mSubscriptionButton)
                }
                AudioItemsAdapterType.Subscriptions -> {
                    deactivateButton(mChapterButton)
                    deactivateButton(mEpisodeButton)
                    activateButton(mSubscriptionButton)
                }
            }
        }

        override fun getItemCount(): Int {
            when (mType) {
                AudioItemsAdapterType.Chapters -> return mChapters.size
                AudioItemsAdapterType.Episodes -> return mEpisodes.size
                AudioItemsAdapterType.Subscriptions -> return mSubscriptions.size
            }
        }

        /**
         * The ids are the chapter start time, the episode id, or the subscription URL hash (0 for
         * a null URL). Positions outside the list return -1.
         */
        override fun getItemId(position: Int): Long {
            when (mType) {
                AudioItemsAdapterType.Chapters -> return if (position >= 0 && position < mChapters.size) {
                    mChapters[position].start
                } else {
                    -1
                }

                AudioItemsAdapterType.Episodes -> return if (position >= 0 && position < mEpisodes.size) {
                    mEpisodes[position].mEpisodeId.toLong()
                } else {
                    -1
                }

                AudioItemsAdapterType.Subscriptions -> return if (position >= 0 && position < mSubscriptions.size) {
                    val url = mSubscriptions[position].url
                    url?.hashCode()?.toLong() ?: 0
                } else {
                    -1
                }
            }
        }

        /**
         * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
         * directly.
         */
        override fun getItemViewType(position: Int): Int {
            when (mType) {
                AudioItemsAdapterType.Chapters -> return R.layout.item_audio_chapter
                AudioItemsAdapterType.Episodes -> return R.layout.item_audio_episode
                AudioItemsAdapterType.Subscriptions -> return R.layout.item_audio_subscription
            }
        }

        /**
         * A holder of the wrong class, left over from an earlier type, is skipped without binding.
         */
        override fun onBindViewHolder(holder: AudioItemViewHolder, position: Int) {
            when (mType) {
                AudioItemsAdapterType.Chapters -> {
                    if (holder !is FAZAudioChapterItemViewHolder) {
                        return
                    }
                    if (position >= 0 && position < mChapters.size) {
                        var current = mChapters[position]
                        var next: FAZAudioItemChapter? = null
                        if (position + 1 < mChapters.size) {
                            next = mChapters[position + 1]
                        }
                        // A chapter is active when it starts at or before the position and the
                        // next chapter does not. With starts 0 and 60000 at position 90000, row 0
                        // is inactive and row 1 is active.
                        var selected = mCurrentPosition >= 0 && current.start <= mCurrentPosition
                        if(selected && next!=null && next.start<=mCurrentPosition) {
                            selected = false
                        }
                        holder.setChapter(mChapters[position],selected)
                    } else {
                        holder.setChapter(null,false)
                    }
                }
                AudioItemsAdapterType.Episodes -> {
                    if (holder !is FAZAudioEpisodeItemViewHolder) {
                        return
                    }
                    if (position >= 0 && position < mEpisodes.size) {
                        holder.setEpisode(mEpisodes[position])
                    } else {
                        holder.setEpisode(null)
                    }
                }
                AudioItemsAdapterType.Subscriptions -> {
                    if (holder !is FAZAudioSubsciptionItemViewHolder) {
                        return
                    }
                    if (position >= 0 && position < mSubscriptions.size) {
                        holder.setSubscription(mSubscriptions[position])
                    } else {
                        holder.setSubscription(null)
                    }
                }
            }
        }

        /**
         * The holder class follows mType, matching the layout that getItemViewType chose for the
         * same type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            when (mType) {
                AudioItemsAdapterType.Chapters -> return FAZAudioChapterItemViewHolder(view)
                AudioItemsAdapterType.Episodes -> return FAZAudioEpisodeItemViewHolder(view)
                AudioItemsAdapterType.Subscriptions -> return FAZAudioSubsciptionItemViewHolder(view)
            }
        }

        /**
         * Rebuilds all three lists from the item; null, or a non-FAZAudioItem, leaves them all
         * empty. The time bar then gets the chapter start times as marks, or null to clear them.
         */
        fun setCurrentItem(item: PlayableItem?) {
            mChapters.clear()
            mEpisodes.clear()
            mSubscriptions.clear()

            if (item != null && item is FAZAudioItem) {
                mChapters.addAll(item.chapters)
                mEpisodes.addAll(item.playlist)
                mSubscriptions.addAll(item.subscriptions)
            }
            if(mChapters.isNotEmpty()){
                mTimeBar.setChaptersTimesMs(mChapters.map { chapter-> chapter.start }.toLongArray())
            }else {
                mTimeBar.setChaptersTimesMs(null)
            }

            // The type is corrected and the buttons updated before the full rebind, so rows are
            // created for a non-empty list when one exists.
            updatePossibleType()
            notifyDataSetChanged()
        }

        /**
         * A request for an empty list leaves mType unchanged, but the buttons are still restyled
         * and the rows rebound.
         */
        fun setType(type: AudioItemsAdapterType) {
            when (type) {
                AudioItemsAdapterType.Chapters -> if (mChapters.size > 0) {
                    mType = type
                }

                AudioItemsAdapterType.Episodes -> if (mEpisodes.size > 0) {
                    mType = type
                }

                AudioItemsAdapterType.Subscriptions -> if (mSubscriptions.size > 0) {
                    mType = type
                }
            }
            updateType()
            notifyDataSetChanged()
        }

        /**
         * Only chapter rows depend on the position, so the other lists skip the rebind.
         */
        fun updatePosition() {
            if (mType == AudioItemsAdapterType.Chapters) {
                notifyDataSetChanged()
            }
        }
    }
}
