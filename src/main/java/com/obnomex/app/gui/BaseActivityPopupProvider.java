/*
 * Callers request popups by data alone: texts for the two alerts, a URL with screen names and a
 * style flag for the web view, a flag for login, and an issue with article and page for the
 * download prompt.
 */
package com.obnomex.app.gui;

import com.obnomex.p4p.model.Issue;

/**
 * Popups that an activity shows on behalf of its fragments and policies.
 */
public interface BaseActivityPopupProvider {

    void showAlertPopupFragment(String title, String subtitle);

    void showAlertPopupWithLinksFragment(String title, String subtitle);

    void showInappWebView(String url, String screenName, String trackingScreenName, boolean isStylePopup);

    void showLoginFragment(boolean forceFinishApp);

    void showMissingIssueDownloadPopupFragment(Issue issue, String articleId, int pageId, boolean opensIssue);
}
