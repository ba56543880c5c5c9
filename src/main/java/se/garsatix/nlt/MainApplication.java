package se.garsatix.nlt;

import android.app.Application;
import android.util.Log;

import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.GenericFont;

import java.io.InputStream;

import org.json.JSONObject;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    // the app's own config, read from assets/app_config.json
    static JSONObject config = new JSONObject();

    public static boolean UserLoggedIn;
    public static String homeUrl, domain, userAgentString;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            InputStream inputStream = getAssets().open("app_config.json");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            config = new JSONObject(new String(buffer, "UTF-8"));
        } catch (Exception e) {
            log(TAG, "Failed reading app config: " + e.getMessage());
        }

        homeUrl = (String) getObjectFromJSONObject("homeUrl", null);
        domain = (String) getObjectFromJSONObject("domain", null);
        userAgentString = (String) getObjectFromJSONObject("userAgentString", null);
        UserLoggedIn = (Boolean) ADPPreferences.load(this, "user_loggedin", false);

        // the nwt icon font: icon names as the toolbar config gives them, '-' written as '_'
        Iconics.init(this);
        GenericFont nwt = new GenericFont("nwt", "fonts/nwt.ttf");
        nwt.registerIcon("icon_home", '\u25A0');
        nwt.registerIcon("icon_news", '\u25CF');
        nwt.registerIcon("icon_follow", '\u25B2');
        nwt.registerIcon("icon_settings", '\u25C6');
        Iconics.registerFont(nwt);
    }

    /**
     * The value of key in object, or in the app config when object is null; null when it has none.
     */
    public static Object getObjectFromJSONObject(String key, JSONObject object) {
        return (object != null ? object : config).opt(key);
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
