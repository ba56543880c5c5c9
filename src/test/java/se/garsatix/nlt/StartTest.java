package se.garsatix.nlt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startBuildsTabsFromBundledConfigAndLoadsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AHBottomNavigation bar = activity.findViewById(R.id.bottom_navigation);
        assertEquals(4, bar.getChildCount());
        assertEquals("Start", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("Nyheter", ((TextView) bar.getChildAt(1)).getText().toString());
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
    }
}
