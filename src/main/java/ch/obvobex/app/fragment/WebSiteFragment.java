package ch.obvobex.app.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import ch.obvobex.app.WebClient;
import ch.obvobex.app.activity.ObvobexActivity;
import ch.obvobex.app.util.wglibrary.html.CacheManager;
import ch.obvobex.app.util.wglibrary.html.HtmlDownloader;
import ch.obvobex.app.util.wglibrary.html.NavigationBarListener;
import ch.obvobex.app.util.wglibrary.html.URLWrapper;
import ch.obvobex.app.util.wglibrary.html.WebsiteCacheHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a page kept as a local copy and revalidates that copy in the background whenever a network
 * is available.
 */
public class WebSiteFragment extends BaseFragment implements WebClient.WebClientListener {
    private final static String TAG = "obvobex";

    protected NavigationBarListener mNaviListener;
    protected URLWrapper mUrlWrapper;
    private static Dialog mDialog;

    /**
     * Same as the four-argument form, with the app version info flag set to false.
     */
    public static WebSiteFragment newInstance(final String url,
                                              final URLWrapper urlWrapper,
                                              NavigationBarListener naviListener) {
        return newInstance(url, urlWrapper, naviListener, false);
    }

    public static WebSiteFragment newInstance(final String url,
                                              final URLWrapper urlWrapper,
                                              final NavigationBarListener naviListener,
                                              final Boolean showAppVersionInfo) {
        WebSiteFragment fragment = new WebSiteFragment();
        // The listener is kept only in this field, not in the arguments, so a fragment the system
        // recreates has a null mNaviListener.
        fragment.mNaviListener = naviListener;
        fragment.mUrlWrapper = urlWrapper;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // The wrapper goes into the arguments as well, so onCreateView can restore it after the
        // fragment is recreated.
        bundle.putSerializable("urlwrapper", urlWrapper);
        bundle.putBoolean("show_app_version_info", showAppVersionInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    private NavigationBarListener getGivenNaviListener() {
        return (NavigationBarListener) getArguments().get("naviListener");
    }

    private URLWrapper getGivenURLWrapper() {
        return (URLWrapper) getArguments().get("urlwrapper");
    }

    private Boolean showAppVersionInfo() {
        return getArguments().getBoolean("show_app_version_info", false);
    }

    public interface WebsiteListener {
        void websiteListener_openLink(String title, String link);

        void websiteListener_openMap(String paramString);
    }

    protected WebsiteListener mListener;

    /**
     * The host activity must implement WebsiteListener. Any other context fails here with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (WebsiteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement open");
        }
    }

    protected WebView mWebView;
    private RevalidatingHtmlTask mRevalidatingHtmlTask;
    public CacheManager mCacheManager;

    protected String getInitialUrl() {
        return getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        // Re-read from the arguments, because the field set in newInstance is lost when the
        // fragment is recreated.
        mUrlWrapper = getGivenURLWrapper();

        WebClient client = new WebClient(this, getInitialUrl(), mUrlWrapper);
        mWebView.setWebViewClient(client);

        mWebView.setVisibility(View.VISIBLE);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // enable javascript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Neither the WebView's HTTP cache nor its cleared cache is used. Freshness comes only
        // from the revalidating task.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUserAgentString(mWebView.getSettings()
                .getUserAgentString() + " android");

        // Pages loaded from file URLs may not read other files or other origins. Only plain file
        // and content access stays on.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Pages reach JavaScriptInterface as window.android, and only its @JavascriptInterface
        // methods can be called.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "android");
        mWebView.clearCache(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                setTopTitle(s);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.e(TAG, "onConsoleMessage " + msg.message());
                // Returning true stops the WebView's own console logging, so messages appear only
                // under TAG.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.e(TAG, "JSALERT:> " + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        mWebView.requestFocus(View.FOCUS_DOWN);

        return mWebView;
    }

    BroadcastReceiver mInternetConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The receiver can fire after the fragment has left its activity, and the task needs
            // that activity.
            if (getActivity() == null
                    || getActivity().isFinishing()) {
                // TODO Find a better solution when eliminating getActivity()
                // dependencies!
                return;
            }

            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo activeNetInfo =
                    connectivityManager.getActiveNetworkInfo();

            // The task reference stays set after the task ends, so later connectivity broadcasts
            // start no new task until onStop clears it.
            if (activeNetInfo != null
                    && mRevalidatingHtmlTask == null) {
                mRevalidatingHtmlTask =
                        new RevalidatingHtmlTask(
                                getInitialUrl(),
                                mWebView,
                                getGivenURLWrapper(),
                                ObvobexActivity.mCacheManager,
                                getActivity());

                mRevalidatingHtmlTask.execute();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        ConnectivityManager cm =
                (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no network, the local copy is shown at once. With a network, the sticky
        // CONNECTIVITY_ACTION broadcast reaches the receiver on registration and starts the task.
        if (activeNetwork == null) {
            Log.d(TAG, "No Internet Connection");
            // TODO test Frag Implementationm! needed?
            HtmlDownloader.loadLocalWebsite(getInitialUrl(), mWebView,
                    mUrlWrapper);
        }

        IntentFilter filter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        getContext()
                .registerReceiver(mInternetConnectionReceiver, filter);
    }

    /**
     * Stop AsyncTask revalidating Resources and respective downloads and activity listeners
     */
    @Override
    public void onStop() {
        super.onStop();

        // This pairs with the registration in onStart. Unregistering a receiver that is not
        // registered throws.
        getContext().unregisterReceiver(mInternetConnectionReceiver);

        if (mRevalidatingHtmlTask != null) {
            mRevalidatingHtmlTask.cancel(true);
            // Cleared so the receiver may start a fresh task after the next onStart.
            mRevalidatingHtmlTask = null;
        }
    }

    /**
     * Starts a new revalidating task unless one is still running.
     */
    @Override
    public void refreshView() {
        super.refreshView();

        // A task is started here only if one was already created and is no longer running. If none
        // exists yet, nothing happens.
        if (mRevalidatingHtmlTask != null
                && mRevalidatingHtmlTask.getStatus() != AsyncTask.Status.RUNNING) {
            mRevalidatingHtmlTask = new RevalidatingHtmlTask(getInitialUrl(), mWebView,
                    getGivenURLWrapper(), ObvobexActivity.mCacheManager, getActivity());
            mRevalidatingHtmlTask.execute();
        }
    }

    class RevalidatingHtmlTask extends AsyncTask<Void, Long, String> {
        private WebsiteCacheHandler mAsyncTaskCacheHandler;
        private String mHtmlContent, mLocalPath, remoteURL;
        private boolean refreshNeeded;
        private Context mContext;

        public RevalidatingHtmlTask(String remoteURLInput, WebView webViewInput,
                                    final URLWrapper urlWrapperInput,
                                    WebsiteCacheHandler websiteCacheHandlerInput,
                                    CacheManager cManager,
                                    Context context) {
            remoteURL = remoteURLInput;
            // This class declares no mWebView, mUrlWrapper or mCacheManager, so these lines
            // overwrite the enclosing fragment's fields.
            mWebView = webViewInput;
            mUrlWrapper = urlWrapperInput;
            mAsyncTaskCacheHandler = websiteCacheHandlerInput;
            refreshNeeded = false;
            mCacheManager = cManager;
            this.mContext = context;
        }

        public RevalidatingHtmlTask(final String remoteURLInput,
                                    final WebView webViewInput,
                                    final URLWrapper urlWrapperInput,
                                    final CacheManager cManager,
                                    final Context context) {
            this(remoteURLInput, webViewInput, urlWrapperInput,
                    new WebsiteCacheHandler() {
                        @Override
                        public void cacheUpdated() {
                            // When the cache is updated, the WebView cache is dropped and the page
                            // reloads from the refreshed local copy.
                            webViewInput.clearCache(true);
                            HtmlDownloader.loadLocalWebsite(remoteURLInput,
                                    webViewInput, urlWrapperInput);
                        }
                    }, cManager, context);

        }

        @Override
        protected void onPreExecute() {
            String strippedUrl;

            // The query is dropped before mapping to a local path, so "a/p.html?x=1" and
            // "a/p.html" share one local file.
            if (remoteURL.contains("?")) {
                strippedUrl =
                        remoteURL.substring(0, remoteURL.indexOf("?"));
            } else {
                strippedUrl = remoteURL;
            }

            mLocalPath =
                    mUrlWrapper.getLocalAbsolutPath(strippedUrl);

            Log.e(TAG, "htmlDownloader.loadLocalWebsite " + remoteURL);
            // Runs on the UI thread before any download, so the cached copy is visible while the
            // network work runs.
            mHtmlContent =
                    HtmlDownloader.loadLocalWebsite(remoteURL, mWebView,
                            mUrlWrapper);

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            refreshNeeded = false;

            // Cancellation is checked between each slow step, so onStop stops further downloads.
            if (isCancelled()) {
                return null;
            }

            String newHtml = mHtmlContent;
            // Only a 200 status counts as new content. Any other status keeps the HTML that was
            // loaded locally.
            if (HtmlDownloader.downloadAnyFile(remoteURL,
                    mLocalPath, ObvobexActivity.mCacheManager) == 200) {

                newHtml =
                        HtmlDownloader.readHtmlAndChangeAbsolutLinks(remoteURL,
                                mLocalPath);
                refreshNeeded = true;
            }

            if (isCancelled()) {
                return null;
            }

            // The flag is passed in and replaced by the result, so a fresh page or changed assets
            // both cause a reload.
            refreshNeeded =
                    HtmlDownloader.downloadWebsiteAssets(newHtml, remoteURL,
                            mUrlWrapper,
                            mAsyncTaskCacheHandler, refreshNeeded,
                            ObvobexActivity.mCacheManager, this);

            if (isCancelled()) {
                return null;
            }
            return newHtml;
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "RevalidatingTask is Cancelled for URL: "
                    + remoteURL);

            // After cancellation AsyncTask skips onPostExecute, so cacheUpdated never runs.
            if (refreshNeeded) {
                // Delete E-Tags and modified strings so the assets are
                // downloaded again.
                ObvobexActivity.mCacheManager.setETagString(remoteURL, null);
                ObvobexActivity.mCacheManager.setModifiedString(remoteURL, null);

            }

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String html) {
            // Only reached when the task was not cancelled, so none of the null returns above
            // arrive here.
            Log.d(TAG, "onPostExecute " + html.length() + " refresh:?"
                    + refreshNeeded);
            if (refreshNeeded) {
                Log.d(TAG, "refresh NEEEEEEDED!!!!!!");
                mAsyncTaskCacheHandler.cacheUpdated();
                // mDialog is static, so it is shared by every instance of this fragment. It is
                // closed whether or not a reload happened.
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog.dismiss();
                }

            } else {
                if (mDialog != null) {
                    mDialog.cancel();
                    mDialog.dismiss();
                }

            }

            super.onPostExecute(html);
        }

    }

    /**
     * Methods here are called from a WebView background thread, not the UI thread.
     */
    final class JavaScriptInterface {
        @JavascriptInterface
        public void printSource(String source) {
            Log.i(TAG, source);
        }

        @JavascriptInterface
        public void openMap(String latitude, String longitude) {
            // A value that is not a number throws NumberFormatException back to the bridge call.
            float lat = Float.parseFloat(latitude);
            float lng = Float.parseFloat(longitude);

            Log.d(TAG, "openMap wit lat: " + lat + " and " + lng);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "openMap with: " + lat + " and "
                            + lng, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void openLink(final String title, final String link) {
            Log.d(TAG, "JSI clicked on: " + link);
        }


        @JavascriptInterface
        public void setWebviewZoomable(){
            // Bridge methods run on a WebView background thread, so the WebView is used on the
            // UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.getSettings().setBuiltInZoomControls(true);
                }
            });
        }

        @JavascriptInterface
        public void rightBbiTitle(String title) {
            Log.d(TAG, "JSI Right Bar Item: " + title);
            mRightBBTitle = title;
            if (mNaviListener != null)
                mNaviListener.setRightBarItemText(title);
        }

        @JavascriptInterface
        public void setRightBarItemClick(String clickType, String clickLink) {
            Log.d(TAG, "JSI Right Bar Item Click: " + clickType);

            // Types are matched by substring in this order, so the first matching branch wins.
            // REFRESH sets only the type and does not notify the listener.
            if (clickType.contains("openWebsite")) {
                setRightBBType(NavigationBarListener.RIGHTBARCLICK.OPENWEBSITE);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClick(NavigationBarListener.RIGHTBARCLICK.OPENWEBSITE);
                }
                Map<String, String> params = new HashMap<>();
                // Both website and native function clicks pass the link under the "intentUrl" key.
                params.put("intentUrl", clickLink);
                setRightBBParams(params);
                if (mNaviListener != null)
                    mNaviListener.setRightBarItemClickParams(params);
            } else if (clickType.contains("nativeFunction")) {
                setRightBBType(NavigationBarListener.RIGHTBARCLICK.CALLNATIVEFUNCTION);
                if (mNaviListener != null)
                    mNaviListener.setRightBarItemClick(NavigationBarListener.RIGHTBARCLICK.CALLNATIVEFUNCTION);
                Map<String, String> params = new HashMap<>();
                params.put("intentUrl", clickLink);
                setRightBBParams(params);
                if (mNaviListener != null)
                    mNaviListener.setRightBarItemClickParams(params);
            }else if (clickType.contains("dismissModal")) {
                setRightBBType(NavigationBarListener.RIGHTBARCLICK.DISMISSMODALVIEW);
                if (mNaviListener != null)
                    mNaviListener.setRightBarItemClick(NavigationBarListener.RIGHTBARCLICK.DISMISSMODALVIEW);
            } else if (clickType.contains("refresh")) {
                setRightBBType(NavigationBarListener.RIGHTBARCLICK.REFRESH);
            }
        }

        @JavascriptInterface
        public void setRightBarItemClick(String clickType) {
            Log.d(TAG, "JSI Right Bar Item Click: " + clickType);

            if (clickType.contains("dismissModal")) {
                setRightBBType(NavigationBarListener.RIGHTBARCLICK.DISMISSMODALVIEW);
                if (mNaviListener != null)
                    mNaviListener.setRightBarItemClick(NavigationBarListener.RIGHTBARCLICK.DISMISSMODALVIEW);
            } else if(clickType.contains("refresh")) {
                setRightBBType(NavigationBarListener.RIGHTBARCLICK.REFRESH);
            }
        }

        @JavascriptInterface
        public void setRightBarItemClick(String clickType, String extraKeys, String extraValues){
            if (clickType.contains("Menu")) {
                setRightBBType(NavigationBarListener.RIGHTBARCLICK.MENU);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClick(NavigationBarListener.RIGHTBARCLICK.MENU);
                }
                Map<String, String> params = new HashMap<>();
                // Keys and values pair up by index. "k1;facebook;k2" with "v1;v2;v3" gives {k1=v1,
                // k2=v3}. With fewer values than keys, an ArrayIndexOutOfBoundsException is
                // thrown.
                String[] keys = extraKeys.split(";");
                String[] values = extraValues.split(";");
                for (int i = 0; i < keys.length; i++) {
                    if (!keys[i].equals(NavigationBarListener.MENUTYPES.facebook.name())) {// ignore facebook share
                        params.put(keys[i], values[i]);
                    }
                }
                setRightBBParams(params);
                if (mNaviListener != null) {
                    mNaviListener.setRightBarItemClickParams(params);
                }
            } else {
                // Other types are routed to the two-argument form with extraKeys as the link, and
                // extraValues is ignored.
                setRightBarItemClick(clickType, extraKeys);

            }

        }

        // on share information ### separated key-values here!
        @JavascriptInterface
        public void setOnShareInformation(String onShareInfo) {
            try {
                // Entries alternate key and value. "t###Hi###u###x" gives {t=Hi, u=x}.
                String[] infos = onShareInfo.split("###");
                // The map is replaced before parsing. With an odd count, the last key throws, the
                // error is swallowed, and the pairs read so far remain.
                mOnShareInfos = new HashMap<String, String>();
                for (int i = 0; i < infos.length; i += 2) {
                    mOnShareInfos.put(infos[i], infos[i + 1]);
                }
            } catch (Exception e) {
            }
        }

    }

    public void setTopTitle(final String title) {
        mTitle = title;
        if (mNaviListener != null) {
            mNaviListener.changeNavigationBarTitle(null);
        }
    }

    @Override
    public String getUrl() {
        Log.d(TAG, "GetUrl: " + getInitialUrl());
        return getInitialUrl();
    }

    protected String mRightBBTitle;
    protected NavigationBarListener.RIGHTBARCLICK mRightBBType;
    protected Map<String, String> mRightBBParams;

    @Override
    public String getRightBBTitle() {
        return mRightBBTitle;
    }

    @Override
    public void setRightBBTitle(String title) {
        mRightBBTitle = title;
        mNaviListener.changeNavigationBarTitle(null);
    }

    @Override
    public NavigationBarListener.RIGHTBARCLICK getRightBBType() {
        return mRightBBType;
    }

    @Override
    public void setRightBBType(final NavigationBarListener.RIGHTBARCLICK rightBBType) {
        this.mRightBBType = rightBBType;
    }

    @Override
    public Map<String, String> getRightBBParams() {
        return mRightBBParams;
    }

    @Override
    public void setRightBBParams(final Map<String, String> params) {
        this.mRightBBParams = params;
    }

    @Override
    public void webClientListener_openLink(String url) {
        // Stops the WebView from navigating itself. The host opens the link instead.
        mWebView.stopLoading();
        Log.d("WebSiteFragment", "webClientListener_openLink -> " + url);
        // Local copies are mapped back to their remote address before being handed to the host.
        if(url.contains("file://" + ObvobexActivity.BASE_PATH)) {
            url = mUrlWrapper.getRemoteAddress(url);
        }
        mListener.websiteListener_openLink("Test", url);
    }

    @Override
    public void webClientListener_openMap(String point) {
        mListener.websiteListener_openMap(point);
    }
}
