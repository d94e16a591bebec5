/*
 * Runs the app's main screen: a bottom navigation bar switches one container between kiosk,
 * library, Merkzettel, topic search and settings fragments, and a splash overlay covers it until
 * the app is ready. Each goTo method reuses a cached fragment, picks slide transitions from the
 * ordinals in getOrdinal, and swaps the container. Settings is added on top of the current
 * fragment instead of replacing it, and mPreviousFragmentOrdinal remembers what lay beneath so
 * back can return there. SplashLogicPass decides when the splash hides, and hiding it starts
 * onboarding or a pending migration. Deeplinks, saved state and event callbacks feed into the same
 * navigation methods.
 */
package com.obnomex.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.model.FAZPopupRatingManager;
import com.obnomex.app.policies.FAZDeeplinkPolicy;
import com.obnomex.app.policies.FAZIssueActionPolicy;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.settings.SettingsNavigationFragment;
import com.obnomex.app.tmgs.MerkzettelNavigationFragment;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, EvReceiver {

	/**
	 * Boolean extra checked in onNewIntent; it is removed only when articleToOpen is already set.
	 */
	public static String EXTRA_OPEN_ARTICLE_FROM_SEARCH = "EXTRA_OPEN_ARTICLE_FROM_SEARCH";

	/**
	 * Static, so it is shared by every instance; onResume opens it through the TMGSManager
	 * callback and then clears it.
	 */
	public static TMGSArticle articleToOpen;

	private static final String EXTRA_PLUS_APPID = "EXTRA_PLUS_APPID";
	private static final String EXTRA_PLUS_TOKEN = "EXTRA_PLUS_TOKEN";

	/**
	 * Bundle keys holding ordinals from getOrdinal, written in onSaveInstanceState and read in
	 * onCreate and onRestoreInstanceState.
	 */
	private static final String STATE_PREVIOUS_FRAGMENT = "previousFragment";
	private static final String STATE_CURRENT_FRAGMENT = "currentFragment";
	/**
	 * Identifies the onboarding result in onActivityResult; the result code itself is not checked.
	 */
	private static final int ONBOARDING_REQUEST_CODE = 4000;

	/**
	 * Tag given to the settings fragment when it is added; onBackPressed looks it up with the same
	 * literal value.
	 */
	public static final String SETTINGS_FRAGMENT_TAG = "settings";

	private View mMainView;
	private ViewGroup mNavigation;
	/**
	 * Cached fragments, created lazily by the getters and reused on every later navigation to the
	 * same screen.
	 */
	private KioskFragment mKioskFragment;
	private LibraryNavigationFragment mLibraryFragment;
	private MerkzettelNavigationFragment mMerkzettelFragment;
	private SettingsNavigationFragment mSettingsFragment;
	private ThemeSucheNavigationFragment mThemensucheFragment;
	private View mSplashView;
	/**
	 * Created once per activity instance in onResume; its constructor shows or hides the splash at
	 * once.
	 */
	private SplashLogicPass mSplashLogicPass;
	/**
	 * Ordinal of the screen that was current when settings opened. Every other navigation resets
	 * it to -1, so back only returns to a previous screen from settings.
	 */
	private int mPreviousFragmentOrdinal = -1;
	/**
	 * Navigation bar colour saved by showSplash and restored in spirit by onSplashHide; the value
	 * WHITE marks that no colour is saved.
	 */
	private int mNavigationBarColor = Color.WHITE;

    /**
     * Non-null while an animated splash hide is queued or running, which keeps a second animated
     * hide from starting; the animation's end action clears it.
     */
    protected volatile Runnable mHideSplashRun = null;
	/**
	 * App id passed to the last launchMigration, compared with the plusAppId in the
	 * migration-finished event.
	 */
	protected String mMigratedAppId = null;

	/**
	 * Returns the incoming fragment's transition. Settings or an unknown target slides up from the
	 * bottom, and leaving settings or an unknown screen gives no enter transition. Otherwise a
	 * higher ordinal enters from the right: library (1) to topic search (3) gives Slide(RIGHT),
	 * and search (3) to kiosk (0) gives Slide(LEFT).
	 */
	private Object createEnterTransition(P4PBaseFragment pPreviousFragment, P4PBaseFragment pCurrentFragment) {
		if (pPreviousFragment == null || pCurrentFragment == null)
			return null;
		int previousOrdinal = getOrdinal(pPreviousFragment);
		int targetOrdinal = getOrdinal(pCurrentFragment);

		if (targetOrdinal == 4 || targetOrdinal == -1) {
			return new Slide(Gravity.BOTTOM);
		}

		if (previousOrdinal == -1 || previousOrdinal == 4) {
			return null;
		}
		return previousOrdinal < targetOrdinal ? new Slide(Gravity.RIGHT) : new Slide(Gravity.LEFT);
	}

	/**
	 * Mirror of createEnterTransition for the outgoing fragment. Opening settings gives no exit,
	 * leaving settings slides it to the bottom. Otherwise library (1) to search (3) gives 1 > 3
	 * false, so Slide(LEFT), and the old screen leaves to the left while the new one enters from
	 * the right.
	 */
	private Object createExitTransition(P4PBaseFragment pPreviousFragment, P4PBaseFragment pCurrentFragment) {
		if (pPreviousFragment == null || pCurrentFragment == null)
			return null;
		int previousOrdinal = getOrdinal(pPreviousFragment);
		int targetOrdinal = getOrdinal(pCurrentFragment);

		if (targetOrdinal == 4 || targetOrdinal == -1)
			return null;

		if (previousOrdinal == -1 || previousOrdinal == 4) {
			return new Slide(Gravity.BOTTOM);
		}

		return previousOrdinal > targetOrdinal ? new Slide(Gravity.RIGHT) : new Slide(Gravity.LEFT);
	}

	@Override
	public P4PBaseFragment getCurrentFragment() {
		// Returns null when the container holds no fragment yet, which the callers check before
		// setting transitions.
		return (P4PBaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	/**
	 * A null group keeps whatever arguments the cached instance already had; a non-null one
	 * replaces them with the group id.
	 */
	private KioskFragment getKioskFragment(Group group) {
		if (mKioskFragment == null) {
			mKioskFragment = new KioskFragmentV2();
		}
		if (group != null) {
			Bundle arguments = new Bundle();
			arguments.putInt("argShowGroup", group.getGroupId());
			mKioskFragment.setArguments(arguments);
		}
		return mKioskFragment;
	}

	private LibraryNavigationFragment getLibraryFragment(FAZUserIssuesPolicy.GroupType type) {
		if (mLibraryFragment == null) {
			mLibraryFragment = new LibraryNavigationFragment();
		}
		if (type != null) {
			Bundle args = new Bundle();
			args.putSerializable("argShowGroupType", type);
			mLibraryFragment.setArguments(args);
		}
		return mLibraryFragment;
	}

	private MerkzettelNavigationFragment getMerkzettelFragment() {
		if (mMerkzettelFragment == null) {
			mMerkzettelFragment = new MerkzettelNavigationFragment();
		}
		return mMerkzettelFragment;
	}

	/**
	 * The order here sets the slide direction in the transition methods and is the value saved in
	 * state and passed to goToPreviousFragment. A null fragment fails every instanceof and gives
	 * -1.
	 */
	private int getOrdinal(P4PBaseFragment currentFragment) {
	    if (currentFragment instanceof KioskFragment) {
	        return 0;
        } else if (currentFragment instanceof LibraryNavigationFragment) {
            return 1;
        } else if (currentFragment instanceof MerkzettelNavigationFragment) {
            return 2;
        } else if (currentFragment instanceof ThemeSucheNavigationFragment) {
            return 3;
        } else if (currentFragment instanceof SettingsNavigationFragment) {
            return 4;
        }
        return -1;
    }

	private SettingsNavigationFragment getSettingsFragment(String subpageType) {
		if (mSettingsFragment == null) {
			mSettingsFragment = new SettingsNavigationFragment();
		}
		if (subpageType != null) {
			Bundle arguments = new Bundle();
			arguments.putString("argShowSubpageType", subpageType);
			mSettingsFragment.setArguments(arguments);
		}
		return mSettingsFragment;
	}

	private ThemeSucheNavigationFragment getThemenSucheFragment(ThemeSucheFragment.ThemeSucheScreenType type) {
		if (mThemensucheFragment == null) {
			mThemensucheFragment = new ThemeSucheNavigationFragment();
		}
		if (type != null) {
			Bundle arguments = new Bundle();
			arguments.putSerializable("ARG_SHOW_SCREEN_TYPE", type);
			mThemensucheFragment.setArguments(arguments);
		}
		return mThemensucheFragment;
	}

    /**
     * The bottom inset is reduced by the app's own navigation bar height. For example, a system
     * inset of 48 with a bar measured at 56 gives -8, which is clamped to 0.
     */
    private WindowInsets applyWindowInsets(View v, WindowInsets insets) {
	    // height is disregarded, so as to not overlap our own navigation bar
	    int bottomMargin = insets.getSystemWindowInsetBottom() - mNavigation.getMeasuredHeight();
	    if (bottomMargin < 0) bottomMargin = 0;
        // Only children that fit system windows receive the reduced insets. The returned value is
        // the last such child's result, or the untouched insets when no child qualifies.
        WindowInsets innerInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), bottomMargin);
        if (v instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) v;
            for (int i = 0; i < parentView.getChildCount(); i++) {
                final View child = parentView.getChildAt(i);
                if (child.getFitsSystemWindows())
                    insets = child.dispatchApplyWindowInsets(innerInsets);
            }
        }
        return insets;
    }

	/**
	 * Activates the icon and label of the item whose id matches and deactivates all others;
	 * passing -1 deactivates every item.
	 */
	private void setNavigationItemSelected(int viewId) {
		for (int i = 0; i < mNavigation.getChildCount(); i++) {
			View view = mNavigation.getChildAt(i);
			if (view instanceof LinearLayout) {
				LinearLayout genericItem = (LinearLayout)view;
				// assuming the layout has an icon as first child
				View icon = genericItem.getChildAt(0);
				icon.setActivated(genericItem.getId() == viewId);
				// assuming the layout as a text as second child
				View text = genericItem.getChildAt(1);
				text.setActivated(genericItem.getId() == viewId);
			}
		}
	}

	/**
	 * When kiosk is not showing, it replaces the container, optionally with transitions built from
	 * the current and target ordinals. When kiosk is already showing, the getter only refreshes
	 * its group argument. In both cases the issue auto-open policy is reset.
	 */
	public void goToKioskFragment(Group group, boolean animate) {

		if (!(getCurrentFragment() instanceof KioskFragment)) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			P4PBaseFragment previousFragment = getCurrentFragment();
			KioskFragment thisFragment = getKioskFragment(group);
			if (animate) {
				if (previousFragment != null) {
					getCurrentFragment().setExitTransition(createExitTransition(previousFragment, thisFragment));
				}
				thisFragment.setEnterTransition(createEnterTransition(previousFragment, thisFragment));
			}
			// Replacing leaves no screen beneath, so there is nothing for back to return to.
			mPreviousFragmentOrdinal = -1;
			// replace removes every fragment in the container, including a settings fragment added
			// on top, so leaving settings this way clears both layers.
			transaction.replace(R.id.main_container, thisFragment).commit();
			// A reused instance that still has a view is resumed by hand so it refreshes right
			// away; any exception there is printed and ignored.
			if (thisFragment.getView() != null) {
				try {
					thisFragment.onResume();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			setNavigationItemSelected(R.id.kiosk_button);
		} else {
			getKioskFragment(group);
			setNavigationItemSelected(R.id.kiosk_button);
		}
		FAZIssueActionPolicy policy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
		policy.resetAutoOpen();
	}

	/**
	 * Same steps as goToKioskFragment for the library screen; a non-null type replaces the group
	 * type argument of the cached fragment.
	 */
	public void goToLibraryFragment(boolean animate, FAZUserIssuesPolicy.GroupType type) {

		if (!(getCurrentFragment() instanceof LibraryNavigationFragment)) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			P4PBaseFragment previousFragment = getCurrentFragment();
			LibraryNavigationFragment thisFragment = getLibraryFragment(type);
			if (animate) {
				if (previousFragment != null) {
					getCurrentFragment().setExitTransition(createExitTransition(previousFragment, thisFragment));
				}
				thisFragment.setEnterTransition(createEnterTransition(previousFragment, thisFragment));
			}
			mPreviousFragmentOrdinal = -1;
			transaction.replace(R.id.main_container, thisFragment).commit();
			if (thisFragment.getView() != null) {
				try {
					thisFragment.onResume();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			setNavigationItemSelected(R.id.meine_ausgaben_button);
		} else {
			getLibraryFragment(type);
			setNavigationItemSelected(R.id.meine_ausgaben_button);
		}
		FAZIssueActionPolicy policy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
		policy.resetAutoOpen();
	}

	/**
	 * Same steps as goToKioskFragment, except the navigation item is selected outside the branch
	 * and the fragment takes no arguments.
	 */
	public void goToMerkzettelFragment(boolean animate) {

		if (!(getCurrentFragment() instanceof MerkzettelNavigationFragment)) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			P4PBaseFragment previousFragment = getCurrentFragment();
			MerkzettelNavigationFragment thisFragment = getMerkzettelFragment();
			if (animate) {
				if (previousFragment != null) {
					getCurrentFragment().setExitTransition(createExitTransition(previousFragment, thisFragment));
				}
				thisFragment.setEnterTransition(createEnterTransition(previousFragment, thisFragment));
			}
			mPreviousFragmentOrdinal = -1;
			transaction.replace(R.id.main_container, thisFragment).commit();
			if (thisFragment.getView() != null) {
				try {
					thisFragment.onResume();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
		setNavigationItemSelected(R.id.merkzettel_button);
		FAZIssueActionPolicy policy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
		policy.resetAutoOpen();
	}

	@Override
    public boolean goToPreviousFragment() {
        // Returns false unless settings is open, since mPreviousFragmentOrdinal is -1 otherwise.
        return goToPreviousFragment(mPreviousFragmentOrdinal, true);
    }

    /**
     * The flag is passed on as the animate argument of each goTo method. Ordinal -1 or any value
     * above 4 navigates nowhere and returns false.
     */
    protected boolean goToPreviousFragment(int ordinal, boolean addToBackStack) {
	    if (ordinal == 0) {
	        goToKioskFragment(null, addToBackStack);
	        return true;
        } else if (ordinal == 1) {
	        goToLibraryFragment(addToBackStack, null);
	        return true;
        } else if (ordinal == 2) {
	        goToMerkzettelFragment(addToBackStack);
	        return true;
        } else if (ordinal == 3) {
	        goToThemensucheFragment(addToBackStack, null);
	        return true;
        } else if (ordinal == 4) {
	        goToSettingsFragment(addToBackStack, null);
	        return true;
        }
        return false;
    }

	/**
	 * Settings is added over the current fragment under its tag, so the screen beneath gets no
	 * exit transition and stays in the container. Its ordinal is stored so back can restore it,
	 * and no navigation item is highlighted while settings is open.
	 */
	public void goToSettingsFragment(boolean animate, String subpageType) {

		if (!(getCurrentFragment() instanceof SettingsNavigationFragment)) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			P4PBaseFragment previousFragment = getCurrentFragment();
			SettingsNavigationFragment thisFragment = getSettingsFragment(subpageType);
			if (animate) {
				thisFragment.setEnterTransition(createEnterTransition(previousFragment, thisFragment));
			}
            // commit is asynchronous, so getCurrentFragment still returns the old screen when its
            // ordinal is read on the next line.
            transaction.add(R.id.main_container, thisFragment, SETTINGS_FRAGMENT_TAG).commit();
            mPreviousFragmentOrdinal = getOrdinal(previousFragment);
            if (thisFragment.getView() != null) {
				try {
					thisFragment.onResume();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			setNavigationItemSelected(-1);
		} else {
			getSettingsFragment(subpageType);
			setNavigationItemSelected(R.id.meine_ausgaben_button);
		}
		FAZIssueActionPolicy policy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
		policy.resetAutoOpen();
	}

	public void goToThemensucheFragment(boolean animate, ThemeSucheFragment.ThemeSucheScreenType type) {

		if (!(getCurrentFragment() instanceof ThemeSucheNavigationFragment)) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			P4PBaseFragment previousFragment = getCurrentFragment();
			ThemeSucheNavigationFragment thisFragment = getThemenSucheFragment(type);
			if (animate) {
				if (previousFragment != null) {
					getCurrentFragment().setExitTransition(createExitTransition(previousFragment, thisFragment));
				}
				thisFragment.setEnterTransition(createEnterTransition(previousFragment, thisFragment));
			}
			mPreviousFragmentOrdinal = -1;
			transaction.replace(R.id.main_container, thisFragment).commit();
			if (thisFragment.getView() != null) {
				try {
					thisFragment.onResume();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
			setNavigationItemSelected(R.id.themensuche_button);
		} else {
			getThemenSucheFragment(type);
			setNavigationItemSelected(R.id.themensuche_button);
		}
		FAZIssueActionPolicy policy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
		policy.resetAutoOpen();
	}

	/**
	 * Returns true only when the deeplink policy reports it handled the intent's data; a missing
	 * intent, missing data or a null policy result gives false.
	 */
	public boolean handleDeeplink(Intent intent) {
		if (intent == null)
			return false;
		Uri data = intent.getData();

		if (data == null) {
			return false;
		}
		Boolean result = FAZApp.get().getDeeplinkPolicy().handleDeeplink(this, data);
		if (result != null) {
			return result;
		} else {
			return false;
		}
	}

	/**
	 * Without animation the splash is hidden at once and its alpha reset to 1, so the next
	 * showSplash is opaque. With animation, a runnable on the UI thread fades it over 1000 ms and
	 * only then hides it and resumes the current fragment.
	 */
	public void hideSplash(boolean animated) {
		if (!animated) {
			mSplashView.setVisibility(View.INVISIBLE);
			mSplashView.setAlpha(1f);
			if (onSplashHide()) {
				getCurrentFragment().onResume();
			}
		} else if (mHideSplashRun == null) {
		    mHideSplashRun = new Runnable() {
				@Override
				public void run() {
					// Skips the fade when the splash is already gone or has no view.
					if (mSplashView != null && mSplashView.getVisibility() == View.VISIBLE) {
						boolean shouldResume = onSplashHide();
						ViewCompat.animate(mSplashView).setDuration(1000).alpha(0)
								.withEndAction(new Runnable() {
									@Override
									public void run() {
										mSplashView.setVisibility(View.INVISIBLE);
										mSplashView.setAlpha(1f);
										mHideSplashRun = null;
										if (shouldResume && getCurrentFragment() != null) {
											getCurrentFragment().onResume();
										}
									}
								});
					}
				}
			};
			runOnUiThread(mHideSplashRun);
		}
	}

	/**
	 * Registers for the finished event before starting the migration so the result cannot be
	 * missed. The extras are removed so that onSplashHide and onActivityResult do not start the
	 * same migration again. All issue types are then set to html.
	 */
	protected void launchMigration(Intent intent, String plusappid, String plustoken) {
		mMigratedAppId = plusappid;
		EV.register("evPlusMigrationFinished", this);
		FAZApp.get().getMigrationPolicy().migrateFromPlusApp(plusappid, plustoken);
		intent.removeExtra(EXTRA_PLUS_APPID);
		intent.removeExtra(EXTRA_PLUS_TOKEN);

		FAZApp.get().getFAZUserIssuesPolicy().setIssueDefaultType("html");
		FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", FAZUserIssuesPolicy.GroupType.FAZGroup);
		FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", FAZUserIssuesPolicy.GroupType.WOCHEGroup);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ONBOARDING_REQUEST_CODE && getIntent() != null && getIntent().getStringExtra(EXTRA_PLUS_APPID) != null) {
			String plusappid = getIntent().getStringExtra(EXTRA_PLUS_APPID);
			String plustoken = getIntent().getStringExtra(EXTRA_PLUS_TOKEN);
			launchMigration(getIntent(), plusappid, plustoken);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (ConsentManager.get().onBackPressed()) {
			return;
		}
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings");
		if (fragment != null && fragment instanceof BackPressHandler) {
			if (((BackPressHandler) fragment).handleBackPressed()) {
				return;
			} else if (goToPreviousFragment(mPreviousFragmentOrdinal, true))
				return;
		}
		P4PBaseFragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment.handleBackPressed())
			return;

		if (!(getCurrentFragment() instanceof KioskFragment))
			goToKioskFragment(null, true);
		else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.kiosk_button:
				goToKioskFragment(null, true);
				FAZTrackingManager.get().trackMenuAction("Kiosk");
				break;
			case R.id.meine_ausgaben_button:
				goToLibraryFragment(true, null);
				FAZTrackingManager.get().trackMenuAction("Meine Ausgaben");
				break;
			case R.id.merkzettel_button:
				goToMerkzettelFragment(true);
				FAZTrackingManager.get().trackMenuAction("Merkzettel");
				break;
			case R.id.themensuche_button:
				goToThemensucheFragment(true, null);
				FAZTrackingManager.get().trackMenuAction("Themensuche");
				break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class);
		setContentView(R.layout.activity_main);
		Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility( decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		if (isSmartphoneUi()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        mNavigation = findViewById(R.id.main_navigation);
        mMainView = findViewById(R.id.content);
        mMainView.setOnApplyWindowInsetsListener(this::applyWindowInsets);

		findViewById(R.id.kiosk_button).setOnClickListener(this);
		findViewById(R.id.meine_ausgaben_button).setOnClickListener(this);
		findViewById(R.id.merkzettel_button).setOnClickListener(this);
		findViewById(R.id.themensuche_button).setOnClickListener(this);

		mSplashView = findViewById(R.id.main_splash);

		// A handled deeplink does its own navigation, so the default start screen is skipped.
		if (handleDeeplink(getIntent())) {
			return;
		}

		// Restored state reopens the saved screen without animation; with no saved state, or an
		// ordinal of -1, kiosk opens.
		int startFragment = -1;
		if (savedInstanceState != null) {
            mPreviousFragmentOrdinal = savedInstanceState.getInt(STATE_PREVIOUS_FRAGMENT, -1);
            startFragment = savedInstanceState.getInt(STATE_CURRENT_FRAGMENT, -1);
        }
		if (startFragment != -1) {
			goToPreviousFragment(startFragment, false);
		} else {
			goToKioskFragment(null, false);
		}
    }

	@Override
	protected void onDestroy() {
        super.onDestroy();
        ConsentManager.get().dispose();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleDeeplink(intent);
		if (intent != null && intent.getStringExtra(EXTRA_PLUS_APPID) != null) {
			String plusappid = intent.getStringExtra(EXTRA_PLUS_APPID);
			String plustoken = intent.getStringExtra(EXTRA_PLUS_TOKEN);
			launchMigration(intent, plusappid, plustoken);
		} else if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_ARTICLE_FROM_SEARCH, false)) {
		    if (articleToOpen != null) {
				intent.removeExtra(EXTRA_OPEN_ARTICLE_FROM_SEARCH);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
            mPreviousFragmentOrdinal = savedInstanceState.getInt(STATE_PREVIOUS_FRAGMENT, -1);
            int startFragment = savedInstanceState.getInt(STATE_CURRENT_FRAGMENT, -1);
            if (startFragment != -1) {
                goToPreviousFragment(startFragment, false);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mSplashLogicPass == null)
			mSplashLogicPass = new SplashLogicPass();
		if (articleToOpen != null) {
			TMGSManager.get().getAppCallback().articleClicked(getCurrentFragment(), articleToOpen);
			articleToOpen = null;
		}

		EV.register("EV_NEW_TM_HITS_COUNT", this);
		EV.register("evAppInitDone", this);

		FAZApp.get().getAccessPolicy().checkTrialMessage();

		AudioActivityCompat.onResumeAudioActivity(this);
		ConsentManager.get().loadConsentView(this);
		((FAZDeeplinkPolicy)App.get().getDeeplinkPolicy()).handlePendingDeeplink();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putInt(STATE_CURRENT_FRAGMENT, getOrdinal(getCurrentFragment()));
			outState.putInt(STATE_PREVIOUS_FRAGMENT, mPreviousFragmentOrdinal);
		}
	}

	/**
	 * Sets dark status bar icons in day mode and light ones in night mode, and does the same for
	 * the navigation bar on API 26 and later. It then restores the navigation bar colour and
	 * clears the saved marker. Onboarding, when due, takes priority over a migration from the
	 * launch intent. The true result makes hideSplash resume the current fragment.
	 */
	protected boolean onSplashHide() {
		Window window = getWindow();
		View decorView = window.getDecorView();
		int visibility = decorView.getSystemUiVisibility();
		if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
			visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		else
			visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		if (Build.VERSION.SDK_INT >= 26) {
			if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
				visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			else
				visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		}
		decorView.setSystemUiVisibility(visibility);

		int color = ContextCompat.getColor(this, R.color.navigation_bar_background_color);
		if (window.getNavigationBarColor() != color) {
			window.setNavigationBarColor(color);
		}
		mNavigationBarColor = Color.WHITE;

		// A migration request carried by the launch intent starts only once the splash is gone.
		// launchMigration removes the extras, so later splash hides do not start it again.
		// Onboarding comes first; onActivityResult then starts a pending migration.
		if (FAZApp.get().shouldShowOnbarding()) {
			startActivityForResult(new Intent(this, OnboardingActivity.class), ONBOARDING_REQUEST_CODE);
		} else if (getIntent() != null && getIntent().getStringExtra(EXTRA_PLUS_APPID) != null) {
			String plusappid = getIntent().getStringExtra(EXTRA_PLUS_APPID);
			String plustoken = getIntent().getStringExtra(EXTRA_PLUS_TOKEN);
			launchMigration(getIntent(), plusappid, plustoken);
		}
		return true;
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

	public void showArchive(FAZUserIssuesPolicy.GroupType type) {
		goToLibraryFragment(true, type);
	}

	@Override
	public void showKiosk() {
		goToKioskFragment(null, true);
	}

	public void showKiosk(Group group) {
		goToKioskFragment(group, true);
	}

	@Override
	public void showSettings() {
		goToSettingsFragment(true, null);
		FAZTrackingManager.get().trackMenuAction("Settings");
	}

	/**
	 * Shows the splash with light status bar icons, sets light navigation bar icons on API 26 and
	 * later, and gives the navigation bar the splash colour. The window's colour is saved only
	 * while the marker is WHITE, so repeated calls keep the first saved colour.
	 */
	public void showSplash() {
		mSplashView.setVisibility(View.VISIBLE);
        Window window = getWindow();
        View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        visibility |= Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
        decorView.setSystemUiVisibility(visibility);
        if (mNavigationBarColor == Color.WHITE)
            mNavigationBarColor = window.getNavigationBarColor();

        int color = ContextCompat.getColor(this, R.color.splash_background);
        // The check compares the saved colour with the splash colour, not the window's current
        // colour.
        if (mNavigationBarColor != color) {
            window.setNavigationBarColor(color);
        }
    }

	public boolean splashDisplayed() {
		return mSplashView.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean uiEvent(String type, final Object data) {
		if (!canHandleUIEvent())
			return false;

		if (type.equals("evAppInitDone")) {
		    // The rating manager is configured from the app parameters; optString returns an empty
		    // string for a missing key. Notification permission is requested only when the state
		    // is up to date and notifications are off.
		    if (data instanceof AppState) {
                JSONObject params = ((AppState) data).getP4PAppData().getParameters();

                FAZPopupRatingManager mRatingManager = new FAZPopupRatingManager(this);
                mRatingManager.setDisabled(params.optString(P4PPopupRatingManager.P4P_PARAM_DISABLED));
                mRatingManager.setShowThresholdTime(params.optString(P4PPopupRatingManager.P4P_PARAM_SHOW_THRESHOLD));
                mRatingManager.setRemindThresholdTime(params.optString(P4PPopupRatingManager.P4P_PARAM_SHOW_REMIND_THRESHOLD));
                mRatingManager.setSkipThresholdTime(params.optString(P4PPopupRatingManager.P4P_PARAM_SHOW_SKIP_THRESHOLD));

                P4PPopupRatingManager.init(this, mRatingManager);

                AppState state = (AppState) data;
                if (state.isUpToDate()) {
                    if (!App.get().getNotificationsPolicy().areNotificationsEnabled()) {
                    	App.get().getNotificationsPolicy().requestNotificationsPermission(this);
                    }
                }
            }
        } else if (type.equals("evPlusMigrationFinished") && data != null) {
			HashMap<String, Object> result = (HashMap<String, Object>) data;
			String appId = (String) result.get("plusAppId");
			// Results for any other app id are ignored. Success shows a plain message; failure
			// offers cancel, opening the other app or its store page, or a feedback mail to the
			// address in the migrationEmail parameter.
			if (appId != null && appId.equals(mMigratedAppId)) {
				Boolean success = (Boolean) result.get("result");
				if (success) {
					App.get().popups().newMsg(R.string.migration_success).setNeutralBtn(getString(R.string.ok), null).show();
				} else {
					App.get().popups().newMsg(R.string.migration_failure)
							.setPositiveBtn(R.string.cancel, null)
							.setNegativeBtn(R.string.migration_goto_plus_app, new UIRunnableAction() {
								@Override
								public void runAction() {
									launchPlusAppOrStore();
								}
							})
							.setNeutralBtn(getString(R.string.info_feedback_button), new UIRunnableAction() {
								@Override
								public void runAction() {
									FAZApp.get().sendFeedback(App.get().getState().getP4PAppData().getParameters().optString("migrationEmail"), getString(R.string.migration_additional_info, mMigratedAppId));
								}
							})
							.show();
				}
			}
		}
		return true;
	}

	/**
	 * Listens for app init, document access and user id events, and checks readiness whenever a
	 * batch of them arrives. The constructor hides the splash at once if everything is already
	 * ready, and otherwise shows it.
	 */
	private class SplashLogicPass extends EventAccumulator {

		protected boolean mAppStateLoaded = false, mUserIdEstablished = false, mAccessModelLoaded = false;

		public SplashLogicPass() {
			super(1000, "evAppInitDone", "evDocAccessUpdated", "evUserIdEstablished");
			if (conditionsMet()) {
				hideSplash(false);
            } else {
				showSplash();
            }
		}

		/**
		 * The flags are recomputed on each call, so the result reflects the current state rather
		 * than which events arrived.
		 */
		protected boolean conditionsMet() {
			mAppStateLoaded = App.get().getState() != null;
			mUserIdEstablished = App.get().getUserIdPolicy().getUserId() != null;
			mAccessModelLoaded = App.get().getAccessPolicy().getAccessModel() != null;
			return mAppStateLoaded && mUserIdEstablished && mAccessModelLoaded;
		}

		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> accumulatedEvents) {
			// Once ready, it fades the splash, stops listening and initialises TMGS; the immediate
			// hide in the constructor does not initialise TMGS.
			if (conditionsMet()) {
				hideSplash(true);
				setInactive();
				FAZApp.get().initTmgs();
			}
		}
	}

}
