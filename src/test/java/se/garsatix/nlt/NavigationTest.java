/*
 * Drives MainActivity in Robolectric through taps on the bottom bar, link clicks in the tab
 * WebViews, intents delivered after a pause, back presses and long pauses. The tests check the
 * selected tab, which article is on top, the last loaded URL and the last logged event, each
 * starting from start or launch in AppHelpers.
 */
package se.garsatix.nlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garsatix.nlt.AppHelpers.article;
import static se.garsatix.nlt.AppHelpers.idle;
import static se.garsatix.nlt.AppHelpers.lastLog;
import static se.garsatix.nlt.AppHelpers.launch;
import static se.garsatix.nlt.AppHelpers.loaded;
import static se.garsatix.nlt.AppHelpers.open;
import static se.garsatix.nlt.AppHelpers.start;
import static se.garsatix.nlt.AppHelpers.tab;
import static se.garsatix.nlt.AppHelpers.webView;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import io.glimr.sdk.engine.GLManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Tabs, articles, deep links, back, return after a pause, measurement tags. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final String ARTICLE = "https://www.example.com/nyheter/lokalt/brand-i-natt";

    /**
     * Clicks the bar's child view at position and drains the looper, so the tab change and its
     * loading finish before any assertion.
     */
    private static void tap(MainActivity activity, int position) {
        ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getChildAt(position).performClick();
        idle();
    }

    private static int selected(MainActivity activity) {
        return ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getCurrentItem();
    }

    @Test
    public void selectingTabShowsAndLoadsItAndLogsIt() {
        MainActivity activity = start();
        // A tab that has never been shown has loaded nothing yet.
        assertNull(loaded(tab(activity, 1)));

        tap(activity, 1);

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("https://www.example.com/nyheter", loaded(tab(activity, 1)));
        // Selecting a tab logs an app_tab_selected event whose tab value is the tab's name.
        assertEquals("app_tab_selected Bundle[{tab=nyheter}]", lastLog("FirebaseAnalytics"));
    }

    @Test
    public void selectingCurrentTabAgainPopsArticleAndReloads() {
        MainActivity activity = start();
        open(tab(activity, 0), ARTICLE);
        idle();
        assertNotNull(article(activity, 0));

        // Tapping the tab that is already selected removes its article and loads the tab's own URL
        // again.
        tap(activity, 0);

        assertNull(article(activity, 0));
        assertEquals("https://www.example.com/", loaded(tab(activity, 0)));
    }

    @Test
    public void articleLinkOpensOverTabAndBackReturns() {
        MainActivity activity = start();

        // The client claims the article link by returning true and opens it in a new article over
        // the tab rather than in the tab's own page.
        assertTrue(open(tab(activity, 0), ARTICLE));
        idle();
        assertEquals(ARTICLE, loaded(article(activity, 0)));

        activity.onBackPressed();
        idle();
        assertNull(article(activity, 0));
        assertEquals(0, selected(activity));
    }

    @Test
    public void pushOpenLogsAndShowsArticleOnStartTab() {
        Intent push = new Intent().putExtra("url", ARTICLE).putExtra("title", "Brand").putExtra("body", "x".repeat(150));
        MainActivity activity = launch(push).get();

        assertEquals(0, selected(activity));
        assertEquals(ARTICLE, loaded(article(activity, 0)));
        String event = lastLog("FirebaseAnalytics");
        // The event's url holds only the article's last path segment, "brand-i-natt".
        assertTrue(event, event.startsWith("app_notification_open") && event.contains("url=brand-i-natt") && event.contains("title=Brand"));
        // The body is cut to 100 characters: 100 x's are present, 101 are not.
        assertTrue(event.contains("body=" + "x".repeat(100)) && !event.contains("x".repeat(101)));
    }

    @Test
    public void deepLinksOpenArticleOnStartTabUnlessFromRecents() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // Starting from tab 1 shows that a deep link moves the user back to the start tab.
        tap(activity, 1);

        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nlt://open?url=" + ARTICLE)));
        controller.resume();
        idle();
        assertEquals(0, selected(activity));
        assertEquals(ARTICLE, loaded(article(activity, 0)));

        activity.onBackPressed();
        idle();
        String other = "https://www.example.com/sport/fotboll/mal-i-sista-minuten";
        controller.pause();
        // A plain https article link also opens over the start tab and is logged with its last
        // path segment.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
        controller.resume();
        idle();
        assertEquals(other, loaded(article(activity, 0)));
        assertEquals("app_notification_open Bundle[{url=mal-i-sista-minuten}]", lastLog("FirebaseAnalytics"));

        activity.onBackPressed();
        idle();
        controller.pause();
        // An intent marked as relaunched from recents opens nothing, so no article is on top
        // afterwards.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ARTICLE)).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        controller.resume();
        idle();
        assertNull(article(activity, 0));
    }

    @Test
    public void backGoesBackInPageThenPopsArticleThenGoesToStartTabThenLeaves() {
        MainActivity activity = start();
        tap(activity, 1);
        open(tab(activity, 1), ARTICLE);
        idle();
        WebView page = webView(article(activity, 1));
        // the page's key listener, as a WebView hands it its keys (Robolectric's WebView does not)
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With history in the page, back goes back once inside the WebView and the article stays.
        shadowOf(page).setCanGoBack(true);
        keys.onKey(page, KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertNotNull(article(activity, 1));

        shadowOf(page).setCanGoBack(false);
        // Without history, back closes the article and leaves tab 1 selected.
        keys.onKey(page, KeyEvent.KEYCODE_BACK, back);
        idle();
        assertNull(article(activity, 1));
        assertEquals(1, selected(activity));

        // From a tab other than the start tab, back switches to tab 0 rather than leaving.
        activity.onBackPressed();
        idle();
        assertEquals(0, selected(activity));
        assertTrue(!activity.isFinishing());

        activity.onBackPressed();
        // Back on the start tab with no article finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * Pauses, moves MainActivity's static pauseTime the given minutes before now, then resumes and
     * drains the looper, so the resume acts as after that long a pause; 60 minutes sets it
     * 3,600,000 ms back.
     */
    private static void pauseFor(ActivityController<MainActivity> controller, long minutes) {
        controller.pause();
        ReflectionHelpers.setStaticField(MainActivity.class, "pauseTime", (int) (new Date().getTime() - minutes * 60000));
        controller.resume();
        idle();
    }

    @Test
    public void longPauseReturnsToRefreshedStartTabWithoutArticles() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        open(tab(activity, 0), ARTICLE);
        idle();

        pauseFor(controller, 60);
        assertNotNull(article(activity, 0));

        tap(activity, 1);
        open(tab(activity, 1), ARTICLE);
        idle();
        tap(activity, 0);
        open(tab(activity, 0), ARTICLE);
        idle();
        // After 240 minutes the app returns to tab 0, clears the articles on both tabs and reloads
        // the start URL, while 60 minutes kept the article, so the cutoff lies between the two.
        pauseFor(controller, 4 * 60);

        assertEquals(0, selected(activity));
        assertNull(article(activity, 0));
        assertNull(article(activity, 1));
        assertEquals("https://www.example.com/", loaded(tab(activity, 0)));
    }

    @Test
    public void measurementTagsGoThroughStandIns() {
        HashMap<String, ArrayList<String>> tags = GLManager.getInstance().getCachedGlimrTags();
        // Two geo tags are put into the shared GLManager cache before the start.
        tags.put("geo", new ArrayList<>(Arrays.asList("sundsvall", "härnösand")));

        start();

        assertTrue(lastLog("TSMobileAnalytics").startsWith("sendTag native"));
        // MainActivity logs the same query string that map2QueryString builds from the cache.
        assertEquals("glimrTagsUpdated query string: " + GLManager.map2QueryString(tags), lastLog("MainActivity"));
        // Empties the cache of the shared GLManager instance so later tests start without these
        // tags.
        tags.clear();
    }
}
