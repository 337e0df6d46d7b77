package ch.obvobex.app.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one request queue of the app.
 */
public class VolleyUtility {

    private static VolleyUtility mInstance;
    private RequestQueue mRequestQueue;

    private VolleyUtility(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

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
