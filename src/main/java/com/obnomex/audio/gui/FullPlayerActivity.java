/*
 * Hosts the full-screen player fragment and ties the activity's lifecycle to AudioActivityCompat,
 * with subclasses naming the media browser service class. onCreate sets the layout, registers the
 * activity with that service, and adds the fragment under the tag "fullPlayer" unless one is
 * already there; start, resume, stop and destroy are each passed on to the matching
 * AudioActivityCompat call.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.BaseMediaBrowserService;

public abstract class FullPlayerActivity extends AppCompatActivity {

    protected abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();

    /**
     * Subclasses may return another fragment here; returning null makes onCreate finish the
     * activity.
     */
    protected Fragment createFullPlayerFragment() {
        return new FullPlayerFragment();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p4p_audio_activity_full_player);

        Fragment fullPlayerFragment = createFullPlayerFragment();
        if (fullPlayerFragment == null) {
            finish();
        }

        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, getBrowserServiceClass(), null, null);

        // After the activity is recreated, the fragment manager restores the old fragment under
        // this tag, so adding another would show the player twice.
        if (fullPlayerFragment != null && getSupportFragmentManager().findFragmentByTag("fullPlayer") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.p4p_audio_fullPlayerContainer, fullPlayerFragment, "fullPlayer")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {

        // Runs before super.onDestroy, so the audio teardown still sees a live activity.
        AudioActivityCompat.onDestroyAudioActivity(this);

        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        AudioActivityCompat.onResumeAudioActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioActivityCompat.onStopAudioActivity(this);
    }
}
