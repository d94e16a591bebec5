/*
 * Hosts the full-screen reader search inside a SearchNavigationFragment that the layout declares
 * under the tag "READER_SEARCH". Intent extras, both the launching intent and later ones, are
 * passed to that fragment as arguments, and back and settings navigation go through its stack.
 * Audio playback support is hooked into create, start, resume and stop through
 * AudioActivityCompat.
 */
package com.obnomex.app.pdfreader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obnomex.app.R;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.settings.SettingsRootFragment;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.p4p.core.P4PBaseFragment;

public class ReaderSearchActivity extends BaseActivity {


    private SearchNavigationFragment mNavigationFragment;

    @Override
    public P4PBaseFragment getCurrentFragment() {
        return mNavigationFragment;
    }

    @Override
    public boolean goToPreviousFragment() {
        // The fragment stack gets the back press first; when it has nothing to pop, the activity
        // closes. Either way the press counts as handled.
        if (mNavigationFragment.handleBackPressed()){
            return true;
        }
        finish();
        return true;
    }


    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_reader_search);

        // The fragment must already exist in the layout inflated just above; it is looked up by
        // tag and not created here.
        mNavigationFragment = (SearchNavigationFragment) getSupportFragmentManager().findFragmentByTag("READER_SEARCH");

        if (getIntent() != null) {
            mNavigationFragment.setArguments(getIntent().getExtras());
        }

        // Smartphones are fixed to portrait; larger screens keep the default orientation.
        if (isSmartphoneUi()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        AudioActivityCompat.onCreateAudioActivity(this, state, FAZMediaBrowserService.class);

    }

    /**
     * Left empty, so this activity never switches to the kiosk.
     */
    @Override
    public void showKiosk() {

    }

    @Override
    public void showSettings() {
        SettingsRootFragment rootSettingsFragment = new SettingsRootFragment();
        // Settings open on top of the current search screen, so back returns to the search.
        mNavigationFragment.pushFragment(rootSettingsFragment, mNavigationFragment.getCurrentFragment(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // Extras from a new intent replace the fragment's arguments and, through its
            // setArguments, the search fragment's.
            mNavigationFragment.setArguments(intent.getExtras());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AudioActivityCompat.onResumeAudioActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AudioActivityCompat.onStopAudioActivity(this);
    }


}
