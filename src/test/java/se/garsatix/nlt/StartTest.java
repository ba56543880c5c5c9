/*
 * Starts MainActivity through AppHelpers and checks how the tabs come from the bundled, saved or
 * broken toolbar config, the first-launch onboarding, the location disclosure and permission
 * requests, remote downloads from a local HTTP server, and the choices kept by the Follow and
 * Settings tabs. Files are written into and read from the app's files directory, and several tests
 * call start more than once so that a later start sees what an earlier one saved.
 */
package se.garsatix.nlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.garsatix.nlt.AppHelpers.idle;
import static se.garsatix.nlt.AppHelpers.lastLog;
import static se.garsatix.nlt.AppHelpers.loaded;
import static se.garsatix.nlt.AppHelpers.start;
import static se.garsatix.nlt.AppHelpers.tab;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mikepenz.iconics.IconicsDrawable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start, onboarding, location, remote config, the Follow and Settings tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A toolbar config of two entries: one with no name whose url is "share", and one named
     * "sport" with a page URL.
     */
    private static final String SAVED = "[{\"title\": \"Dela\", \"icon\": \"icon-news\", \"url\": \"share\"},"
            + " {\"title\": \"Sport\", \"name\": \"sport\", \"icon\": \"icon-news\", \"url\": \"https://www.example.com/sport\"}]";

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Each tab's title is followed by ';', so four tabs read "Start;Nyheter;Följ;Inställningar;"
     * and an empty bar reads "".
     */
    private static String titles(MainActivity activity) {
        AHBottomNavigation bar = activity.findViewById(R.id.bottom_navigation);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.append(((TextView) bar.getChildAt(i)).getText()).append(';');
        }
        return titles.toString();
    }

    @Test
    public void startBuildsTabsFromBundledConfigAndLoadsHome() throws Exception {
        MainActivity activity = start();

        assertEquals("Start;Nyheter;Följ;Inställningar;", titles(activity));
        TextView news = (TextView) ((ViewGroup) activity.findViewById(R.id.bottom_navigation)).getChildAt(1);
        // The news tab's top drawable is the character registered for icon_news in
        // MainApplication.
        assertEquals('\u25CF', ((IconicsDrawable) news.getCompoundDrawables()[1]).getIcon().getCharacter());
        // Opening the font asset throws if fonts/nwt.ttf is missing, which fails the test.
        activity.getAssets().open("fonts/nwt.ttf").close();
        assertEquals("https://www.example.com/", loaded(tab(activity, 0)));
        assertEquals("nyheter", ((ADPWebViewFragment) tab(activity, 1)).name);
        assertTrue(tab(activity, 2) instanceof Push);
        assertTrue(tab(activity, 3) instanceof Settings);
        // The first start leaves a copy of the bundled asset, unchanged, in the files directory.
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/toolbar_config.json").toPath()), StandardCharsets.UTF_8),
                read("toolbar_config.json"));
    }

    @Test
    public void savedConfigBuildsTabsUnlessForceLoadConfig() throws Exception {
        write("toolbar_config.json", SAVED);
        MainActivity activity = start();
        // The saved file wins over the bundled one, and a Start tab comes before the config's
        // entries.
        assertEquals("Start;Dela;Sport;", titles(activity));
        // The "share" entry becomes a plain Fragment rather than a web tab.
        assertEquals(Fragment.class, tab(activity, 1).getClass());
        assertEquals("https://www.example.com/sport", ((ADPWebViewFragment) tab(activity, 2)).url);

        // With forceLoadConfig the bundled config is used and also written over the saved file.
        MainApplication.config.put("forceLoadConfig", true);
        assertEquals("Start;Nyheter;Följ;Inställningar;", titles(start()));
        assertFalse(read("toolbar_config.json").contains("Dela"));

        MainApplication.config.put("forceLoadConfig", false);
        // A file that is not JSON gives an empty bar while tab 0 still loads home, and the bad
        // text is logged under "toolbar-config".
        write("toolbar_config.json", "<html>");
        activity = start();
        assertEquals("", titles(activity));
        assertEquals("https://www.example.com/", loaded(tab(activity, 0)));
        assertTrue(lastLog("toolbar-config").contains("<html>"));
    }

    @Test
    public void onboardingShowsOnFirstLaunchOnly() {
        MainActivity activity = start();
        // The first start launches OnboardingActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        // Done stores the first-time preference as false and finishes, so the next start launches
        // nothing.
        onboarding.findViewById(R.id.onboarding_done).performClick();
        assertTrue(onboarding.isFinishing());

        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the most recent dialog is still showing.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void locationDisclosureCancelIsRemembered() {
        start();
        AlertDialog disclosure = shownDialog();
        assertEquals("Positionering", ((TextView) disclosure.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancel stores location_denied as true, and a later start shows no disclosure.
        disclosure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(true, ADPPreferences.load(RuntimeEnvironment.getApplication(), "location_denied", false));

        start();
        assertNull(shownDialog());
    }

    @Test
    public void locationDisclosureOkAsksForPermissionOrExplainsFirst() {
        MainActivity activity = start();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK goes straight to a request for fine location when no rationale is due.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity = start();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With a rationale due, OK shows a second dialog instead of requesting; that dialog's OK
        // then asks for two permissions.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // With coarse location granted, the start shows no disclosure at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        assertNull(shownDialog());
    }

    private static final String FOLLOW = "[{\"title\": \"Sport\", \"topic\": \"sport\"}, {\"title\": \"Kultur\", \"topic\": \"kultur\"}]";

    /** Waits until a config download has logged its end, as the main looper runs. */
    private static boolean waitForDownload(String text) throws Exception {
        // Polls up to 400 times, 25 ms apart, about 10 seconds, draining the main looper each time
        // so onPostExecute can run and log.
        for (int i = 0; i < 400; i++) {
            idle();
            if (ShadowLog.getLogsForTag("GetConfigTask").stream().anyMatch(log -> log.msg.contains(text))) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void remoteConfigIsSavedForNextStartAndFailedDownloadKeepsIt() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /toolbar answers SAVED and every other path answers FOLLOW, with status 500 for /fel
            // and 200 otherwise.
            byte[] body = (path.equals("/toolbar") ? SAVED : FOLLOW).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/fel") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Opening and closing a socket leaves a local port that nothing listens on, so a request
        // there fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        try {
            MainApplication.config.put("configUrl", base + "/toolbar").put("followUrl", base + "/follow");
            start();
            // Waits for the follow download's save log; the toolbar file is checked right after.
            assertTrue(waitForDownload("Saved follow_config.json"));
            assertEquals(SAVED, read("toolbar_config.json"));
            assertEquals(FOLLOW, read("follow_config.json"));
            // The next start builds its tabs from the downloaded toolbar config.
            assertEquals("Start;Dela;Sport;", titles(start()));

            String noAnswer = "http://127.0.0.1:" + closed.getLocalPort() + "/follow";
            MainApplication.config.put("configUrl", base + "/fel").put("followUrl", noAnswer);
            start();
            // A 500 is logged as "answered 500" and a refused connection as "Failed downloading";
            // neither changes the saved files.
            assertTrue(waitForDownload(base + "/fel answered 500"));
            assertTrue(waitForDownload("Failed downloading " + noAnswer));
            assertEquals(SAVED, read("toolbar_config.json"));
            assertEquals(FOLLOW, read("follow_config.json"));
        } finally {
            server.stop(0);
        }
    }

    private static ViewGroup topics(MainActivity activity) {
        return tab(activity, 2).getView().findViewById(R.id.topics);
    }

    @Test
    public void followTabListsSavedTopicsAndKeepsChoices() throws Exception {
        // Without follow_config.json the Follow tab lists no topics.
        assertEquals(0, topics(start()).getChildCount());

        write("follow_config.json", FOLLOW);
        ViewGroup topics = topics(start());
        assertEquals(2, topics.getChildCount());
        assertEquals("Kultur", ((Switch) topics.getChildAt(1)).getText().toString());
        assertFalse(((Switch) topics.getChildAt(1)).isChecked());
        // Clicking turns Kultur on and saves follow_kultur as true.
        topics.getChildAt(1).performClick();

        topics = topics(start());
        assertFalse(((Switch) topics.getChildAt(0)).isChecked());
        // A new start reads the choices back: Sport off, Kultur on.
        assertTrue(((Switch) topics.getChildAt(1)).isChecked());
    }

    @Test
    public void settingsTabShowsVersionAndKeepsLocationChoice() {
        Fragment settings = tab(start(), 3);
        assertEquals("Version 5.0.4", ((TextView) settings.getView().findViewById(R.id.version)).getText().toString());
        Switch location = settings.getView().findViewById(R.id.location);
        // location_denied is unset, so the switch starts on.
        assertTrue(location.isChecked());

        location.performClick();
        assertEquals(true, ADPPreferences.load(RuntimeEnvironment.getApplication(), "location_denied", false));
        // Clicking turns it off and stores true, so the next start shows it off.
        assertFalse(((Switch) tab(start(), 3).getView().findViewById(R.id.location)).isChecked());
    }
}
