/*
 * Shows a web page and installs its own WebClient together with a JavaScript bridge named
 * RisikoTestInterface. After each page load the client calls injectConfiguration('mobile,android')
 * in the page, wrapped in try/catch so pages without that function are unaffected. Links with the
 * ch.obvobex.risikotest.js.event scheme are consumed without any action. The page can also call
 * downloadCertificate or shareCertificate on the bridge, and both open the certificate URL as a
 * PDF.
 */
package ch.obvobex.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.obvobex.app.WebClient;
import ch.obvobex.app.util.wglibrary.html.NavigationBarListener;
import ch.obvobex.app.util.wglibrary.html.URLWrapper;

public class RisikotestFragment extends WebSiteFragment {
    private static final String TAG = "Risikotest";

    public RisikotestFragment() {
    }

    public static RisikotestFragment newInstance(String url, URLWrapper urlwrapper, NavigationBarListener nBarlistener) {
        Log.e(TAG, "newInstance ::: " + url);

        RisikotestFragment fragment = new RisikotestFragment();
        fragment.mNaviListener = nBarlistener;
        fragment.mUrlWrapper = urlwrapper;

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putSerializable("urlwrapper", urlwrapper);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Replaces any client previously set on mWebView. The overridden onPageFinished does not
        // call super, so the base client's androidCall() is not run on these pages.
        WebClient webClient = new WebClient(this, getInitialUrl(), mUrlWrapper) {
            @Override
            public void onPageFinished(WebView view, String url) {
                mWebView.loadUrl("javascript:try { injectConfiguration('mobile,android'); } catch (e) {};");
            }

            // This is the older onReceivedError overload that takes an error code and a
            // description.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "onReceivedError " + description);
            }
        };
        mWebView.setWebViewClient(webClient);
        // Methods of RisikotestInterface marked @JavascriptInterface become callable from page
        // JavaScript as RisikoTestInterface.methodName.
        mWebView.addJavascriptInterface(new RisikotestInterface(), "RisikoTestInterface");

        return view;
    }


    @Override
    public void webClientListener_openLink(String url) {
        Log.e(TAG, "webClientListener_openLink ::: " + url);
        try {
            Uri uri = Uri.parse(url);
            // All "ch.obvobex.risikotest.js.event" links are consumed here and never reach the
            // parent. URLs without a scheme fall through to it.
            if (uri.getScheme().equals("ch.obvobex.risikotest.js.event")) {
                Log.e(TAG, "path: " + uri.getPath());

                // Both named paths return just as any other path of this scheme does, so links
                // with this scheme cause no navigation.
                if (uri.getPath().equals("/download-certificate")) {

                    return;
                }
                if (uri.getPath().equals("/share-certificate")) {

                    return;
                }
                return;
            }
        } catch (NullPointerException e) {
        }
        super.webClientListener_openLink(url);
    }


    /**
     * Bridge calls arrive on a WebView background thread, so each method moves its Intent launch
     * to the UI thread.
     */
    final class RisikotestInterface {
        @JavascriptInterface
        public void downloadCertificate(String certUrl) {
            Log.e(TAG, "downloadCertificate " + certUrl);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Opens the URL with an app that views PDFs; when none is installed,
                    // ActivityNotFoundException is swallowed and nothing happens.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(certUrl), "application/pdf");
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                }
            });
        }

        @JavascriptInterface
        public void shareCertificate(String certUrl) {
            Log.e(TAG, "shareCertificate " + certUrl);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Uses the same view intent as downloadCertificate, so this opens the PDF
                        // in a viewer rather than a share sheet.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(certUrl), "application/pdf");
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        }
    }
}
