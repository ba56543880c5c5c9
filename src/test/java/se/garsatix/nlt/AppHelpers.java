/*
 * Test helpers that start MainActivity through Robolectric, drain the main looper so posted work
 * runs, and reach into the tab fragments, their top article, their WebView and the log.
 */
package se.garsatix.nlt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the launcher does and finds its parts, for the tests. */
final class AppHelpers {

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible before
        // the looper is drained.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity start() {
        return launch(null).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment tab(MainActivity activity, int position) {
        // This is the tag FragmentPagerAdapter gives the fragment it adds for each position, so a
        // tab is found only once the pager has created it.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /** The article on top of a tab, or null. */
    static ADPWebViewFragment article(MainActivity activity, int position) {
        List<Fragment> articles = tab(activity, position).getChildFragmentManager().getFragments();
        // The last child fragment is taken as the one on top.
        return articles.isEmpty() ? null : (ADPWebViewFragment) articles.get(articles.size() - 1);
    }

    static WebView webView(Fragment fragment) {
        return fragment.getView().findViewById(R.id.webview);
    }

    static String loaded(Fragment fragment) {
        return shadowOf(webView(fragment)).getLastLoadedUrl();
    }

    static boolean open(Fragment fragment, String url) {
        // Returns what the page's WebViewClient decides for the URL, as if the page had navigated
        // there.
        return shadowOf(webView(fragment)).getWebViewClient().shouldOverrideUrlLoading(webView(fragment), url);
    }

    /** The last line that a tag logged. */
    static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // An empty string when the tag has logged nothing.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }
}
