/*
 * Builds one Volley RequestQueue per process with a disk cache in a "volley" folder under the
 * app's cache directory and an HttpURLConnection stack, and starts it at once; callers share it
 * through getInstance and addToRequestQueue.
 */
package ch.obvobex.app.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the one request queue of the app.
 */
public class VolleyUtility {

    private static VolleyUtility mInstance;
    private RequestQueue mRequestQueue;

    private VolleyUtility(Context context) {
        // The application context is taken, so the instance does not hold the calling activity.
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    /**
     * The context is read only on the first call; later calls ignore it.
     */
    public static synchronized VolleyUtility getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyUtility(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
