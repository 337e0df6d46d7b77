package ch.obvobex.app;

import android.app.Application;
import android.os.Build;
import android.util.Log;

public class ObvobexApplication extends Application {

    /**
     * Shown as the app's version label, e.g. "ObvoBex/1.5 (Build 12/business)".
     */
    public static final String APP_VERSION_STRING = "ObvoBex/" + BuildConfig.VERSION_NAME +
            " (Build " + BuildConfig.VERSION_CODE + "/" + BuildConfig.FLAVOR + ")";
    /**
     * Sent as the user agent, e.g. "ObvoBex-business/1.5; Android 13". Build.VERSION.RELEASE is
     * read when the class loads.
     */
    public static final String USER_AGENT_STRING = "ObvoBex-" + BuildConfig.FLAVOR + "/" +
            BuildConfig.VERSION_NAME + "; Android " + Build.VERSION.RELEASE;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("App", "USER_AGENT_STRING: " + USER_AGENT_STRING);
        Log.e("App", "APP_VERSION_STRING: " + APP_VERSION_STRING);
    }

}
