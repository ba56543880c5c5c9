/*
 * Hosts one web page inside a swipe-to-refresh wrapper and decides, link by link, which URLs stay
 * in the web view and which are handed to other activities. onCreate reads id and url from the
 * arguments set by newInstance, and onCreateView wires the refresh and scroll listeners before
 * calling initWebViewSettings. That call loads the page at once for id 0 or an "article" fragment;
 * other tabs load on their first willBeDisplayed. ADPWebViewClient checks each navigation for
 * loggedIn/loggedOut query flags, media, mail, phone, intent, settings and share links, then
 * routes site pages, article pages and other hosts. ADPWebChromeClient swaps the web view for a
 * full-screen custom video view and back, sharing _customView, _customCallback and _frameLayout
 * with toggleFullScreen.
 */
package se.garsatix.nlt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.kantarsifo.mobileanalytics.framework.TSMobileAnalytics;

/**
 * Implements UpdateableFragment so the hosting activity can push login-state or reset changes
 * through updateFragment.
 */
public class ADPWebViewFragment extends Fragment implements UpdateableFragment{
    private static final String TAG = ADPWebViewFragment.class.getSimpleName();
    /**
     * Login state this fragment last reloaded for; updateFragment compares it with
     * MainApplication.UserLoggedIn and reloads when they differ. It starts false.
     */
    public boolean loggedIn;
    /**
     * Start URL, set from the "url" argument in onCreate; load() always goes back to this, not to
     * the page currently shown.
     */
    public String url = "";
    public String name = "";
    /**
     * Tab index from the arguments; 0 triggers the immediate load in initWebViewSettings and the
     * queued-article check in onResume.
     */
    private int id;

    private CustomSwipeToRefresh _webviewWrapper;
    private WebView _webView;
    /**
     * Set once load() has run; willBeDisplayed uses it to load only once, and updateFragment
     * reloads only when it is set.
     */
    private boolean _loaded;
    /**
     * Full-screen view and its callback handed over by onShowCustomView; finishVideoView clears
     * the view and calls the callback.
     */
    private View _customView;
    private WebChromeClient.CustomViewCallback _customCallback;
    private ADPWebChromeClient _webViewChromeClient;
    /**
     * When true, every ordinary link that reaches the host routing stays in this web view. Only
     * newInstance sets it, so it is false for an instance built by either constructor.
     */
    private boolean loadInSame;


    /**
     * Container for the custom video view; visible only while a video is full screen.
     */
    private FrameLayout _frameLayout;

    /**
     * No-argument constructor, as the framework uses when it recreates a fragment; name then stays
     * empty.
     */
    public ADPWebViewFragment() {

    }
    /**
     * name decides whether the analytics "native" tag is sent ("start") and whether the page loads
     * immediately ("article").
     */
    public ADPWebViewFragment(String name){
        this.name = name;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, id stays 0 and url stays empty.
        if (getArguments() != null) {
            id = getArguments().getInt("id");
            url = getArguments().getString("url");
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onDetach(){
        super.onDetach();
        _webView.removeAllViews();
        _webView.destroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        // Pads the loading frame by the status bar height instead of fitting system windows;
        // getStatusBarHeight gives 0 when hasOnScreenSystemBar reports a bar.
        view.findViewById(R.id.loading_frame).setFitsSystemWindows(false);
        view.findViewById(R.id.loading_frame).setPadding(0, getStatusBarHeight(), 0, 0);

        _webView = view.findViewById(R.id.webview);
        _webviewWrapper = view.findViewById(R.id.webviewWrapper);
        _frameLayout = view.findViewById(R.id.video);
        // Swipe starts enabled; the scroll listener below then enables it only while the page is
        // scrolled to the very top.
        _webviewWrapper.enableSwipe = true;
        _webviewWrapper.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is cleared at once rather than when the page finishes;
                    // onPageStarted clears it again.
                    _webviewWrapper.setRefreshing(false);
                    _webView.reload();
                    // Leaves the page at y=1 rather than 0; the scroll listener enables swipe only
                    // at exactly 0.
                    _webView.scrollTo(0, 1);
                }
            }
        );
        _webView.getViewTreeObserver().addOnScrollChangedListener(
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Any offset other than 0, including the 1 pixel set after a load or refresh,
                    // turns swipe off.
                    if ( _webView.getScrollY() == 0 ){
                        _webviewWrapper.enableSwipe = true;
                    }else{
                        _webviewWrapper.enableSwipe = false;
                    }
                }
            }
        );

        // Needs _webView and the wrapper found above; for id 0 or an "article" name it also starts
        // the first load.
        initWebViewSettings();

        // The analytics instance is optional: cookies are activated only when it exists, and the
        // "native" tag is sent only for the fragment named "start", ignoring case.
        if(TSMobileAnalytics.getInstance() != null){
            TSMobileAnalytics.getInstance().activateCookies(_webView);
            if(null != name && name.equalsIgnoreCase("start")){
                TSMobileAnalytics.getInstance().sendTag("native");
            }
        }

        // Restores the web view's saved state after the clients and settings are in place.
        if(savedInstanceState != null)
            _webView.restoreState(savedInstanceState);

        return view;
    }

    /**
     * id and url go into the arguments bundle so onCreate can read them; name and loadInSamePage
     * are plain fields set on this instance only.
     */
    public static ADPWebViewFragment newInstance(int id,String url, String name, boolean loadInSamePage) {
        ADPWebViewFragment fragment = new ADPWebViewFragment(name);
        fragment.loadInSame = loadInSamePage;

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    public void load (){
        // Always loads the start url, so refresh returns to the first page instead of reloading
        // whatever page is current.
        _webView.loadUrl(url);
        _webView.scrollTo(0, 1);
        _loaded = true;
    }

    /**
     * In reset mode a loaded fragment, when the name check passes, pops its child back stack up to
     * and including the "first" entry and reloads its start url. Otherwise it reloads only when
     * the login state changed since the last reload, records the new state and clears the reset
     * flag. Nothing happens before the first load.
     */
    @Override
    public void updateFragment(String name){
        if( MainActivity.refreshAndReset){
            if(name != "start" && _loaded) {
                this.getChildFragmentManager().popBackStack("first", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                this.refresh();
            }
        }else {
            // Example: user already logged in, loggedIn still false, _loaded true, so the page
            // reloads once and loggedIn becomes true; later calls do nothing until the state
            // changes again.
            if (loggedIn != MainApplication.UserLoggedIn && _loaded) {
                this.refresh();
                loggedIn = MainApplication.UserLoggedIn;
                MainActivity.refreshAndReset = false;
            }
        }
    }

    /**
     * Returns what the web view currently shows, which after navigation can differ from url.
     */
    public String getCurrentUrl(){
        return _webView.getUrl();
    }

    public String getCurrentTitle(){
        return _webView.getTitle();
    }

    /**
     * Same as load(): reloads the start url and marks the fragment loaded.
     */
    public void refresh(){

        this.load();
    }

    /**
     * Lazy first load for tabs not loaded in initWebViewSettings; later calls do nothing.
     */
    public void willBeDisplayed() {
        // Notify this tab page is displayed and may load URL if not loaded previously.
        if (!_loaded) {
            this.load();
            _loaded = true;
        }
    }

    public void willBeHidden() {
        // Notify this tab page is hidden.
    }

    /**
     * Reads the platform status_bar_height dimension in pixels; the result stays 0 when that
     * resource is missing or when hasOnScreenSystemBar is true.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId;

        if(!hasOnScreenSystemBar()){

            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }





    /**
     * Compares the raw display height, read by reflection, with the height the app is given; a
     * positive difference counts as an on-screen bar. Example: raw 1920, given 1794 gives true, so
     * the status-bar padding is 0. If reflection fails the raw height stays 0, the difference is
     * negative and the result is false. Needs an attached activity.
     */
    private boolean hasOnScreenSystemBar() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int rawDisplayHeight = 0;

        try {
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            rawDisplayHeight = (Integer) mGetRawH.invoke(display);
        } catch (Exception ex) {
        }

        int UIRequestedHeight = display.getHeight();

        return rawDisplayHeight - UIRequestedHeight > 0 ;
    }


    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initWebViewSettings() {
        // Exposes AppJavaScriptProxy to page scripts as window.androidAppProxy, so pages can
        // toggle the bottom bar and report login state.
        _webView.addJavascriptInterface(new AppJavaScriptProxy(getActivity()), "androidAppProxy");
        _webViewChromeClient = new ADPWebChromeClient();
        _webView.setWebChromeClient(_webViewChromeClient);
        _webView.setWebViewClient(new ADPWebViewClient());

        WebSettings webSettings = _webView.getSettings();

        // Servers see the default user agent with MainApplication.userAgentString appended.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+MainApplication.userAgentString);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, HTTPS pages may not load HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        _webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes through web history first and falls back to the activity's back
                // handling only when there is none. Every key event that is not a key-down returns
                // true and is consumed, while other key-down events are passed on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:

                            if (_webView.canGoBack()) {
                                _webView.goBack();
                            } else {
                                getActivity().onBackPressed();
                            }
                            return true;
                        default:
                            return false;
                    }
                }

                return true;
            }
        });

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);

        // Cookies, including third-party ones for this web view, are accepted; the per-view
        // third-party setting needs Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        }
        // Immediate load for the first tab or an article fragment; other tabs wait for
        // willBeDisplayed. This runs from onCreateView, after onCreate has set url.
        if(id == 0 || (null != name && name.equalsIgnoreCase("article"))){
            this.refresh();
        }
    }

    /**
     * Finds every activity that handles a browsable ACTION_VIEW for an empty http URI, then keeps
     * those whose package also resolves the Custom Tabs connection service. The list may be empty,
     * and its order follows the package manager's query.
     */
    public static ArrayList<ResolveInfo> getCustomTabsPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList =
                pm.queryIntentActivities(activityIntent, 0);
        ArrayList<ResolveInfo> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Check if this package also resolves the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info);
            }
        }
        return packagesSupportingCustomTabs;
    }


    /**
     * Routes navigations for this fragment and reacts to page start and finish, reading and
     * writing the fragment's fields directly.
     */
    private class ADPWebViewClient extends WebViewClient {


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any page start cancels the refresh spinner.
            _webviewWrapper.setRefreshing(false);

            // Pull-to-refresh is off for pages whose URL contains the listed viewer domain and on
            // for every other page.
            if(url.contains(".e-magin.se")){
                _webviewWrapper.setEnabled(false);
            }else{
                _webviewWrapper.setEnabled(true);
            }

           super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            MainApplication.log(TAG, "Finished loading " + url);

            // Calls window.setIsApp only if the page defines it as a function, so pages without it
            // raise no script error.
            _webView.loadUrl("javascript:if(typeof window.setIsApp == 'function') { window.setIsApp(); };");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {


            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Returning true keeps the web view from loading url; false lets it continue. Login flags
         * are checked first for every URL, then the first matching scheme or host rule decides.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            /**
             * Handle parameter: loggedIn
             */
            boolean loggedIn = findQueryParameter(url, "loggedIn");
            // The parameter only has to be present; its value is ignored, and loggedIn wins when
            // both flags appear. State changes only on a transition, saved to preferences before
            // MainActivity.update is called.
            if (loggedIn) {
                if (!MainApplication.UserLoggedIn) {
                    Log.d(TAG, "logged in");
                    ADPPreferences.save(getActivity(), "user_loggedin", true);
                    MainApplication.UserLoggedIn = true;
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.update();
                }
            } else {
                boolean loggedOut = findQueryParameter(url, "loggedOut");
                if (loggedOut && MainApplication.UserLoggedIn) {
                    Log.d(TAG, "logged out");
                    ADPPreferences.save(getActivity(), "user_loggedin", false);
                    MainApplication.UserLoggedIn = false;
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.update();
                }
            }

            /**
             * If we find video in the url, we abort loading and hand the url to an external player
             */
            if (url.contains("rtsp=") || url.startsWith("rtsp://") || url.contains(".mp4")) {

                // Streams and mp4 files bypass the web view: loading stops, the window leaves full
                // screen and an external player is started.
                _webView.stopLoading();
                toggleFullScreen(false);

                MainApplication.log("url-overload-rtsp", url);

                if (!url.contains(".mp4")) {
                    url = url.replace("http://", "rtsp://");
                }

                Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                if (url.contains(".mp4")) {
                    videoIntent.setDataAndType(Uri.parse(url), "video/mp4");
                }

                startActivity(videoIntent);

                MainApplication.log("shouldOverrideUrlLoading", "Found video url, open it and abort loading");
                return true;


                //
                // Handle request for mailto opening native app
                //
            } else if (url.startsWith("mailto:")) {

                // mailto and tel links open the mail composer or the dialer prefilled from the URI
                // instead of loading.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(sendIntent);

                return true;

            } else if (url.startsWith("tel:")) {

                Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(dialerIntent);

                return true;

            } else if (url.startsWith("intent")) {
                // The parsed intent gets BROWSABLE and loses its explicit component and selector,
                // so it resolves only like a browsable implicit intent.
                Intent intent = null;
                try {
                    PackageManager pm = getActivity().getPackageManager();
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    ComponentName cn = intent.resolveActivity(getActivity().getPackageManager());

                    if (cn != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        // With no handler, browser_fallback_url goes through this same routing and
                        // is loaded here if routing lets it through. Without a fallback, a market
                        // details page for the intent's package opens if some app handles it;
                        // otherwise, as after a parse error, the method falls through to return
                        // false.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");

                        if (fallbackUrl != null) {
                            if (!shouldOverrideUrlLoading(view, fallbackUrl)) {
                                _webView.loadUrl(fallbackUrl);
                            }
                            return true;
                        } else {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=" + intent.getPackage()));

                            if (marketIntent.resolveActivity(pm) != null) {
                                startActivity(marketIntent);
                                return true;
                            }
                        }
                    }

                } catch (URISyntaxException e) {
                    //not an intent uri
                }

            } else if(url.startsWith("settings")) {
                // Pseudo-link that stops loading and opens the Settings activity instead.
                _webView.stopLoading();
                Intent i = new Intent(ADPWebViewFragment.this.getActivity(), Settings.class);
                startActivity(i);
                return true;
            } else if(url.startsWith("share")) {
                // Shares the current page's URL and title through a text chooser, not the tapped
                // link itself.
                _webView.stopLoading();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, _webView.getUrl());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, _webView.getTitle());
                startActivity(Intent.createChooser(sendIntent, "HUR VILL DU DELA?"));
                return true;
            }else {
                // With loadInSame every remaining link stays; a URL with no host falls through and
                // loads here.
                String host = Uri.parse(url).getHost();
                Uri base = Uri.parse(url);

                if(loadInSame){
                    return false;
                }

                if (host != null) {

                    // Site hosts stay in the app; swipe is turned off for one listed partner
                    // suffix and on for the rest.
                    if (host.endsWith(MainApplication.domain) || host.endsWith("cxense.com") || host.endsWith("prenly.com")) {
                        if (host.endsWith("prenly.com")){
                            _webviewWrapper.enableSwipe = false;
                        }else{
                            _webviewWrapper.enableSwipe = true;
                        }

                        // An article needs more than two path segments and a last segment
                        // containing a hyphen, or any last segment on one partner host. Example:
                        // /a/b/some-title is an article; /a/b/index and /a/some-title are not.
                        Boolean isArticle = false;
                        if(base.getPathSegments().size() > 2) {
                            isArticle = base.getLastPathSegment() != null ? host.endsWith("cxense.com") || base.getLastPathSegment().contains("-") : false;
                        }

                        if ((host.endsWith(MainApplication.domain) || host.endsWith("cxense.com") || host.endsWith("prenly.com")) && isArticle) {
                            // An article opens through MainActivity.showArticle only when the
                            // current page has an original URL without /sok, the link differs from
                            // the current URL and lacks ?app=android. It returns true even without
                            // an activity; otherwise the link loads here.
                            if (_webView.getOriginalUrl() != null && !_webView.getOriginalUrl().contains("/sok") && !url.equalsIgnoreCase(_webView.getUrl()) && !url.contains("?app=android")) {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).showArticle(url, false);
                                }
                                return true;
                            }else{
                                return false;
                            }
                        } else {

                            if ((host.equalsIgnoreCase(MainApplication.domain) || host.equalsIgnoreCase("www." + MainApplication.domain)) && base.getPath().equalsIgnoreCase("/") && base.getQuery() == null) {
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).selectTab(0, true);
                                }
                                return false;
                            }
                        }


                    } else if ((host.endsWith("worldoftulo.com") || host.endsWith("payex.com") || host.endsWith("garsatix.se")) && (host.endsWith("smartadserver.com") == false)) {
                        // Login and payment hosts keep loading in the web view
                    } else {


                        // Any other host leaves the app: loading stops and the link opens in a
                        // Custom Tab, or through a plain VIEW intent if that launch throws. With
                        // no activity attached, nothing is stopped and the link loads here.
                        if (getActivity() != null) {


                            _webView.stopLoading();
                            if (getActivity() != null) {
                                try {
                                    openLinkInBrowser(getActivity(), url);
                                } catch (ActivityNotFoundException e) {
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, base));
                                }
                                return true;
                            }
                        }
                    }
                }
            }

            MainApplication.log("shouldOverrideUrlLoading", "Continue loading: " + url);
            return false;
        }
    }

    /**
     * Pins the Custom Tabs intent to the first package from getCustomTabsPackages; with none found
     * it has no package and the system chooses a handler. launchUrl can throw
     * ActivityNotFoundException, which the web view client catches.
     */
    public static void openLinkInBrowser(Context context, String linkUrl){
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

        if(!ADPWebViewFragment.getCustomTabsPackages(context).isEmpty()){
            customTabsIntent.intent.setPackage(ADPWebViewFragment.getCustomTabsPackages(context).get(0).activityInfo.packageName);
        }

        customTabsIntent.launchUrl(context, Uri.parse(linkUrl));
    }

    /**
     * Full screen sets the window flag and lets orientation follow the user; leaving it clears the
     * flag and locks portrait. Changes take effect through the final setAttributes call.
     */
    public void toggleFullScreen(boolean fullscreen) {
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getActivity().getWindow().setAttributes(attrs);
    }

    @Override
    public void onResume() {
        // The first tab opens an article queued in MainActivity.articleUrl, clearing it first so
        // it is shown once.
        if(id == 0){
            String url = ((MainActivity) getActivity()).articleUrl;
            if(url != ""){
                ((MainActivity) getActivity()).articleUrl = "";
                ((MainActivity) getActivity()).showArticle(url, false);
            }
        }
        super.onResume();

        // Passes the fragment's resume and pause on to the web view.
        if(_webView != null){
            _webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(_webView != null){
            _webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_webView != null) {
            _webView.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Puts each top-level key of a JSON object into a map with its value as parsed; malformed
     * input throws JSONException.
     */
    private HashMap<String, Object> getHashMapFromJson(String data) throws JSONException {
        HashMap<String,Object> stringHashMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject(data);
        Iterator iterator = jsonObject.keys();
        while(iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = jsonObject.get(key);
            stringHashMap.put(key,value);
        }
        return stringHashMap;
    }

    /**
     * Reports only whether the parameter name occurs in the URL, whatever its value.
     */
    private Boolean findQueryParameter(String rawUrl, String param) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(rawUrl);
        return sanitizer.hasParameter(param);
    }
    /**
     * Handles page window-close requests and full-screen custom views, and listens for completion
     * of a VideoView found inside such a view.
     */
    private class ADPWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            // A page closing its window is handled as a back press.
            getActivity().onBackPressed();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            MainApplication.log("onShowCustomView", "onShowCustomView fired, view: " + view.getClass().getName());

            // Kept so finishVideoView can remove the view and notify the web view through the
            // callback.
            _customView = view;
            _customCallback = callback;
            _frameLayout.addView(view);

            MainApplication.log("class", String.valueOf(((FrameLayout) view).getFocusedChild()));


            // The custom view must be a FrameLayout; when its focused child is a VideoView, the
            // end of playback also leaves full screen.
            FrameLayout frameLayout = (FrameLayout) view;
            if (frameLayout.getFocusedChild() instanceof VideoView) {
                VideoView videoView = (VideoView) frameLayout.getFocusedChild();
                videoView.setOnCompletionListener(this);
            }

            // Hides the web view and bottom bar and enters full screen before showing the video
            // frame on top.
            _webView.setVisibility(View.GONE);
            ((MainActivity) getActivity()).toggleBottomBar(false);
            toggleFullScreen(true);

            _frameLayout.setVisibility(View.VISIBLE);
            _frameLayout.bringToFront();
        }

        @Override
        public void onHideCustomView() {

            MainApplication.log("onHideCustomView", "onHideCustomView fired");

            // The page leaving full screen and playback ending both end in finishVideoView.
            finishVideoView();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {

            MainApplication.log("Media", "onCompletion");

            finishVideoView();
        }

        /**
         * Returns early when no custom view is shown, so a second call after onCompletion or
         * onHideCustomView does nothing. Otherwise it removes the view, hides the frame, tells the
         * web view through the callback, then restores the bottom bar, portrait orientation and
         * the web view.
         */
        public void finishVideoView() {
            if (_customView == null)
                return;

            _customView.setVisibility(View.GONE);
            _frameLayout.removeView(_customView);
            _customView = null;
            _frameLayout.setVisibility(View.GONE);


            _customCallback.onCustomViewHidden();

            // Show the content view.
            ((MainActivity) getActivity()).toggleBottomBar(true);
            toggleFullScreen(false);
            _webView.setVisibility(View.VISIBLE);
            _webView.bringToFront();
        }
    }
}
