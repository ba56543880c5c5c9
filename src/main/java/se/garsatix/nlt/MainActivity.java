/*
 * Runs the app's main screen: a bottom navigation bar whose tabs map to pages of a view pager,
 * built from a JSON toolbar config read from app storage or from bundled assets. Most tab pages
 * are web view fragments. showArticle pushes articles from push notifications, deep links or other
 * callers onto the current tab's child fragment back stack, and back presses and tab reselects
 * unwind that stack. onCreate sets up the theme, status bar, config fetches, audience measurement,
 * a location prompt and the UI, and handles the launch intent only after that, because payload
 * handling drives the navigation bar. onPause stores a timestamp that onResume compares against a
 * four-hour limit to reset to the front tab, unless the app was opened from a push or a link.
 */
package se.garsatix.nlt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;

import io.glimr.sdk.engine.GLEvent;
import io.glimr.sdk.engine.GLManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.kantarsifo.mobileanalytics.framework.TSMobileAnalytics;

public class MainActivity extends ADPBaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request code passed with every runtime location permission request made in this class.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 736;

    /**
     * Preference keys for ADPPreferences: when loaded here, the first-time flag defaults to true,
     * and the push-registered and location-denied flags default to false.
     */
    public static final String PREF_PUSH_REGISTERED = "push_registered";
    public static final String PREF_USER_FIRST_TIME = "user_first_time";
    public static final String PREF_LOCATION_DENIED = "location_denied";

    private ArrayList<AHBottomNavigationItem> bottomNavigationItems = new ArrayList<AHBottomNavigationItem>();
    private ADPViewPagerAdapter adapter;
    private AHBottomNavigation bottomNavigation;
    private AHBottomNavigationViewPager viewPager;
    private Fragment currentFragment;
    private Handler handler = new Handler();
    /**
     * Read from the application's JSON config when the activity object is constructed, before
     * onCreate; forceLoadConfig makes setupToolbarAndFragments ignore the stored toolbar file and
     * reload the bundled asset.
     */
    private Boolean forceLoadConfig = Boolean.parseBoolean(MainApplication.getObjectFromJSONObject("forceLoadConfig", null).toString());
    private String configUrl = MainApplication.getObjectFromJSONObject("configUrl", null).toString();
    private String followUrl = MainApplication.getObjectFromJSONObject("followUrl", null).toString();
    /**
     * Set when an intent carries an article URL; onResume uses it to discard the pause stamp once,
     * so a push or link launch never triggers the long-pause reset.
     */
    private boolean isDeeplink = false;
    public String articleUrl = "";
    private Boolean notificationVisible = false;
    /**
     * Static, so the stamp written in onPause is still there when a new instance of the activity
     * resumes in the same process.
     */
    private static int pauseTime;
    /**
     * Minutes of pause after which onResume resets to the front tab: 60 * 4 = 240, which is four
     * hours.
     */
    private static final int refreshTime = 60 * 4;
    /**
     * Both flags are cleared on every onPause; handlePayload sets clickFromPushOrUrl, which stops
     * onResume from jumping to the front tab over an article that was just opened.
     */
    public static Boolean
            clickFromPushOrUrl = false,
            refreshAndReset = false;
    boolean isPushRegistered, isLocationDenied, isUserFirstTime;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onNewIntent(Intent intent) {
        MainApplication.log(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new payload rather than the
        // launch intent.
        setIntent(intent);
        handlePayload(intent);
    }

    public void handlePayload(Intent intent) {
        // An activity reopened from the recents list gets its old intent back, so its payload is
        // ignored to avoid reopening the same article.
        boolean launchedFromHistory = intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (launchedFromHistory) {
            // opened from recents
            MainApplication.log(TAG, "Launched from history");
        } else {
            // opened from url or push - forward to article
            String url = intent.getStringExtra("url");

            // A push notification supplies the URL as an extra; otherwise the URL comes from the
            // intent's data URI.
            if (url == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    //Deep links
                    if (uri.getHost().equalsIgnoreCase("open")) {
                        String query = uri.getQuery();
                        if (query != null) url = query.substring(4);
                    }

                    //Other deeplinks
                    else {
                        // Any host other than "open" passes the whole URI through as the article
                        // URL.
                        url = uri.toString();
                    }
                }
            }

            // Looked up again in case initUI has not assigned the navigation bar.
            if (bottomNavigation == null) bottomNavigation = findViewById(R.id.bottom_navigation);

            if (url != null) {

                Bundle bundle = new Bundle();
                String title = intent.getStringExtra("title");
                String body = intent.getStringExtra("body");

                if (body != null && title != null) {
                    // The analytics body is cut to at most 100 characters, and title and body are
                    // logged only when both are present.
                    if (body.length() > 100)
                        body = body.substring(0, 100);

                    bundle.putString("title", title);
                    bundle.putString("body", body);
                }

                Uri uri = Uri.parse(url);
                String target = uri.getLastPathSegment();
                bundle.putString("url", target);

                logEvent("app_notification_open", bundle);

                clickFromPushOrUrl = true;
                isDeeplink = true;

                // Selecting the front tab goes through the tab listener; articleUrl keeps the full
                // URL for any code that reads this public field.
                bottomNavigation.setCurrentItem(0);
                articleUrl = url;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true default makes a missing preference count as a first launch; the onboarding
        // activity is started on top while the setup below continues.
        isUserFirstTime = (Boolean)ADPPreferences.load(this, PREF_USER_FIRST_TIME, true);

        if (isUserFirstTime) {
            // show onboarding on first launch
            Intent intent = new Intent(this, OnboardingActivity.class);
            startActivity(intent);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MainApplication.log(TAG, "onCreate");

        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(R.style.AppTheme);

        setContentView(R.layout.activity_main);

        // always show dark text/icons in status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        makeStatusBarTransparent();

        // fetch remote toolbar and follow config
        checkForUpdates();

        initSifo();

        // Once the user cancels either location dialog, this preference stops the prompt on later
        // launches.
        isLocationDenied = (Boolean)ADPPreferences.load(this, PREF_LOCATION_DENIED, false);
        if (!isLocationDenied) {
            requestLocationPermission();
        }

        initUI();

        MainApplication.log("PUSH", MainApplication.getObjectFromJSONObject("pushChannelId", null).toString());

        isPushRegistered = (Boolean) ADPPreferences.load(getApplicationContext(), PREF_PUSH_REGISTERED, false);

        // this intent is used for deep linking handle it
        Intent intent = getIntent();
        // Runs after initUI because handlePayload switches tabs on the navigation bar built there.
        handlePayload(intent);
    }

    /**
     * First step of the prompt chain: if neither location permission is held, an in-app disclosure
     * is shown before any system dialog.
     */
    private void requestLocationPermission() {
        boolean fineGranted = checkPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseGranted = checkPermissionStatus(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either fine or coarse access counts as granted.
        boolean isGranted = fineGranted || coarseGranted;

        if (!isGranted) {
            showLocationDisclosure();
        }
    }

    /**
     * Called from the disclosure's OK button.
     */
    private void requestPermissions() {
        boolean fineGranted = checkPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarseGranted = checkPermissionStatus(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean isGranted = fineGranted || coarseGranted;

        if (!isGranted) {
            // check if user previously denied and ask again?
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (shouldShowRationale) {
                showPermissionRationale();
            }
            else {
                // ask for it - will show system dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    /**
     * Cancel records the denial so onCreate skips the prompt from then on; OK goes straight to the
     * system permission request.
     */
    private void showPermissionRationale() {
        new AlertDialog.Builder(this)
                .setTitle("Positionering")
                .setMessage("Vi använder enhetens position för att ge dig mer relevant innehåll och en bättre annonsupplevelse.")
                .setNegativeButton(android.R.string.cancel, (diag, which) -> {
                    ADPPreferences.save(getApplicationContext(), PREF_LOCATION_DENIED, true);
                    diag.dismiss();
                })
                .setPositiveButton(android.R.string.ok, (diag, which) -> {
                    // ask for it
                    diag.dismiss();
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSIONS_REQUEST_CODE);
                })
                .show();
    }

    private void showLocationDisclosure() {
        new AlertDialog.Builder(this)
                .setTitle("Positionering")
                .setMessage("Vi använder enhetens position för att ge dig mer relevant innehåll och en bättre annonsupplevelse.")
                .setNegativeButton(android.R.string.cancel, (diag, which) -> {
                    ADPPreferences.save(getApplicationContext(), PREF_LOCATION_DENIED, true);
                    diag.cancel();
                })
                .setPositiveButton(android.R.string.ok, (diag, which) -> {
                    // ask for it
                    diag.dismiss();
                    requestPermissions();
                })
                .show();
    }

    /**
     * check if permission is granted or not(Api 23 and above)
     * */
    private boolean checkPermissionStatus(String permission) {
        // Below API 23 permissions are granted at install time, so this reports them as granted
        // without checking.
        return !shouldAskForPermissions() || ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // check if we should ask for permissions or not
    private boolean shouldAskForPermissions() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * setupToolbarAndFragments must run after the adapter is created, since it fills both the
     * adapter's pages and bottomNavigationItems.
     */
    private void initUI() {

        final int activeColor = ContextCompat.getColor(this, R.color.ic_launcher_background);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        viewPager = findViewById(R.id.view_pager);
        adapter = new ADPViewPagerAdapter(getSupportFragmentManager());

        setupToolbarAndFragments(); // sets bottomNavigationItems

        // Set background color
        bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#FFFFFF"));
        bottomNavigation.setUseElevation(true);

        // Change colors
        bottomNavigation.setAccentColor(activeColor);
        bottomNavigation.setInactiveColor(Color.parseColor("#a7a7a7"));
        bottomNavigation.setColoredModeColors(activeColor, Color.parseColor("#000000"));

        bottomNavigation.setTranslucentNavigationEnabled(false);

        // Enable the translation inside the CoordinatorLayout
        bottomNavigation.setBehaviorTranslationEnabled(true);

        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Set listeners
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {

            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                if (currentFragment == null) {
                    currentFragment = adapter.getCurrentFragment();
                }

                // Reselecting the active tab pops one article off its child back stack and reloads
                // the web view, moving it back toward its root page.
                if (wasSelected) {
                    if (currentFragment != null) {
                        FragmentManager fm = currentFragment.getChildFragmentManager();
                        int count = fm.getBackStackEntryCount();
                        if (count > 0) {
                            fm.popBackStack();
                        }
                        if (currentFragment instanceof ADPWebViewFragment) {
                            ((ADPWebViewFragment) currentFragment).load();
                        }
                    }
                    return true;
                }

                // Passing false turns off smooth scrolling, so the pager jumps straight to the
                // page.
                viewPager.setCurrentItem(position, false);

                // If no fragment was available even after asking the adapter, the page switch is
                // all that happens.
                if (currentFragment == null) {
                    return true;
                }

                // Read after the page switch so that it is the newly selected tab's fragment.
                currentFragment = adapter.getCurrentFragment();

                if (currentFragment instanceof ADPWebViewFragment) {

                    // clear back stack
                    FragmentManager fm = currentFragment.getChildFragmentManager();
                    int count = fm.getBackStackEntryCount();
                    if (count > 0) {
                        fm.popBackStack();
                    }

                    if (currentFragment instanceof ADPWebViewFragment) {
                        ((ADPWebViewFragment) currentFragment).load();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("tab", ((ADPWebViewFragment) currentFragment).name);
                    logEvent("app_tab_selected", bundle);
                    ((ADPWebViewFragment) currentFragment).willBeDisplayed();
                }

                return true;
            }
        });

        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // recreate their web views.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(adapter);

        // Starting value for the tab listener and back handling; it may be null if the adapter has
        // no current fragment yet.
        currentFragment = adapter.getCurrentFragment();
    }

    /**
     * mFirebaseAnalytics is assigned only in onCreate; any event sent before then is dropped.
     */
    public void logEvent(String eventName, Bundle paramBundle) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventName, paramBundle);
        }
    }

    /**
     * Builds one navigation item and one pager page per tab: index 0 is always the fixed start
     * page on MainApplication.homeUrl, and JSON entry i goes to index i + 1.
     */
    private void buildToolbar(String jsonString) {

        try {

            IconicsDrawable iconDraw;

            // adding the front page first with zero index

            iconDraw = new IconicsDrawable(this)
                .icon("nwt-icon-home")
                .color(IconicsColor.colorInt(Color.parseColor("#a7a7a7")))
                .size(IconicsSize.dp(10));

            MainApplication.log("font", iconDraw.getPlainIcon());

            AHBottomNavigationItem item = new AHBottomNavigationItem("Start", iconDraw);
            bottomNavigationItems.add(item);

            adapter.addFragment(0, ADPWebViewFragment.newInstance(0, MainApplication.homeUrl, "start", false));

            // The config must be a JSON array of objects with icon, title and url, plus name for
            // web pages.
            JSONArray config = new JSONArray(jsonString);

            for ( int i = 0; i < config.length(); i++) {

                JSONObject object = config.getJSONObject(i);

                iconDraw = new IconicsDrawable(this)
                        .icon("nwt-" + object.getString("icon"))
                        .color(IconicsColor.colorInt(Color.parseColor("#a7a7a7")))
                        .size(IconicsSize.dp(10));

                item = new AHBottomNavigationItem(object.getString("title"), iconDraw, Color.parseColor("#a7a7a7"));

                bottomNavigationItems.add(item);

                // check if it`s web view fragment or specific
                if (object.getString("url").startsWith("http")) {
                    adapter.addFragment(i + 1, ADPWebViewFragment.newInstance(i + 1, object.getString("url"), object.getString("name"), false));
                } else if (object.getString("url").startsWith("settings")) {
                    adapter.addFragment(i + 1, new Settings());
                } else if (object.getString("url").startsWith("follow")) {
                    adapter.addFragment(i + 1, new Push());
                } else if (object.getString("url").startsWith("share")) {
                    adapter.addFragment(i + 1, new Fragment());
                }
            }

            // Items are added to the bar only after the whole array is parsed; a JSONException in
            // any entry leaves the bar empty even though the start page is already in the adapter.
            bottomNavigation.addItems(bottomNavigationItems);

        } catch (JSONException e) {
            MainApplication.log("toolbar-config", e.getMessage());
        }
    }

    /**
     * Path inside the app-private internal storage directory.
     */
    private String getFilePath(String fileName) {
        return getFilesDir() + "/" + fileName;
    }

    private void checkForUpdates() {
        MainApplication.log(TAG, "Checking for updates");
        // Starts both config tasks with URLs taken from the application config; this launch builds
        // its toolbar from the stored or bundled file in setupToolbarAndFragments.
        new GetToolbarConfigTask(this).execute(configUrl);
        new GetFollowConfigTask(this).execute(followUrl);
    }

    public void toggleBottomBar(boolean show) {
        // The 56 dp bottom padding keeps pager content above the visible bar; when the bar is
        // hidden the padding is removed so pages use the full height.
        if (show) {
            bottomNavigation.restoreBottomNavigation();
            viewPager.setPadding(0, 0, 0, pxFromDp(56f));
        } else {
            bottomNavigation.hideBottomNavigation();
            viewPager.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, truncated to
     * 26.
     */
    public int pxFromDp(Float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Prefers the copy saved in internal storage; if that file is missing or forceLoadConfig is
     * set, the bundled asset is read, written there for later launches, and used.
     */
    private void setupToolbarAndFragments() {

        MainApplication.log("toolbar-config", "Setting up toolbar");

        AssetManager am = this.getAssets();
        String fileName = "toolbar_config.json";

        InputStream inputStream;
        File file = new File(getFilePath(fileName));

        try {
            // check if local file exists
            if (file.exists() && !forceLoadConfig) {
                FileInputStream fis = new FileInputStream(file);
                // available() is taken as the whole file size, and a single read fills the buffer.
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();

                buildToolbar(new String(buffer));
            }
            // no file or force load config from assets
            else {
                // use config from internal app bundle
                inputStream = am.open(fileName);
                int size = inputStream.available();
                byte[] bufferAssets = new byte[size];
                inputStream.read(bufferAssets);
                inputStream.close();

                // Save config from assets to local file
                FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(bufferAssets);
                fos.close();

                MainApplication.log(TAG, "Saving default toolbar");

                buildToolbar(new String(bufferAssets));
            }

        } catch (Exception e) {
            // Any read or write failure is only logged, which leaves the bar with no items.
            MainApplication.log(TAG, "Failed reading config, msg: " + e.getMessage() + "stacktrace: " + e.getStackTrace() + " , cause: " + e.getCause());
        }
    }

    @Override
    public void onBackPressed() {

        // Resolves the current tab fragment lazily, falling back to the first fragment of the
        // activity's own manager when there is no adapter.
        if (currentFragment == null) {
            if (adapter != null) {
                currentFragment = adapter.getCurrentFragment();
            }
            else {
                currentFragment = getSupportFragmentManager().getFragments().get(0);
            }
        }

        FragmentManager fm = currentFragment.getChildFragmentManager();
        int count = fm.getBackStackEntryCount();

        // pop fragment if stack has more fragments
        if (count > 0) {
            fm.popBackStack();
        }
        // if we are not on the front page, go back to front page
        else if (bottomNavigation.getCurrentItem() != 0) {
            bottomNavigation.setCurrentItem(0);
        }
        // else - close app
        else {
            super.onBackPressed();
        }
    }

    /**
     * Opens an article as a new web view fragment in R.id.root_frame of the current tab's child
     * fragment manager, so back presses and tab reselects can unwind it.
     */
    public void showArticle(String articleUrl, boolean showNavBar) {

        if (currentFragment == null) {
            if (adapter != null) {
                currentFragment = adapter.getCurrentFragment();
            }
            else {
                currentFragment = getSupportFragmentManager().getFragments().get(0);
            }
        }

        // A tab that is not a web view, such as Settings, cannot host articles, so the front tab
        // is selected.
        if (currentFragment != null && !(currentFragment instanceof ADPWebViewFragment)) {
            if (bottomNavigation == null) bottomNavigation = findViewById(R.id.bottom_navigation);
            bottomNavigation.setCurrentItem(0);
        }

        FragmentTransaction ft;

        if (currentFragment == null) {
            ft = getSupportFragmentManager().beginTransaction();
        }
        else {
            ft = currentFragment.getChildFragmentManager().beginTransaction();
        }

        Random rand = new Random();
        // nextInt(990) returns 0 to 989, so the id ranges from 10 to 999.
        ADPWebViewFragment newFragment = ADPWebViewFragment.newInstance(rand.nextInt(990) + 10, articleUrl, "article", showNavBar);

        // The four animations are for enter, exit, pop enter and pop exit, in that order.
        ft.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        ft.replace(R.id.root_frame, newFragment);

        ft.setReorderingAllowed(true);

        // The first article on an empty stack is named "first" so selectTab can pop every article
        // at once; later ones are added unnamed.
        if ((currentFragment == null ? getSupportFragmentManager() : currentFragment.getChildFragmentManager()).getBackStackEntryCount() == 0) {
            ft.addToBackStack("first");
        }
        else {
            ft.addToBackStack(null);
        }

        ft.commit();
    }

    /**
     * Switches to a tab and clears its article stack; with refresh set it also reloads the tab's
     * web view.
     */
    public void selectTab(int tabIndex, boolean refresh) {
        if (bottomNavigation == null) {
            bottomNavigation = findViewById(R.id.bottom_navigation);
        }

        if (bottomNavigation != null) {
            if (bottomNavigation.getCurrentItem() != tabIndex) {
                bottomNavigation.setCurrentItem(tabIndex);
            }
        }
        if (currentFragment != null && currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            if (currentFragment != null) {
                // POP_BACK_STACK_INCLUSIVE pops down to and including the "first" entry, removing
                // every article opened by showArticle.
                currentFragment.getChildFragmentManager().popBackStack("first", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        if (currentFragment instanceof ADPWebViewFragment && refresh) {
            ((ADPWebViewFragment)currentFragment).refresh();
        }
    }

    public void update() {
        adapter.updateFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the tag callback is registered again each time.
        initGlimr();

        // A deep link or push launch discards the pause stamp once, so the reset below cannot
        // override the article being opened.
        if (isDeeplink) {
            pauseTime = 0;
            isDeeplink = false;
        }

        if (pauseTime != 0) {
            // The millisecond clock is narrowed to int, as in onPause; the difference divided by
            // 60000 gives whole minutes, e.g. 14,400,000 ms gives 240, which meets refreshTime and
            // triggers the reset.
            int now = (int) new Date().getTime();
            int diff = Math.abs(now - pauseTime);
            int min = diff / 60000;

            // reset to the front page after a long pause
            if (min >= refreshTime) {
                refreshAndReset = true;
                // After a push or link click the tab is left alone so the opened article stays
                // visible, but the adapter update still runs.
                if (!clickFromPushOrUrl) selectTab(0, true);
                update();
            }
        }
        // Zeroed so that a resume without a fresh pause stamp never compares times.
        pauseTime = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next onResume reads this stamp; both flags are cleared so they affect only the
        // resume that directly follows a push or link.
        pauseTime = (int) new Date().getTime();
        refreshAndReset = clickFromPushOrUrl = false;
    }

    /**
     * Creates the measurement instance only when the config has a "sifo" object containing both
     * cpid and applicationName; otherwise nothing is set up.
     */
    private void initSifo() {
        Object sifoObject = MainApplication.getObjectFromJSONObject("sifo", null);

        if (sifoObject != null) {
            JSONObject sifoData = (JSONObject) sifoObject;

            String cpid = (String) MainApplication.getObjectFromJSONObject("cpid", sifoData);
            String applicationName = (String) MainApplication.getObjectFromJSONObject("applicationName", sifoData);

            if (cpid != null && applicationName != null) {
                TSMobileAnalytics.createInstance(this, new TSMobileAnalytics.Builder()
                        .setCpId(cpid)
                        .setApplicationName(applicationName)
                        .setPanelistTrackingOnly(true)
                        .setLogPrintsActivated(false)
                        .setIsWebViewBased(true)
                        .build());
            }
        } else {
            MainApplication.log(TAG, "no sifo");
        }

    }

    private void initGlimr() {
        // Initialises the tag manager with an interval of 90, then registers a callback that only
        // logs updated tags or error codes, and finally requests tags.
        GLManager.getInstance().init(getApplicationContext(), "YOUR_GLIMR_APP_ID", false, 90); // update tags every 1.5h in background
        GLManager.getInstance().setGeoFixDecimals(4);
        MainApplication.log(TAG, "getCachedGlimrTags raw: " + GLManager.getInstance().getCachedGlimrTags());

        GLManager.getInstance().setGlimrTagsCallback(new GLEvent() {
            @Override
            public void glimrTagsUpdated(HashMap<String, ArrayList<String>> tags) {
                MainApplication.log(TAG, "glimrTagsUpdated raw: " + tags);
                MainApplication.log(TAG, "glimrTagsUpdated list: " + GLManager.mapToArrayList(tags));
                MainApplication.log(TAG, "glimrTagsUpdated query string: " + GLManager.map2QueryString(tags));
            }

            @Override
            public void tagsUpdateError(int code, String err) {
                MainApplication.log(TAG, "tagsUpdateError raw: " + code);
            }
        });

        GLManager.getInstance().getGlimrTags(); // fetch glimr tags
    }

    public void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            View decorView = getWindow().getDecorView();
            // Clearing FLAG_TRANSLUCENT_STATUS and setting FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
            // setStatusBarColor take effect.
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            attributes.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // LAYOUT_FULLSCREEN lets content draw behind the status bar, and from API 23 the
                // light flag keeps its icons dark; this call replaces the flag set in onCreate
                // with both flags.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
         * Helper to set the top layout margin of a View
         */
    public void setMarginTop(View view, int statusBarHeight) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Only views whose layout params carry margins are changed, and their left, right and
        // bottom margins are reset to 0.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(
                    0, // left
                    statusBarHeight, // top
                    0, // right
                    0 // bottom
            );
        }
    }

}
