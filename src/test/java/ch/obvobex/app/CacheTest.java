/*
 * Checks the app's web cache end to end. Before each test the site under src/main/website is
 * copied to a temp folder and served by a local server, and every request it gets is logged as
 * method, path and status. Tests launch the app through Host, edit or delete served pages, then
 * compare the logged requests, the local copies under the external files folder, cache.plist and
 * the page loads per WebView. Two loads mean the local copy was shown and then loaded again after
 * the download; one load means it was shown without a reload.
 */
package ch.obvobex.app;

import static ch.obvobex.app.LaunchTest.localPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.obvobex.app.activity.ObvobexActivity;
import ch.obvobex.app.util.wglibrary.html.CacheManager;
import ch.obvobex.app.util.wglibrary.html.HtmlDownloader;
import ch.obvobex.app.util.wglibrary.html.URLWrapper;
import ch.obvobex.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The remote url of the info page and the key under which cache.plist keeps its ETag.
     */
    private static final String INFO = "http://www.obvobex.ch/de/info.html";

    private Path served;
    private ServerStandIn server;
    private String proxyPort;

    /**
     * Copying keeps src/main/website unchanged when changeServedPage or Files.delete edits the
     * served pages.
     */
    @Before
    public void startServer() throws Exception {
        Path website = Paths.get("src/main/website");
        served = Files.createTempDirectory("served");
        // Files.walk gives each folder before its contents, so createDirectories has run before a
        // file is copied into it.
        for (Path file : (Iterable<Path>) Files.walk(website)::iterator) {
            Path target = served.resolve(website.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target);
            }
        }
        // The port passed in is 0; the one written to http.proxyPort is read back through port().
        server = new ServerStandIn(0, served.toFile());
        // Saved so stopServer can put back the value from before this test.
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        System.setProperty("http.proxyPort", proxyPort);
        server.stop();
    }

    /**
     * Requests logged after the first count ones, for example count 12 with 15 logged gives the
     * last 3, as a view of the log.
     */
    private List<String> requestsSince(int count) {
        return server.requests().subList(count, server.requests().size());
    }

    /**
     * Edits a served page in place and moves its modification time 10 000 ms ahead, so it differs
     * from the time at the last download; after this a 200 is expected where an unchanged page got
     * 304.
     */
    private void changeServedPage(String page, String from, String to) throws Exception {
        File file = served.resolve("www.obvobex.ch/de/" + page).toFile();
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
        file.setLastModified(file.lastModified() + 10_000);
    }

    private static String localFile(ObvobexActivity activity, String page) throws Exception {
        return new String(Files.readAllBytes(Paths.get(localPage(activity, page).replace("file://", ""))), StandardCharsets.UTF_8);
    }

    @Test
    public void pagesAreDownloadedWithTheirAssetsThenAskedConditionallyAndReloadedOnlyWhenChanged() throws Exception {
        ActivityController<ObvobexActivity> first = Host.launch();
        ObvobexActivity activity = first.get();

        // The first launch fetches each page together with the images and preload file it refers
        // to.
        assertTrue(server.requests().containsAll(Arrays.asList("GET /de/info.html 200", "GET /de/img/info.png 200",
                "GET /de/img/logo.png 200", "GET /de/preload.json 200", "GET /de/img/preload.png 200")));
        // The absolute image url is rewritten to a path relative to the local page, two folders
        // up.
        assertTrue(localFile(activity, "info.html").contains("src=\"../../www.obvobex.ch/de/img/logo.png\""));
        // Two loads: the local copy at once, then again after the download.
        assertEquals(2, Host.pageLoads(Host.topWebView(activity, R.id.info_tab)));
        // Paused before cache.plist is read, as its ETag is expected to be stored by then.
        first.pause();
        File plist = new File(activity.getExternalFilesDir(null), "website/cache.plist");
        assertNotNull(new CacheManager(plist).getETagString(INFO));
        first.stop().destroy();

        // Counting from here keeps the first launch's requests out of the check.
        int before = server.requests().size();
        ActivityController<ObvobexActivity> later = Host.launch();
        // The second launch asks conditionally and gets 304 for page and image, so info loads only
        // once.
        assertTrue(requestsSince(before).containsAll(Arrays.asList("GET /de/info.html 304", "GET /de/img/info.png 304")));
        WebView info = Host.topWebView(later.get(), R.id.info_tab);
        assertEquals(1, Host.pageLoads(info));

        changeServedPage("info.html", "<h1>Info</h1>", "<h1>Info neu</h1>");
        before = server.requests().size();
        // Pause and resume revalidate the open page; the changed file comes back with 200 and the
        // WebView loads twice more, from 1 to 3.
        later.pause().resume();
        Host.settle();
        assertTrue(requestsSince(before).contains("GET /de/info.html 200"));
        assertTrue(localFile(later.get(), "info.html").contains("<h1>Info neu</h1>"));
        assertEquals(3, Host.pageLoads(info));
    }

    @Test
    public void pagesUnderTheTopPageAreRevalidatedAgainAfterAStop() throws Exception {
        ActivityController<ObvobexActivity> controller = Host.launch();
        Host.showPage(Host.topWebView(controller.get(), R.id.fragmentstore));
        Host.tapLink(Host.topWebView(controller.get(), R.id.fragmentstore), "push://seite.html");
        controller.pause().stop();
        changeServedPage("home.html", "<h1>Home</h1>", "<h1>Home neu</h1>");

        // After the stop, home must be fetched again even though it is no longer the top page.
        controller.restart().resume();
        Host.settle();

        assertTrue(localFile(controller.get(), "home.html").contains("<h1>Home neu</h1>"));
    }

    @Test
    public void singleQuotedAbsoluteLinksAreMadeLocalAndAMissingPreloadFileIsPassedOver() throws Exception {
        // Adds a script whose preload file is missing on the server and an image linked by an
        // absolute url in single quotes.
        changeServedPage("info.html", "<h1>Info</h1>", "<h1>Info</h1><script src=\"fehlt/preload.json\"></script><img src='http://www.obvobex.ch/de/img/share.png'>");
        ObvobexActivity activity = Host.launch().get();

        // The rewrite keeps the single quotes of the original attribute.
        assertTrue(localFile(activity, "info.html").contains("src='../../www.obvobex.ch/de/img/share.png'"));
        // The 404 for the missing preload file does not keep the image from being fetched or the
        // page from loading twice.
        assertTrue(server.requests().containsAll(Arrays.asList("GET /de/fehlt/preload.json 404", "GET /de/img/share.png 200")));
        assertEquals(2, Host.pageLoads(Host.topWebView(activity, R.id.info_tab)));

        URLWrapper urlWrapper = new URLWrapper(activity.getString(R.string.remote_base_url), ObvobexActivity.BASE_PATH);
        // An absolute url passed in comes back as it is, also one outside the de folder.
        assertEquals("http://www.obvobex.ch/kontakt.html", urlWrapper.getAbsolutUrlFromRelative("http://www.obvobex.ch/kontakt.html", INFO));
    }

    @Test
    public void withoutNetworkOrWithA404OnlyTheLocalCopyShows() throws Exception {
        // The server now answers 404 for home, and only the local copy is left to show.
        Files.delete(served.resolve("www.obvobex.ch/de/home.html"));
        ObvobexActivity activity = Host.launch().get();
        WebView home = Host.topWebView(activity, R.id.fragmentstore);
        assertTrue(server.requests().contains("GET /de/home.html 404"));
        assertEquals(1, Host.pageLoads(home));
        assertTrue(localFile(activity, "home.html").contains("<title>Home</title>"));

        // Without an active network the next launch must send no request at all and still show the
        // local home page.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int before = server.requests().size();
        ObvobexActivity offline = Host.launch().get();
        assertEquals(localPage(offline, "home.html"), Host.pageUrl(Host.topWebView(offline, R.id.fragmentstore)));
        assertEquals(before, server.requests().size());
    }

    @Test
    public void htmlDownloaderShowsTheLocalCopyAtOnceAndReloadsAfterTheDownload() throws Exception {
        ObvobexActivity activity = Host.launch().get();
        URLWrapper urlWrapper = new URLWrapper(activity.getString(R.string.remote_base_url), ObvobexActivity.BASE_PATH + activity.getString(R.string.local_base_path));
        List<String> titles = new ArrayList<>();
        changeServedPage("impressum.html", "<h1>Impressum</h1>", "<h1>Impressum neu</h1>");
        WebView webView = new WebView(activity);
        // Emptied so getLatestDialog sees only a dialog opened by the HtmlDownloader below.
        ShadowDialog.reset();

        new HtmlDownloader("http://www.obvobex.ch/de/impressum.html", webView, urlWrapper, titles::add, ObvobexActivity.mCacheManager, activity, "Laden").execute();
        // Right after execute, before any settle, the local copy is already loaded and its title
        // reported.
        assertEquals(localPage(activity, "impressum.html"), Host.pageUrl(webView));
        assertEquals(Arrays.asList("Impressum"), titles);
        Host.settle();
        // After the download the page is loaded a second time and its title reported again.
        assertEquals(2, Host.pageLoads(webView));
        assertTrue(localFile(activity, "impressum.html").contains("<h1>Impressum neu</h1>"));
        // A page with a local copy opens no progress dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // neu.html has no local copy yet; its content is info.html's, so its title is Info.
        Files.copy(served.resolve("www.obvobex.ch/de/info.html"), served.resolve("www.obvobex.ch/de/neu.html"));
        WebView fresh = new WebView(activity);
        new HtmlDownloader("http://www.obvobex.ch/de/neu.html", fresh, urlWrapper, titles::add, ObvobexActivity.mCacheManager, activity, "Laden").execute();
        // Without a local copy a progress dialog shows and nothing is loaded until the download
        // ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(0, Host.pageLoads(fresh));
        Host.settle();
        assertFalse(progress.isShowing());
        assertEquals(localPage(activity, "neu.html"), Host.pageUrl(fresh));
        // Titles so far: twice from impressum, then once Info from neu.html.
        assertEquals(Arrays.asList("Impressum", "Impressum", "Info"), titles);
    }

    @Test
    public void htmlDownloaderWithoutNetworkOrLocalCopyToastsAndCancels() {
        ObvobexActivity activity = Host.launch().get();
        URLWrapper urlWrapper = new URLWrapper(activity.getString(R.string.remote_base_url), ObvobexActivity.BASE_PATH + activity.getString(R.string.local_base_path));
        // No network and no local copy of neu.html: the task must toast, cancel itself and send no
        // request for the page.
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        HtmlDownloader task = new HtmlDownloader("http://www.obvobex.ch/de/neu.html", new WebView(activity), urlWrapper, title -> { }, ObvobexActivity.mCacheManager, activity, "Laden");
        task.execute();
        Host.settle();

        assertEquals("No Internet Connection found", ShadowToast.getTextOfLatestToast());
        assertTrue(task.isCancelled());
        assertFalse(server.requests().contains("GET /de/neu.html 200"));
    }
}
