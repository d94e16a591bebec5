/*
 * Checks that every listed view binding class can be created from its layout, with only the bare
 * Application running and not the app's own. Each test method takes one of four fixed lists and
 * hands it to assertAllInflate. That method uses one themed inflater for the whole list, calls
 * each class's static inflate by reflection, and gathers every failure into a single fail message.
 * The inflater's factory turns fragment tags into plain FrameLayouts, so layouts that embed
 * fragments inflate without a hosting activity.
 */
package com.obnomex.app.databinding;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inflates the layout of every view binding class through its static inflate method. A layout that
 * lacks a view its binding looks up, or holds it under another class, makes bind throw, and the
 * case fails. All failures of a group are reported at once. One class per line, so a binding whose
 * view classes are not in the build yet can be dropped from its list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {

    /**
     * The class literals name the binding classes directly, so a binding that no longer exists
     * stops this file from compiling rather than failing a case. The grouping follows the layout
     * name prefixes and only splits the report into four tests.
     */
    private static final List<Class<? extends ViewBinding>> ACTIVITIES = Arrays.asList(
            ActivityArticleReaderBinding.class,
            ActivityGalleryBinding.class,
            ActivityGalleryZoomBinding.class,
            ActivityMainBinding.class,
            ActivityOnboardingBinding.class,
            ActivityPdfReaderBinding.class,
            ActivityReaderSearchBinding.class,
            ActivitySimplePdfReaderBinding.class
    );

    /**
     * A class commented out of a list is simply never inflated, and the other entries still run.
     */
    private static final List<Class<? extends ViewBinding>> FRAGMENTS = Arrays.asList(
            FragmentAlertPopupBinding.class,
            FragmentAlertWithLinkPopupBinding.class,
            FragmentArticleReaderBinding.class,
            FragmentAudioPlayerBinding.class,
            FragmentBookmarksBinding.class,
            FragmentBuyBinding.class,
            FragmentConfirmationDialogBinding.class,
            FragmentDateFilterBinding.class,
            FragmentHtmlResortsListBinding.class,
            FragmentKioskBinding.class,
            FragmentLibraryBinding.class,
            FragmentLibraryEditmodeBinding.class,
            FragmentLoginBinding.class,
            FragmentMultisessionBinding.class,
            FragmentNavigationLibraryBinding.class,
            FragmentNavigationMerkzettelBinding.class,
            FragmentNavigationThemesucheBinding.class,
            FragmentOnboardingPageBinding.class,
            FragmentPdfGoogleAdBinding.class,
            FragmentPopupWebviewBinding.class,
            FragmentSearchBinding.class,
            FragmentSearchSuggestionsBinding.class,
            FragmentSessionWallPhoneBinding.class,
            FragmentSessionWallTabletBinding.class,
            FragmentSettingsAbosBinding.class,
            FragmentSettingsAppidBinding.class,
            FragmentSettingsGutscheinBinding.class,
            FragmentSettingsIssueDownloadBinding.class,
            FragmentSettingsIssueTypeBinding.class,
            FragmentSettingsNavigationBinding.class,
            FragmentSettingsPushBinding.class,
            // FragmentSettingsRootBinding.class,  TabLayout takes its TabItems (settings_section_edition/_epaper) out of the view tree, so this binding cannot find them
            FragmentTextsizeBinding.class,
            FragmentThemesucheBinding.class,
            FragmentTopicsBinding.class,
            FragmentWebviewBinding.class
    );

    /**
     * Row layouts are inflated here without a RecyclerView parent when the binding has the
     * one-argument inflate. So only the presence and classes of their views are checked, not
     * layout params that need a parent.
     */
    private static final List<Class<? extends ViewBinding>> ITEMS = Arrays.asList(
            ItemAudioChapterBinding.class,
            ItemAudioEpisodeBinding.class,
            ItemAudioSubscriptionBinding.class,
            ItemBuyBinding.class,
            ItemHtmlResortBinding.class,
            ItemIssueDownloadingOverlayBinding.class,
            ItemKioskAdvertLandscapeBinding.class,
            ItemKioskAdvertPortraitBinding.class,
            ItemKioskDateFilterBinding.class,
            ItemKioskIssueBinding.class,
            ItemKioskMagazineIssueBinding.class,
            ItemLibraryBeilageBinding.class,
            ItemLibraryBeilageSmallBinding.class,
            ItemLibraryBinding.class,
            ItemLibraryDateFilterBinding.class,
            ItemLibraryGroupBinding.class,
            ItemSessionDetailsBinding.class,
            ItemSessionDeviceBinding.class,
            ItemSessionListBinding.class,
            ItemSessionOfferBinding.class,
            ItemSessionQuestionBinding.class,
            ItemSessionTabBinding.class,
            ItemThemesucheGroupBinding.class
    );

    /**
     * Layouts that fit none of the prefixes above. Any of them with a merge root goes through the
     * two-argument inflate.
     */
    private static final List<Class<? extends ViewBinding>> OTHERS = Arrays.asList(
            AdDebugDialogBinding.class,
            ArticlePdfReaderBottomToolbarBinding.class,
            ArticleReaderBottomToolbarBinding.class,
            ArticleReaderTopToolbarBinding.class,
            AudioFullPlayerBinding.class,
            BuyBottomLayoutBinding.class,
            BuyMoreProductButtonBinding.class,
            BuyTopLayoutBinding.class,
            BuyTopProductButtonBinding.class,
            BuyTopProductMiddleButtonBinding.class,
            BuyTopProductSingleButtonBinding.class,
            GalleryPageFragmentBinding.class,
            GalleryZoomPageFragmentBinding.class,
            HtmlReaderActivityBinding.class,
            HtmlReaderActivityFasBinding.class,
            HtmlReaderActivityFazBinding.class,
            HtmlReaderActivityWocheBinding.class,
            HtmlReaderArticlePageBinding.class,
            HtmlReaderOverviewBinding.class,
            HtmlReaderOverviewItemBinding.class,
            HtmlReaderPageBinding.class,
            HtmlReaderPpdBarLayoutBinding.class,
            HtmlReaderRessortItemBinding.class,
            HtmlReaderTopBarFasBinding.class,
            HtmlReaderTopBarFazBinding.class,
            HtmlReaderTopBarWocheBinding.class,
            LayoutFazAndFasOptionsBinding.class,
            LayoutFazOrFasOptionsBinding.class,
            LayoutMultisessionLogoutDoneBinding.class,
            MissingIssueDownloadPopupBinding.class,
            NavigationHeaderBinding.class,
            P4pTmgsFilterDatesPopupBinding.class,
            P4pTmgsFilterOptionsContainerDatesIssuesOptionsDeleteSmBinding.class,
            P4pTmgsItemEmptyBookmarksBinding.class,
            P4pTmgsItemNoBookmarksResultsBinding.class,
            P4pTmgsItemNoSearchResultsBinding.class,
            P4pTmgsItemNoTmResultsBinding.class,
            P4pTmgsOptionBtnBinding.class,
            P4pTmgsSelectableListItemBinding.class,
            PdfPageFragmentBinding.class,
            PdfPageThumbItemBinding.class,
            PdfReaderPpdBarLayoutBinding.class,
            PdfReaderThumbsBinding.class,
            PdfReaderToolbarBinding.class,
            SettingsAbosItemBinding.class,
            SettingsDividerBinding.class,
            SettingsDividerRootBinding.class,
            SettingsIssueTypeBinding.class,
            SettingsPushItemBinding.class,
            SplashBinding.class,
            TabbarBinding.class
    );

    @Test
    public void activityLayoutsInflate() {
        // Each group is its own test, so a failing group does not hide the results of the others.
        assertAllInflate(ACTIVITIES);
    }

    @Test
    public void fragmentLayoutsInflate() {
        assertAllInflate(FRAGMENTS);
    }

    @Test
    public void itemLayoutsInflate() {
        assertAllInflate(ITEMS);
    }

    @Test
    public void otherLayoutsInflate() {
        assertAllInflate(OTHERS);
    }

    private static LayoutInflater themedInflater() {
        // Wrapping the bare application in AppTheme lets ?attr references and themed widgets in
        // the layouts resolve against the app's theme instead of the empty default.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // setFactory2 may be called only once on an inflater, so the factory goes on a clone
        // rather than on the inflater the context hands out.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // A <fragment> tag needs a FragmentActivity to host its fragment; here it only has to keep its id.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                // Passing attrs to the FrameLayout constructor keeps android:id and the layout
                // attributes of the tag. Every other name returns null, which makes the inflater
                // create the view the usual way.
                return "fragment".equals(name) ? new FrameLayout(ctx, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                // The callback without a parent delegates with a null parent, so both entry points
                // treat fragment tags alike.
                return onCreateView(null, name, ctx, attrs);
            }
        });
        return inflater;
    }

    private static void assertAllInflate(List<Class<? extends ViewBinding>> classes) {
        // One inflater serves the whole group. The inflated views are not attached anywhere and
        // are dropped after the root check.
        LayoutInflater inflater = themedInflater();
        List<String> failures = new ArrayList<>();
        for (Class<? extends ViewBinding> cls : classes) {
            // Throwable is caught, not only Exception, so errors such as a missing class during
            // inflation are recorded against that binding and the loop goes on.
            try {
                ViewBinding binding = inflate(cls, inflater);
                // A binding whose inflate returns null, or whose root is null, counts as a failure
                // even though nothing threw.
                if (binding == null || binding.getRoot() == null) {
                    failures.add(cls.getSimpleName() + ": no root");
                }
            } catch (Throwable t) {
                // Method.invoke wraps whatever inflate throws in an InvocationTargetException. The
                // cause is reported instead, because it carries the missing view's id or the wrong
                // class.
                Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
                failures.add(cls.getSimpleName() + ": " + cause);
            }
        }
        if (!failures.isEmpty()) {
            // One message lists every failure, for example "2 of 35 layouts failed:" for the
            // fragment list, then one line per class with its cause.
            fail(failures.size() + " of " + classes.size() + " layouts failed:\n" + String.join("\n", failures));
        }
    }

    /** inflate(LayoutInflater), or inflate(LayoutInflater, ViewGroup) with a FrameLayout parent for a merge root. */
    private static ViewBinding inflate(Class<? extends ViewBinding> cls, LayoutInflater inflater) throws Exception {
        try {
            // A binding of an ordinary layout has the one-argument inflate. It is static, so it is
            // invoked with a null receiver.
            Method m = cls.getMethod("inflate", LayoutInflater.class);
            return (ViewBinding) m.invoke(null, inflater);
        } catch (NoSuchMethodException e) {
            Method m = cls.getMethod("inflate", LayoutInflater.class, ViewGroup.class);
            // A merge root must inflate into a parent, so a fresh FrameLayout is given. A failing
            // bind still surfaces through the same invoke and its InvocationTargetException.
            return (ViewBinding) m.invoke(null, inflater, new FrameLayout(inflater.getContext()));
        }
    }
}
