/*
 * Dialog fragment that builds a single-choice list of speed labels, marks the current speed and
 * sets the picked one on the running player. Speeds and labels are read fresh each time the dialog
 * is created, and the player is found through BaseMediaBrowserService.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obnomex.audio.R;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;

/**
 * Lets the user pick the playback speed from the supported speeds; the choice goes to the player
 * at once.
 */
public class PlayerSpeedFragment extends DialogFragment {

    public PlayerSpeedFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final float[] speeds = AudioPlayer.getSupportedSpeed(requireContext());
        final String[] labels = requireContext().getResources().getStringArray(R.array.p4p_audio_player_speed_string_values);
        // the labels belong to the speeds by index
        final String[] items = new String[Math.min(speeds.length, labels.length)];
        // Example: five speeds and four labels give four choices, so the fifth speed cannot be
        // picked.
        System.arraycopy(labels, 0, items, 0, items.length);

        // Starts from the default index and keeps it when no player runs or no speed matches.
        int checked = AudioPlayer.getDefaultSpeedIndex(requireContext());
        AudioPlayer player = BaseMediaBrowserService.getPlayer();
        if (player != null) {
            for (int i = 0; i < items.length; i++) {
                // The floats are compared exactly, so a rate that differs slightly from every
                // listed speed leaves the default marked.
                if (speeds[i] == player.getPlaybackRate()) {
                    checked = i;
                    break;
                }
            }
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle("Wiedergabegeschwindigkeit")
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AudioPlayer p = BaseMediaBrowserService.getPlayer();
                        // The player is looked up again on click instead of reusing the earlier
                        // one. An out-of-range index changes nothing.
                        if (p != null && which >= 0 && which < items.length) {
                            p.setPlaybackRate(speeds[which]);
                        }
                        // Every click closes the dialog, even when no player took the speed.
                        dismiss();
                    }
                })
                .create();
    }
}
