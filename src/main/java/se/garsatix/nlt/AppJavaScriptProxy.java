/*
 * Lets page scripts reach the activity: each method, callable from JavaScript, posts its work to
 * the UI thread and there casts the activity to MainActivity. fullscreen hides the bottom bar for
 * "true" and shows it for anything else. isLoggedIn follows the web view client's login handling,
 * saving the flag and calling MainActivity.update only when the state actually changes.
 */
package se.garsatix.nlt;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class AppJavaScriptProxy {

    private static String TAG = AppJavaScriptProxy.class.getSimpleName();
    /**
     * Activity given at construction; each call casts it to MainActivity.
     */
    private Activity activity = null;

    public AppJavaScriptProxy(Activity activity) {
        this.activity = activity;
    }


    @JavascriptInterface
    public void fullscreen(final String value){
        // UI work is posted to the activity's UI thread; the outer catch covers posting, the inner
        // one the posted work.
        try{
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        final boolean fullscreen = Boolean.parseBoolean(value);
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.toggleBottomBar(!fullscreen);
                    }catch(Exception ex){
                        MainApplication.log(TAG, "Could not parse value");
                    }
                }
            });
        }catch(Exception ex){
            MainApplication.log(TAG, "Could not parse value");
        }
    }

    @JavascriptInterface
    public void isLoggedIn(final String value){
        try{
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try{

                        // Any value other than "false" (ignoring case), such as "1" or "", counts
                        // as logged in, so parseBoolean in the else branch always yields false. A
                        // null value throws inside the try and is only logged.
                        if(!value.equalsIgnoreCase("false")){
                            if (!MainApplication.UserLoggedIn) {
                                Log.d(TAG, "logged in");
                                ADPPreferences.save(activity, "user_loggedin", true);
                                MainApplication.UserLoggedIn = true;
                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.update();
                            }
                        }else{
                            final boolean returnValue = Boolean.parseBoolean(value);
                            if(!returnValue && MainApplication.UserLoggedIn) {
                                Log.d(TAG, "logged out");
                                ADPPreferences.save(activity, "user_loggedin", false);
                                MainApplication.UserLoggedIn = false;
                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.update();
                            }
                        }
                    }catch(Exception ex){
                        MainApplication.log(TAG, "Could not parse value");
                    }
                }
            });
        }catch(Exception ex){
            MainApplication.log(TAG, "Could not parse value");
        }
    }
}
