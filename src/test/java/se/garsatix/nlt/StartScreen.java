/*
 * Resolves the intent that a launcher or a link would send against the app's own manifest, builds
 * and resumes the activity that answers it, and prints the bottom bar's titles with the selected
 * one in brackets, the page or article each visible tab shows, any open dialog's title and every
 * activity it started.
 */
package se.garsatix.nlt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. Starts the app in Robolectric as a phone's launcher would,
 * from the manifest's launcher intent (with -Dlink=... as its data, a deep link), takes it to resumed
 * and prints what the screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dlink the intent is the launcher one; with it, a VIEW intent in the BROWSABLE
        // category, as a browser sends for a link.
        String link = System.getProperty("link", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Limits resolution to this app, so only its manifest's intent filters count.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            System.out.println("No activity of the manifest takes " + intent);
            return;
        }
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        System.out.println("Intent: " + intent);

        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(MainActivity.class), intent).setup().get();
        // Runs the work posted during startup before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        AHBottomNavigation bar = activity.findViewById(R.id.bottom_navigation);
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < bar.getChildCount(); i++) {
            String title = ((TextView) bar.getChildAt(i)).getText().toString();
            tabs.append(' ').append(i == bar.getCurrentItem() ? "[" + title + "]" : title);
        }
        // "(hidden)" is added when the bar is not shown on screen.
        System.out.println(tabs + (bar.isShown() ? "" : " (hidden)"));

        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // FragmentPagerAdapter gives menu visibility only to its primary item, so this picks
            // the tab on screen.
            if (tab.isMenuVisible()) {
                List<Fragment> articles = tab.getChildFragmentManager().getFragments();
                // When the tab has child fragments, the last one, an article over the tab, is
                // reported instead of the tab.
                Fragment shown = articles.isEmpty() ? tab : articles.get(articles.size() - 1);
                System.out.println("Shown: " + shown.getClass().getSimpleName()
                        + (shown instanceof ADPWebViewFragment ? " loading " + ((ADPWebViewFragment) shown).getCurrentUrl() : ""));
            }
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            // Falls back to the dialog's toString when it has no AlertDialog title view.
            System.out.println("Dialog: " + (title != null ? title.getText() : dialog));
        }
        // Drains the queue of started activities, printing each in order.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + started);
        }
    }
}
