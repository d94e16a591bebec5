/*
 * Abstract activity base that shows every modal popup under the single fragment tag "modal" and
 * builds each popup from a Bundle of string keys. Back presses go first to a tagged popup that
 * handles them, then to the subclass's current fragment, and only then to the default behaviour.
 * hidePopups dismisses tagged dialog fragments and pops the back stack for other tagged fragments.
 * It also starts a companion app named in the app parameters, or opens its store page, and
 * forwards new intents to the tracking manager.
 */
package com.obnomex.app.gui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.app.AlertPopupFragment;
import com.obnomex.app.AlertWithLinksPopupFragment;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MissingIssueDownloadPopup;
import com.obnomex.app.WebViewDialogFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.AppsUtil;

import java.util.List;

public abstract class BaseActivity extends P4PBaseActivity implements BaseActivityPopupProvider {
    /**
     * This is the shared tag for every popup shown here. findFragmentByTag in onBackPressed
     * returns one fragment with it, and hidePopups matches it ignoring case.
     */
    public static final String MODAL_POPUP_FRAGMENT_TAG = "modal";

    public void hidePopups(boolean animation)
    {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments){
            if(f.getTag() != null && f.getTag().equalsIgnoreCase(MODAL_POPUP_FRAGMENT_TAG)){
                if (f instanceof BaseDialogFragment){
                    ((BaseDialogFragment) f).dismiss();
                } else {
                    // A tagged fragment that is not a BaseDialogFragment is removed by popping the
                    // top back stack entry immediately.
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }

        }
    }

    public abstract void showKiosk();

    public abstract void showSettings();

    public abstract boolean goToPreviousFragment();

    public abstract P4PBaseFragment getCurrentFragment();

    public void launchPlusAppOrStore()
    {
        // Any failure in the lookup chain or in starting the app is swallowed, so this call never
        // throws.
        try {
            String appIdentifier = App.get().getState().getP4PAppData().getParameters().getString("androidPlusApp");

            // A missing or empty parameter means no companion app is configured, so nothing
            // happens.
            if (appIdentifier == null || appIdentifier.length() == 0) return;

            AppsUtil.AppProps app = AppsUtil.getAppProps(getApplicationContext(), appIdentifier);

            // An installed app is started directly; otherwise the store is opened for that
            // identifier.
            if (app.isInstalled()) {
                app.startApp(this);
            } else {
                app.gotoStore(this,false);
            }
        }
        catch (final Throwable ignore)
        {
        }
    }

    @Override
    public void onBackPressed() {
        // A popup that isn't a BackPressHandler, or returns false, lets the press fall through to
        // the current fragment.
        Fragment popup = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
        if (popup instanceof BackPressHandler){
            if (((BackPressHandler) popup).handleBackPressed()) return;
        }
        P4PBaseFragment optFragment = getCurrentFragment();
        // Returning early skips super.onBackPressed, so a handled press neither closes the
        // activity nor pops the stack.
        if (optFragment != null && optFragment.handleBackPressed()) return;

        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Tracking sees each new intent after the platform handler has run.
        FAZTrackingManager.get().onNewIntent(this, intent);
    }

    @Override
    public void showAlertPopupFragment(String title, String subtitle)
    {
        // The two-argument form passes a null button, which leaves argButton out of the arguments.
        this.showAlertPopupFragment(title, subtitle, null);
    }

    public void showAlertPopupFragment(String title, String subtitle,String button)
    {
        Bundle args = new Bundle();
        // Null values are omitted, so the popup finds absent keys rather than null strings.
        if (title != null) args.putString("argTitle", title);
        if (subtitle != null) args.putString("argSubtitle", subtitle);
        if(button != null) args.putString("argButton", button);

        AlertPopupFragment fragment = new AlertPopupFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment.show(fragmentManager, MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showAlertPopupWithLinksFragment(String title, String subtitle)
    {
        Bundle args = new Bundle();
        if (title != null) args.putString("argTitle", title);
        if (subtitle != null) args.putString("argSubtitle", subtitle);

        AlertWithLinksPopupFragment fragment = new AlertWithLinksPopupFragment();
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment.show(fragmentManager, MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showInappWebView(String url,String title, String screenName, boolean showAsPopup)
    {
        if (url == null) return;

        WebViewDialogFragment fragment = new WebViewDialogFragment();

        Bundle args = new Bundle();
        args.putString("argUrl", url);
        // The popup flag is always written, so BaseDialogFragment.isPopupStyle reads this value
        // instead of its default of true.
        args.putBoolean(BaseDialogFragment.ARG_STYLE_POPUP, showAsPopup);
        // The title goes under argScreenName, while screenName is stored separately under
        // argTrackingScreenName.
        if (title != null) args.putString("argScreenName", title);
        // A null or empty screen name falls back to "Webview". For example, showInappWebView(url,
        // "Help", "", true) stores argTrackingScreenName = "Webview".
        if(screenName != null && screenName.length() > 0 ) args.putString("argTrackingScreenName",screenName);
        else args.putString("argTrackingScreenName","Webview");
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment.show(fragmentManager, MODAL_POPUP_FRAGMENT_TAG);
    }

    public void showInappWebViewWithContent(String content, String title, boolean showAsPopup)
    {
        if (content == null) return;

        WebViewDialogFragment fragment = new WebViewDialogFragment();

        Bundle args = new Bundle();
        // Inline content goes under argContent in place of a URL; unlike showInappWebView, no
        // tracking screen name is set.
        args.putString("argContent", content);
        args.putBoolean(BaseDialogFragment.ARG_STYLE_POPUP, showAsPopup);
        if (title != null) args.putString("argScreenName", title);

        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment.show(fragmentManager, MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showLoginFragment(boolean forceFinishApp){
        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        // The forceFinishApp flag travels under the key EXTRA_FROM_BUY_SCREEN.
        args.putBoolean("EXTRA_FROM_BUY_SCREEN", forceFinishApp);
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment.show(fragmentManager, MODAL_POPUP_FRAGMENT_TAG);
    }

    @Override
    public void showMissingIssueDownloadPopupFragment(Issue issue, String articleId, int pageId, boolean opensIssue) {
        // Without an issue no popup is shown. pageId and autoOpenIssue are always passed,
        // articleId only when non-null.
        if(issue == null) return;

        MissingIssueDownloadPopup missingIssueDownloadPopup = new MissingIssueDownloadPopup();
        Bundle args = new Bundle();
        args.putInt("documentId", issue.getId());
        if (articleId != null) args.putString("articleId", articleId);
        args.putInt("pageId",pageId);
        args.putBoolean("autoOpenIssue",opensIssue);

        missingIssueDownloadPopup.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        missingIssueDownloadPopup.show(fragmentManager,BaseActivity.MODAL_POPUP_FRAGMENT_TAG);
    }
}
