/*
 * Tests that start MainActivity under Robolectric and, through the AppHelpers calls (start, tab,
 * open, loaded, idle), check how the app routes links, saves and reloads on login state, reacts to
 * calls on the page's JavaScript bridge, refreshes on a pull and shows full-screen video. Each
 * test reads its results from Robolectric shadows: intents the activity started, URLs a tab
 * loaded, the web view's reload count and the views' visibility and window flags. The helpers
 * below feed the touch and scroll events that such a test would otherwise get from drawn frames.
 */
package se.garsatix.nlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garsatix.nlt.AppHelpers.article;
import static se.garsatix.nlt.AppHelpers.idle;
import static se.garsatix.nlt.AppHelpers.loaded;
import static se.garsatix.nlt.AppHelpers.open;
import static se.garsatix.nlt.AppHelpers.start;
import static se.garsatix.nlt.AppHelpers.tab;
import static se.garsatix.nlt.AppHelpers.webView;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Link routing, login state, the page bridge, pull to refresh, full-screen video. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Front page URL; the front page and login tests expect tab 0 to end up loaded with exactly
     * this string.
     */
    private static final String HOME = "https://www.example.com/";

    /**
     * Gets the object that the fragment's web view registered as a JavaScript interface under
     * "androidAppProxy"; the cast fails if another type is registered under that name.
     */
    private static AppJavaScriptProxy proxy(Fragment fragment) {
        return (AppJavaScriptProxy) shadowOf(webView(fragment)).getJavascriptInterface("androidAppProxy");
    }

    @Test
    public void linksGoToTheirApps() {
        MainActivity activity = start();
        Fragment home = tab(activity, 0);
        ShadowActivity shadow = shadowOf(activity);
        // Empties the queue of started intents, so each getNextStartedActivity below returns what
        // the open call just before it started, not an intent queued earlier.
        shadow.clearNextStartedActivities();
        // The web view must never load http content into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(home).getSettings().getMixedContentMode());

        // A mailto link must start ACTION_SENDTO and a tel link ACTION_DIAL.
        assertTrue(open(home, "mailto:red@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(open(home, "tel:0701234567"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());

        // A link ending in .mp4 must start an intent typed video/mp4, and any other http link must
        // go to an intent that carries a custom tabs session extra and keeps the URL unchanged.
        assertTrue(open(home, "https://www.example.com/film/klipp.mp4"));
        assertEquals("video/mp4", shadow.getNextStartedActivity().getType());
        assertTrue(open(home, "http://media.example.org/live/kanal1"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals("http://media.example.org/live/kanal1", browser.getDataString());
        assertTrue(browser.hasExtra("android.support.customtabs.extra.SESSION"));
        open(home, "http://media.example.org/live?rtsp=1");
        assertEquals("rtsp://media.example.org/live?rtsp=1", shadow.getNextStartedActivity().getDataString());

        // The login page must stay in the web view: open gives false and no intent is started.
        assertFalse(open(home, "https://konto.garsatix.se/logga-in"));
        assertNull(shadow.getNextStartedActivity());

        // "settings" is not a URL but still gives true and starts the Settings activity.
        assertTrue(open(home, "settings"));
        assertEquals(Settings.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // An article tab must keep a link to another host to itself as well; the article fragment
        // is looked up only after idle().
        activity.showArticle("https://www.example.com/nyheter/lokalt/brand-i-natt", true);
        idle();
        assertFalse(open(article(activity, 0), "https://www.example.org/annat"));
        assertNull(shadow.getNextStartedActivity());

        // Share must start an intent whose EXTRA_INTENT holds the tab's current URL as its text,
        // plus a subject.
        assertTrue(open(home, "share"));
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(webView(home).getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.hasExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Registers with Robolectric's package manager an activity packageName + ".Main" whose filter
     * takes VIEW intents in the DEFAULT and BROWSABLE categories for the given scheme, so an
     * intent with that scheme resolves to an app.
     */
    private static void addActivity(String packageName, String scheme) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void intentLinksGoToTheAppElseFallbackElseStore() {
        MainActivity activity = start();
        Fragment home = tab(activity, 0);
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        // Intent-scheme link naming the zxing scheme and the scanner package; each case appends
        // its own tail, which ends in "end".
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;";

        assertTrue(open(home, link + "S.browser_fallback_url=https%3A%2F%2Fwww.example.com%2Fapp;end"));
        assertEquals("https://www.example.com/app", loaded(home));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(open(home, link + "S.browser_fallback_url=https%3A%2F%2Fwww.example.org%2Fapp;end"));
        assertEquals("https://www.example.com/app", loaded(home));
        assertEquals("https://www.example.org/app", shadow.getNextStartedActivity().getDataString());

        addActivity("com.example.store", "market");
        assertTrue(open(home, link + "end"));
        assertEquals("market://details?id=com.example.scanner", shadow.getNextStartedActivity().getDataString());

        addActivity("com.example.scanner", "zxing");
        assertTrue(open(home, link + "end"));
        assertEquals("zxing://scan/", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void frontPageLinkSelectsStartTab() {
        MainActivity activity = start();
        AHBottomNavigation bar = activity.findViewById(R.id.bottom_navigation);
        // In the stub bar a click on a child calls setCurrentItem with that child's index, here 1.
        bar.getChildAt(1).performClick();
        idle();

        // Opening the front page from tab 1 must give false, switch the bar to item 0 and load
        // HOME in tab 0.
        assertFalse(open(tab(activity, 1), HOME));
        idle();

        assertEquals(0, bar.getCurrentItem());
        assertEquals(HOME, loaded(tab(activity, 0)));
    }

    @Test
    public void loginStateIsSavedAndReloadsLoadedTabsOnce() {
        MainActivity activity = start();
        Fragment home = tab(activity, 0);
        // The login flag is a static field on MainApplication, read directly in this test.
        assertFalse(MainApplication.UserLoggedIn);

        // Loading about:blank first lets loaded(home) show whether the login change made the tab
        // reload: it must go back to HOME, while tab 1, which has loaded nothing yet, stays null.
        webView(home).loadUrl("about:blank");
        open(home, "https://www.example.com/konto?loggedIn=true");
        assertTrue(MainApplication.UserLoggedIn);
        assertEquals(true, ADPPreferences.load(activity, "user_loggedin", false));
        assertEquals(HOME, loaded(home));
        assertNull(loaded(tab(activity, 1)));

        // Reporting true while already logged in must not reload, so the tab keeps about:blank.
        webView(home).loadUrl("about:blank");
        proxy(home).isLoggedIn("true");
        idle();
        assertEquals("about:blank", loaded(home));

        // Reporting false must clear the flag and the saved preference and reload the tab.
        proxy(home).isLoggedIn("false");
        idle();
        assertFalse(MainApplication.UserLoggedIn);
        assertEquals(false, ADPPreferences.load(activity, "user_loggedin", true));
        assertEquals(HOME, loaded(home));

        // Calling the application's onCreate again after saving true must set the flag from the
        // saved preference.
        ADPPreferences.save(activity, "user_loggedin", true);
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(MainApplication.UserLoggedIn);
    }

    @Test
    public void pageHidesAndShowsTabBar() {
        MainActivity activity = start();
        View bar = activity.findViewById(R.id.bottom_navigation);
        View pager = activity.findViewById(R.id.view_pager);

        // fullscreen("true") must hide the bar and clear the pager's bottom padding; "false" must
        // show the bar again and set the padding to pxFromDp(56f).
        proxy(tab(activity, 0)).fullscreen("true");
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, pager.getPaddingBottom());

        proxy(tab(activity, 0)).fullscreen("false");
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(activity.pxFromDp(56f), pager.getPaddingBottom());
    }

    /**
     * Drags down the wrapper from y=10 to y=1000 in 20 moves of 50 px, then lifts. It returns the
     * web view's total reload count so far, so each assertion of 1 in a test means that only its
     * first pull reloaded.
     */
    private static int pull(Fragment fragment) throws Exception {
        ViewGroup wrapper = fragment.getView().findViewById(R.id.webviewWrapper);
        long time = SystemClock.uptimeMillis();
        wrapper.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            wrapper.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        wrapper.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // Robolectric draws no frames: end the spinner's animations as their last frames would
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        // The spinner is whichever of the wrapper's first two children is not the web view.
        View spinner = wrapper.getChildAt(0) instanceof WebView ? wrapper.getChildAt(1) : wrapper.getChildAt(0);
        for (int frame = 0; frame < 2; frame++) {
            onAnimationEnd.invoke(spinner);
        }
        return shadowOf(webView(fragment)).getReloadInvocations();
    }

    /** Scrolls the page; Robolectric draws no frames, so the scroll is told as a drawn frame would. */
    private static void scroll(WebView webView, int y) throws Exception {
        webView.scrollTo(0, y);
        // dispatchOnScrollChanged is not public, so reflection is needed to make the tree
        // observer's scroll listeners see the new position.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(webView.getViewTreeObserver());
    }

    @Test
    public void pullReloadsOnlyAtTopOfPage() throws Exception {
        MainActivity activity = start();
        Fragment home = tab(activity, 0);
        WebView webView = webView(home);

        // At the top of the page the first pull must reload, taking the count from 0 to 1.
        assertEquals(1, pull(home));

        // Scrolled 500 px down, a pull must not reload.
        scroll(webView, 500);
        assertEquals(1, pull(home));

        scroll(webView, 0);
        // Back at the top, a page started on tidning.e-magin.se must still block the reload.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://tidning.e-magin.se/nyheter", null);
        assertEquals(1, pull(home));

        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME, null);
        open(home, "https://www.prenly.com/tidning");
        assertEquals(1, pull(home));
    }

    @Test
    public void fullScreenVideoHidesPageAndBarUntilItEnds() {
        MainActivity activity = start();
        Fragment home = tab(activity, 0);
        View video = home.getView().findViewById(R.id.video);
        WebChromeClient chrome = shadowOf(webView(home)).getWebChromeClient();
        // One-element array, so the lambda below can record that the app called the custom view
        // callback.
        boolean[] hidden = new boolean[1];

        // Two rounds: the first ends the video with onHideCustomView, the second with
        // onCompletion, which needs the chrome client to also implement
        // MediaPlayer.OnCompletionListener and is passed a null player.
        for (int ending = 0; ending < 2; ending++) {
            FrameLayout player = new FrameLayout(activity);
            // Showing must put the player as the first child of the video frame, show that frame,
            // hide the web view and the bar and set FLAG_FULLSCREEN.
            chrome.onShowCustomView(player, () -> hidden[0] = true);
            assertEquals(player, ((FrameLayout) video).getChildAt(0));
            assertEquals(View.VISIBLE, video.getVisibility());
            assertEquals(View.GONE, webView(home).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

            if (ending == 0) {
                chrome.onHideCustomView();
            } else {
                ((MediaPlayer.OnCompletionListener) chrome).onCompletion(null);
            }
            // hidden[0] is never reset, so in the second round it is still true from the first.
            assertTrue(hidden[0]);
            assertEquals(View.GONE, video.getVisibility());
            assertEquals(View.VISIBLE, webView(home).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
            // Ending must clear the FLAG_FULLSCREEN bit from the window flags again.
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
