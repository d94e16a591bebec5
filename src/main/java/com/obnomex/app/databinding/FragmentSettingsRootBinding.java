/*
 * Binds the main settings screen, whose root is a NestedScrollView. The bound views are twenty-two
 * AppCompatButton views, two SettingsDividerRootBinding includes, a TabLayout and two TabItem
 * entries, a text-size SeekBar with images, a title and three plain divider views, and a
 * ConstraintLayout, name TextView and profile ImageView for the user. inflate builds the view tree
 * from R.layout.fragment_settings_root and passes its root to bind, which resolves all
 * thirty-eight required ids one after another. bind either returns an instance with every field
 * set or throws for the first id it cannot find, so callers never receive a partly filled binding.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.obnomex.app.R;

public final class FragmentSettingsRootBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object bind received, cast to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatButton aboutTheAppButton;

  /**
   * A binding for an included layout rather than a View, so its own views are reached through it;
   * it is a separate instance from settingsLoginSeparator even though both share the type.
   */
  @NonNull
  public final SettingsDividerRootBinding bottomDivider;

  @NonNull
  public final AppCompatButton settingsAccessibilityStatement;

  @NonNull
  public final AppCompatButton settingsAutologin;

  @NonNull
  public final AppCompatButton settingsButton;

  @NonNull
  public final AppCompatButton settingsFeedback;

  @NonNull
  public final AppCompatButton settingsGeneralTerms;

  @NonNull
  public final AppCompatButton settingsGpSubscriptionLink;

  @NonNull
  public final AppCompatButton settingsGutscheins;

  @NonNull
  public final AppCompatButton settingsHelloMsg;

  @NonNull
  public final AppCompatButton settingsHelp;

  @NonNull
  public final AppCompatButton settingsImpressum;

  @NonNull
  public final AppCompatButton settingsInappMsg;

  @NonNull
  public final TextView settingsLabelDigitalSubscriber;

  @NonNull
  public final AppCompatButton settingsLogin;

  @NonNull
  public final SettingsDividerRootBinding settingsLoginSeparator;

  @NonNull
  public final AppCompatButton settingsLogout;

  @NonNull
  public final AppCompatButton settingsPayments;

  @NonNull
  public final AppCompatButton settingsPrivacy;

  @NonNull
  public final AppCompatButton settingsPrivacyConsent;

  @NonNull
  public final AppCompatButton settingsPushButton;

  @NonNull
  public final AppCompatButton settingsRecherche;

  @NonNull
  public final AppCompatButton settingsRestore;

  /**
   * The two TabItem fields after it are looked up on their own ids under the root, not taken from
   * this TabLayout, so each needs its own match.
   */
  @NonNull
  public final TabLayout settingsSection;

  @NonNull
  public final TabItem settingsSectionEdition;

  @NonNull
  public final TabItem settingsSectionEpaper;

  /**
   * The three seek bar dividers are typed as plain View, so a view of any class with the matching
   * id satisfies the lookup and no narrower cast is applied.
   */
  @NonNull
  public final View settingsSeekBarCenterDivider;

  @NonNull
  public final View settingsSeekBarLeftDivider;

  @NonNull
  public final View settingsSeekBarRightDivider;

  @NonNull
  public final ImageView settingsTextsizeLargeA;

  @NonNull
  public final SeekBar settingsTextsizeSeekbar;

  @NonNull
  public final ImageView settingsTextsizeSmallA;

  @NonNull
  public final TextView settingsTextsizeTitle;

  @NonNull
  public final AppCompatButton settingsUpdateMsg;

  @NonNull
  public final AppCompatButton settingsUserAccount;

  /**
   * Typed as ConstraintLayout, so the view under settings_user_info must be that class or a
   * subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final ConstraintLayout settingsUserInfo;

  @NonNull
  public final TextView settingsUserName;

  @NonNull
  public final ImageView userProfileIcon;

  /**
   * Private and called only from bind. Twenty-two parameters share the AppCompatButton type, so
   * swapping two of them in the call in bind would still compile but attach each field to the
   * wrong button; the argument order there must follow this list.
   */
  private FragmentSettingsRootBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatButton aboutTheAppButton,
      @NonNull SettingsDividerRootBinding bottomDivider,
      @NonNull AppCompatButton settingsAccessibilityStatement,
      @NonNull AppCompatButton settingsAutologin, @NonNull AppCompatButton settingsButton,
      @NonNull AppCompatButton settingsFeedback, @NonNull AppCompatButton settingsGeneralTerms,
      @NonNull AppCompatButton settingsGpSubscriptionLink,
      @NonNull AppCompatButton settingsGutscheins, @NonNull AppCompatButton settingsHelloMsg,
      @NonNull AppCompatButton settingsHelp, @NonNull AppCompatButton settingsImpressum,
      @NonNull AppCompatButton settingsInappMsg,
      @NonNull TextView settingsLabelDigitalSubscriber, @NonNull AppCompatButton settingsLogin,
      @NonNull SettingsDividerRootBinding settingsLoginSeparator,
      @NonNull AppCompatButton settingsLogout, @NonNull AppCompatButton settingsPayments,
      @NonNull AppCompatButton settingsPrivacy,
      @NonNull AppCompatButton settingsPrivacyConsent, @NonNull AppCompatButton settingsPushButton,
      @NonNull AppCompatButton settingsRecherche, @NonNull AppCompatButton settingsRestore,
      @NonNull TabLayout settingsSection, @NonNull TabItem settingsSectionEdition,
      @NonNull TabItem settingsSectionEpaper, @NonNull View settingsSeekBarCenterDivider,
      @NonNull View settingsSeekBarLeftDivider, @NonNull View settingsSeekBarRightDivider,
      @NonNull ImageView settingsTextsizeLargeA, @NonNull SeekBar settingsTextsizeSeekbar,
      @NonNull ImageView settingsTextsizeSmallA, @NonNull TextView settingsTextsizeTitle,
      @NonNull AppCompatButton settingsUpdateMsg, @NonNull AppCompatButton settingsUserAccount,
      @NonNull ConstraintLayout settingsUserInfo, @NonNull TextView settingsUserName,
      @NonNull ImageView userProfileIcon) {
    // Plain assignments with no checks; the non-null guarantee comes from bind, not from here.
    this.rootView = rootView;
    this.aboutTheAppButton = aboutTheAppButton;
    this.bottomDivider = bottomDivider;
    this.settingsAccessibilityStatement = settingsAccessibilityStatement;
    this.settingsAutologin = settingsAutologin;
    this.settingsButton = settingsButton;
    this.settingsFeedback = settingsFeedback;
    this.settingsGeneralTerms = settingsGeneralTerms;
    this.settingsGpSubscriptionLink = settingsGpSubscriptionLink;
    this.settingsGutscheins = settingsGutscheins;
    this.settingsHelloMsg = settingsHelloMsg;
    this.settingsHelp = settingsHelp;
    this.settingsImpressum = settingsImpressum;
    this.settingsInappMsg = settingsInappMsg;
    this.settingsLabelDigitalSubscriber = settingsLabelDigitalSubscriber;
    this.settingsLogin = settingsLogin;
    this.settingsLoginSeparator = settingsLoginSeparator;
    this.settingsLogout = settingsLogout;
    this.settingsPayments = settingsPayments;
    this.settingsPrivacy = settingsPrivacy;
    this.settingsPrivacyConsent = settingsPrivacyConsent;
    this.settingsPushButton = settingsPushButton;
    this.settingsRecherche = settingsRecherche;
    this.settingsRestore = settingsRestore;
    this.settingsSection = settingsSection;
    this.settingsSectionEdition = settingsSectionEdition;
    this.settingsSectionEpaper = settingsSectionEpaper;
    this.settingsSeekBarCenterDivider = settingsSeekBarCenterDivider;
    this.settingsSeekBarLeftDivider = settingsSeekBarLeftDivider;
    this.settingsSeekBarRightDivider = settingsSeekBarRightDivider;
    this.settingsTextsizeLargeA = settingsTextsizeLargeA;
    this.settingsTextsizeSeekbar = settingsTextsizeSeekbar;
    this.settingsTextsizeSmallA = settingsTextsizeSmallA;
    this.settingsTextsizeTitle = settingsTextsizeTitle;
    this.settingsUpdateMsg = settingsUpdateMsg;
    this.settingsUserAccount = settingsUserAccount;
    this.settingsUserInfo = settingsUserInfo;
    this.settingsUserName = settingsUserName;
    this.userProfileIcon = userProfileIcon;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsRootBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no container to build the root's layout parameters
    // from, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded; the inflater only uses parent to create fitting layout
    // parameters, and attaching happens below so it occurs exactly once.
    View root = inflater.inflate(R.layout.fragment_settings_root, parent, false);
    // When true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required id is missing, the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose descendants carry the required ids, including one inflated elsewhere;
   * the root itself must be a NestedScrollView for the final cast to succeed.
   */
  @NonNull
  public static FragmentSettingsRootBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block has two exits: the return at its end when every lookup succeeds, or a
    // break that skips to the throw after it with id left at the failing lookup.
    missingId: {
      id = R.id.about_the_app_button;
      // findChildViewById is generic, so assigning its result to AppCompatButton inserts a cast; a
      // view with this id but another class throws ClassCastException here instead of the
      // missing-view error.
      AppCompatButton aboutTheAppButton = ViewBindings.findChildViewById(rootView, id);
      if (aboutTheAppButton == null) {
        break missingId;
      }

      // Each step repeats the same three moves: set id, look up, break on null. A view added to
      // this method needs all three in that order, or its failure would be reported under the
      // previous id.
      id = R.id.bottom_divider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }
      // The included divider is found as a plain View and then wrapped at once by
      // SettingsDividerRootBinding.bind, so a failure inside that nested bind surfaces before the
      // remaining ids are checked.
      SettingsDividerRootBinding binding_bottomDivider = SettingsDividerRootBinding.bind(bottomDivider);

      id = R.id.settings_accessibility_statement;
      AppCompatButton settingsAccessibilityStatement = ViewBindings.findChildViewById(rootView, id);
      if (settingsAccessibilityStatement == null) {
        break missingId;
      }

      id = R.id.settings_autologin;
      AppCompatButton settingsAutologin = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutologin == null) {
        break missingId;
      }

      id = R.id.settings_button;
      AppCompatButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.settings_feedback;
      AppCompatButton settingsFeedback = ViewBindings.findChildViewById(rootView, id);
      if (settingsFeedback == null) {
        break missingId;
      }

      id = R.id.settings_general_terms;
      AppCompatButton settingsGeneralTerms = ViewBindings.findChildViewById(rootView, id);
      if (settingsGeneralTerms == null) {
        break missingId;
      }

      id = R.id.settings_gp_subscription_link;
      AppCompatButton settingsGpSubscriptionLink = ViewBindings.findChildViewById(rootView, id);
      if (settingsGpSubscriptionLink == null) {
        break missingId;
      }

      id = R.id.settings_gutscheins;
      AppCompatButton settingsGutscheins = ViewBindings.findChildViewById(rootView, id);
      if (settingsGutscheins == null) {
        break missingId;
      }

      id = R.id.settings_hello_msg;
      AppCompatButton settingsHelloMsg = ViewBindings.findChildViewById(rootView, id);
      if (settingsHelloMsg == null) {
        break missingId;
      }

      id = R.id.settings_help;
      AppCompatButton settingsHelp = ViewBindings.findChildViewById(rootView, id);
      if (settingsHelp == null) {
        break missingId;
      }

      id = R.id.settings_impressum;
      AppCompatButton settingsImpressum = ViewBindings.findChildViewById(rootView, id);
      if (settingsImpressum == null) {
        break missingId;
      }

      id = R.id.settings_inapp_msg;
      AppCompatButton settingsInappMsg = ViewBindings.findChildViewById(rootView, id);
      if (settingsInappMsg == null) {
        break missingId;
      }

      id = R.id.settings_label_digital_subscriber;
      TextView settingsLabelDigitalSubscriber = ViewBindings.findChildViewById(rootView, id);
      if (settingsLabelDigitalSubscriber == null) {
        break missingId;
      }

      id = R.id.settings_login;
      AppCompatButton settingsLogin = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogin == null) {
        break missingId;
      }

      id = R.id.settings_login_separator;
      View settingsLoginSeparator = ViewBindings.findChildViewById(rootView, id);
      if (settingsLoginSeparator == null) {
        break missingId;
      }
      // A second wrap with the same binding type; this one becomes the settingsLoginSeparator
      // field while the earlier one becomes bottomDivider, so the two must not be swapped in the
      // constructor call.
      SettingsDividerRootBinding binding_settingsLoginSeparator = SettingsDividerRootBinding.bind(settingsLoginSeparator);

      id = R.id.settings_logout;
      AppCompatButton settingsLogout = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogout == null) {
        break missingId;
      }

      id = R.id.settings_payments;
      AppCompatButton settingsPayments = ViewBindings.findChildViewById(rootView, id);
      if (settingsPayments == null) {
        break missingId;
      }

      id = R.id.settings_privacy;
      AppCompatButton settingsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacy == null) {
        break missingId;
      }

      id = R.id.settings_privacy_consent;
      AppCompatButton settingsPrivacyConsent = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacyConsent == null) {
        break missingId;
      }

      id = R.id.settings_push_button;
      AppCompatButton settingsPushButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushButton == null) {
        break missingId;
      }

      id = R.id.settings_recherche;
      AppCompatButton settingsRecherche = ViewBindings.findChildViewById(rootView, id);
      if (settingsRecherche == null) {
        break missingId;
      }

      id = R.id.settings_restore;
      AppCompatButton settingsRestore = ViewBindings.findChildViewById(rootView, id);
      if (settingsRestore == null) {
        break missingId;
      }

      id = R.id.settings_section;
      TabLayout settingsSection = ViewBindings.findChildViewById(rootView, id);
      if (settingsSection == null) {
        break missingId;
      }

      // TabItem lookups go through rootView like every other id, not through the settingsSection
      // view found just above.
      id = R.id.settings_section_edition;
      TabItem settingsSectionEdition = ViewBindings.findChildViewById(rootView, id);
      if (settingsSectionEdition == null) {
        break missingId;
      }

      id = R.id.settings_section_epaper;
      TabItem settingsSectionEpaper = ViewBindings.findChildViewById(rootView, id);
      if (settingsSectionEpaper == null) {
        break missingId;
      }

      // These three ids are used exactly as declared in R.id; renaming one in the layout without
      // matching it here makes R.id lack the name and the code no longer compiles.
      id = R.id.settingsSeekBarCenterDivider;
      View settingsSeekBarCenterDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarCenterDivider == null) {
        break missingId;
      }

      id = R.id.settingsSeekBarLeftDivider;
      View settingsSeekBarLeftDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarLeftDivider == null) {
        break missingId;
      }

      id = R.id.settingsSeekBarRightDivider;
      View settingsSeekBarRightDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarRightDivider == null) {
        break missingId;
      }

      id = R.id.settings_textsize_largeA;
      ImageView settingsTextsizeLargeA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeLargeA == null) {
        break missingId;
      }

      id = R.id.settings_textsize_seekbar;
      // Cast to SeekBar at assignment, so a SeekBar subclass in the layout still passes.
      SeekBar settingsTextsizeSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSeekbar == null) {
        break missingId;
      }

      id = R.id.settings_textsize_smallA;
      ImageView settingsTextsizeSmallA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSmallA == null) {
        break missingId;
      }

      id = R.id.settings_textsize_title;
      TextView settingsTextsizeTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeTitle == null) {
        break missingId;
      }

      id = R.id.settings_update_msg;
      AppCompatButton settingsUpdateMsg = ViewBindings.findChildViewById(rootView, id);
      if (settingsUpdateMsg == null) {
        break missingId;
      }

      id = R.id.settings_user_account;
      AppCompatButton settingsUserAccount = ViewBindings.findChildViewById(rootView, id);
      if (settingsUserAccount == null) {
        break missingId;
      }

      id = R.id.settings_user_info;
      ConstraintLayout settingsUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (settingsUserInfo == null) {
        break missingId;
      }

      id = R.id.settings_user_name;
      TextView settingsUserName = ViewBindings.findChildViewById(rootView, id);
      if (settingsUserName == null) {
        break missingId;
      }

      // This is the last lookup; only after it succeeds is the instance built, so no partially
      // bound object is returned.
      id = R.id.user_profile_icon;
      ImageView userProfileIcon = ViewBindings.findChildViewById(rootView, id);
      if (userProfileIcon == null) {
        break missingId;
      }

      // The cast to NestedScrollView happens only after all thirty-eight lookups pass; with a
      // different root class, every view can be found and bind still fails with
      // ClassCastException.
      return new FragmentSettingsRootBinding((NestedScrollView) rootView, aboutTheAppButton,
          binding_bottomDivider, settingsAccessibilityStatement, settingsAutologin, settingsButton,
          settingsFeedback, settingsGeneralTerms, settingsGpSubscriptionLink, settingsGutscheins,
          settingsHelloMsg, settingsHelp, settingsImpressum, settingsInappMsg,
          settingsLabelDigitalSubscriber, settingsLogin, binding_settingsLoginSeparator,
          settingsLogout, settingsPayments, settingsPrivacy, settingsPrivacyConsent,
          settingsPushButton, settingsRecherche, settingsRestore, settingsSection,
          settingsSectionEdition, settingsSectionEpaper, settingsSeekBarCenterDivider,
          settingsSeekBarLeftDivider, settingsSeekBarRightDivider, settingsTextsizeLargeA,
          settingsTextsizeSeekbar, settingsTextsizeSmallA, settingsTextsizeTitle, settingsUpdateMsg,
          settingsUserAccount, settingsUserInfo, settingsUserName, userProfileIcon);
    }
    // getResourceName turns the failed id into its full name in package:type/entry form, e.g.
    // "com.obnomex.app:id/settings_help", so the message names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is the failure type callers see for a missing view; for example, a
    // layout lacking settings_restore fails here after the twenty-two lookups before it succeed,
    // and the views after it are never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
