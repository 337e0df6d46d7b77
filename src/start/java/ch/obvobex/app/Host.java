package ch.obvobex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import ch.obvobex.app.activity.ObvobexActivity;

/**
 * The part of the host that a device plays for the app and Robolectric does not: the launcher's
 * start, the sticky connectivity broadcast that each new receiver gets, the background work let
 * through to its end, a WebView's part (a page's title and end of loading, a tap on a link, a
 * script's call on the page's bridge), the device's other apps (a camera, contacts, a PDF
 * viewer) and its geocoder.
 */
public final class Host {

    /**
     * Each receiver wrapper gets the sticky broadcast once, as on registering with a device. Weak
     * keys let the wrappers of ended tests drop out.
     */
    private static final Set<ShadowApplication.Wrapper> STICKY_DELIVERED =
            Collections.newSetFromMap(new WeakHashMap<ShadowApplication.Wrapper, Boolean>());

    /**
     * The application of the last launch; Robolectric gives each test a new one.
     */
    private static Application process;

    private Host() {
    }

    /**
     * Starts ObvobexActivity as the launcher does and lets it settle.
     */
    public static ActivityController<ObvobexActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        return launch(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, ObvobexActivity.class.getName()));
    }

    /**
     * Starts the activity that the given intent names, as Android does for startActivity.
     */
    public static ActivityController<ObvobexActivity> launch(Intent intent) {
        newProcess();
        ActivityController<ObvobexActivity> controller =
                Robolectric.buildActivity(ObvobexActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Each test's app is a new process on a device, with its own files folder; Robolectric keeps
     * static fields from test to test, so FileProvider's cache of folder roots is emptied for it.
     */
    private static void newProcess() {
        // A second launch within the same test is the same process, so the cache stays.
        if (RuntimeEnvironment.getApplication() == process) {
            return;
        }
        process = RuntimeEnvironment.getApplication();
        try {
            // A private static field, reached by reflection. A FileProvider without it makes this
            // throw.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper and waits for the background tasks until both are quiet, handing the
     * connectivity state to each receiver as the device's sticky broadcast does.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops after 5 quiet rounds in a row, or after 3000 rounds at most: that is 300 s of
        // device time and about 30 s of real sleep.
        for (int quiet = 0, round = 0; quiet < 5 && round < 3000; round++) {
            // the device's clock goes on, so that posted work and animations come to their end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliverStickyConnectivity();
            // A task running or waiting in the queue makes the round busy and starts the count
            // again.
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                // A short real pause lets the background threads run and post their results before
                // the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * A device hands a receiver of CONNECTIVITY_ACTION the sticky broadcast each time it registers.
     */
    private static void deliverStickyConnectivity() {
        for (ShadowApplication.Wrapper wrapper
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // add returns false for a wrapper already served, so each receiver gets it once.
            if (wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                    && STICKY_DELIVERED.add(wrapper)) {
                // Delivered straight to the receiver rather than sent, so receivers served earlier
                // do not get it again.
                wrapper.broadcastReceiver.onReceive(wrapper.context,
                        new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                // Runs what this receiver posted before the next receiver is handed the broadcast.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * The WebView that shows on top in the given container: the last page added to it.
     */
    public static WebView topWebView(Activity activity, int container) {
        ViewGroup group = activity.findViewById(container);
        // The last child is the one drawn on top. An empty container gives null.
        return (WebView) group.getChildAt(group.getChildCount() - 1);
    }

    /**
     * The url of the last page (not script) that the WebView was told to load.
     */
    public static String pageUrl(WebView webView) {
        // The cast needs PageShadow to be the shadow in use for WebView.
        return ((PageShadow) Shadow.extract(webView)).pageUrl;
    }

    /**
     * An app of the device (a camera, a contacts app, a PDF viewer) that answers the given filter.
     */
    public static void installApp(String packageName, IntentFilter filter) {
        // A made-up activity name under the given package.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // An implicit startActivity matches only filters with CATEGORY_DEFAULT. The caller's
        // filter is changed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // IfNotPresent, so a second filter for the same package adds to the same activity.
        packageManager.addActivityIfNotPresent(app);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    /**
     * The device's geocoder learns the country of a place.
     */
    public static void knowPlace(double latitude, double longitude, String countryCode) {
        Address place = new Address(Locale.getDefault());
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setCountryCode(countryCode);
        // Kept until GeocoderShadow.reset.
        GeocoderShadow.places.add(place);
    }

    /**
     * The camera app takes the photo that the activity asked for: it writes a JPEG of the given
     * size to the intent's EXTRA_OUTPUT uri and returns RESULT_OK.
     */
    public static void takePhoto(Activity activity, int width, int height) throws IOException {
        // Takes the next request for a result in order; with none, request is null and the next
        // line fails.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A plain picture of exactly the given size, so the app's handling of the dimensions can
        // be checked.
        BufferedImage photo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = photo.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        // Written through the content resolver, so a FileProvider uri reaches the app's own file.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            ImageIO.write(photo, "jpg", out);
        }
        // The result data is null: the photo exists only at the EXTRA_OUTPUT uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /**
     * A tap on a link of the page: the WebView asks its client first, and loads the url itself
     * only when the client leaves it. Returns whether the client took it.
     */
    public static boolean tapLink(WebView webView, String url) {
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        settle();
        return taken;
    }

    /**
     * A call of the page's script on the object that the page sees under the given name; as in a
     * WebView, only its @JavascriptInterface methods can be called, on the WebView's bridge thread.
     */
    public static void runScript(WebView webView, String name, String method, String... args) {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        // Every argument is a String, so the method must take exactly args.length strings.
        // getMethod finds public methods only.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        try {
            Method callee = bridge.getClass().getMethod(method, types);
            if (!callee.isAnnotationPresent(JavascriptInterface.class)) {
                throw new IllegalArgumentException(method + " is not visible to the page");
            }
            // Lets a public method of a non-public class be invoked.
            callee.setAccessible(true);
            // An array, since the lambda can capture only effectively final variables.
            Throwable[] thrown = new Throwable[1];
            // A thread of its own, not the main thread, so code that has to touch views must post
            // to the main looper.
            Thread bridgeThread = new Thread(() -> {
                try {
                    // invoke wraps anything the method throws in InvocationTargetException, so
                    // every failure ends up in thrown[0].
                    callee.invoke(bridge, (Object[]) args);
                } catch (ReflectiveOperationException e) {
                    thrown[0] = e;
                }
            }, "JavaBridge");
            bridgeThread.start();
            // The call ends before settle runs what it posted.
            bridgeThread.join();
            if (thrown[0] != null) {
                throw new IllegalStateException(thrown[0]);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /**
     * How often the WebView was told to load a page (not a script).
     */
    public static int pageLoads(WebView webView) {
        return ((PageShadow) Shadow.extract(webView)).pageLoads;
    }

    /**
     * Gives the page that the WebView loaded its title and its end, as a WebView does.
     */
    public static void showPage(WebView webView) {
        String url = pageUrl(webView);
        String title = null;
        try {
            String html = new String(Files.readAllBytes(Paths.get(url.replace("file://", ""))), "UTF-8");
            // 7 is the length of "<title>": "<title>Home</title>" gives "Home". Without a title
            // tag, indexOf gives -1 and substring throws into the catch below.
            title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        } catch (Exception e) {
            // a page without a readable file or title gets no title
        }
        if (title != null) {
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        }
        // The end of loading comes even when there is no title.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps apart the pages that a WebView loads from the scripts that it runs in them.
     */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        private String pageUrl;
        private int pageLoads;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // A "javascript:" url runs a script in the current page, so it neither counts as a
            // load nor changes pageUrl.
            if (!url.startsWith("javascript:")) {
                pageUrl = url;
                pageLoads++;
            }
            // ShadowWebView still records every url, scripts included.
            super.loadUrl(url);
        }
    }

    /**
     * The device's geocoder: it knows the places that the host taught it, and finds those within
     * about a kilometre of a point.
     */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static, so it is shared by all geocoders within a test.
         */
        private static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                // 0.01 degrees of latitude is about 1.1 km, and longitude spans less away from the
                // equator. Places are found in the order they were taught, up to maxResults.
                if (found.size() < maxResults && Math.abs(place.getLatitude() - latitude) < 0.01
                        && Math.abs(place.getLongitude() - longitude) < 0.01) {
                    found.add(place);
                }
            }
            return found;
        }

        @Resetter
        public static void reset() {
            // Robolectric calls a @Resetter between tests, so taught places do not carry over.
            places.clear();
        }
    }
}
