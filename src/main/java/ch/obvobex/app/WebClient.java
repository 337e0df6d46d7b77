/*
 * Decides, for each navigation in a WebView, whether the WebView loads the URL itself or the URL
 * is handed to a WebClientListener. shouldOverrideUrlLoading delegates to shouldOverrideLoading.
 * That method returns false to let the WebView load the URL, or true after forwarding it to
 * openLink or openMap. Relative and map URLs are made absolute through the URLWrapper against the
 * initial URL, which stays fixed for the client's life. After each finished page the client calls
 * the page's androidCall() JavaScript function.
 */
package ch.obvobex.app;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.obvobex.app.util.wglibrary.html.URLWrapper;

public class WebClient extends WebViewClient {

    private static final String TAG = "obvobex-WebClient";
    /**
     * May be null; map links and relative URLs are then left to the WebView to load.
     */
    private URLWrapper mUrlWrapper;
    private WebClientListener mListener;
    /**
     * Base for resolving relative URLs and the URL compared at the end to keep loading in place;
     * never reassigned after construction.
     */
    private String mUrl;

    public WebClient(WebClientListener listener, String initialUrl, URLWrapper urlwrapper) {
        mListener = listener;
        mUrl = initialUrl;
        mUrlWrapper = urlwrapper;
    }

    private boolean shouldOverrideLoading(WebView webview, String url) {
        if (url.startsWith("file://")) {
            if (url.contains("notopbar=1&width=p80")) {
                return false;
            }
        }

        try {
            Uri uri = Uri.parse(url);

            if (uri.getScheme().equals("ch.obvobex.js.event")) {
                mListener.webClientListener_openLink(url);
                return true;
            }
            if (uri.getScheme().equals("ch.obvobex.risikotest.js.event")) {
                mListener.webClientListener_openLink(url);
                return true;
            }
        } catch (NullPointerException e) {
        }

        if (url.contains("map://") || url.contains("map//")) {
            if (mUrlWrapper == null) {
                return false;
            }
            url = url.replace("map://;", "");
            url = url.replace("map//;", "");
            url = mUrlWrapper.getAbsolutUrlFromRelative(url, mUrl);

            mListener.webClientListener_openMap(url);
            return true;
        }
        if (url.contains("tel://")) {
            mListener.webClientListener_openLink(url);
            return true;
        }
        if (url.contains("external://")) {
            mListener.webClientListener_openLink(url);
            return true;
        }

        // Anything without file, http or https is treated as relative and resolved against mUrl
        // before the comparison below.
        if (url.contains("file://") == false && url.contains("http://") == false && url.contains("https://") == false) {
            //relative url
            if (url.contains("www.obvobex.ch/ava/")) {
                url = url.replace("https://", "");
            } else {
                if (mUrlWrapper == null) {
                    return false;
                }
                url = mUrlWrapper.getAbsolutUrlFromRelative(url, mUrl);
            }
        }

        // Returning false here keeps the initial page inside the WebView instead of passing it to
        // the listener.
        if (url.equals(mUrl)) {
            return false;
        }

        mListener.webClientListener_openLink(url);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        return shouldOverrideLoading(webview, url);
    }

    public interface WebClientListener {
        void webClientListener_openLink(String url);

        @Deprecated
        void webClientListener_openMap(String url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after every finished page load, including the first one.
        view.loadUrl("javascript:androidCall()");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Log.e(TAG, "onReceivedError: " + "url:" + request.getUrl().toString() + " error:" + error.getDescription() + " code:" + error.getErrorCode());

    }
}
