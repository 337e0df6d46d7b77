/*
 * Checks what the user sees on launch and across lifecycle events, with Host playing the device.
 * The first launch unpacks the website into the external files folder behind a progress dialog,
 * and later launches show the local home page without one. Other tests switch tabs, delete the
 * unpacked website or call onLowMemory, and check that pages, titles and the page bridge keep
 * working, also offline.
 */
package ch.obvobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import ch.obvobex.app.activity.ObvobexActivity;
import ch.obvobex.app.view.NavigationBarView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The navigation bar's title as shown; compared after Host.showPage has passed a page's title
     * on.
     */
    public static String title(ObvobexActivity activity) {
        return ((NavigationBarView) activity.findViewById(R.id.navigationbar)).getMiddleText();
    }

    public static String localPage(ObvobexActivity activity, String page) {
        return "file://" + new File(activity.getExternalFilesDir(null), "website/www.obvobex.ch/de/" + page).getAbsolutePath();
    }

    @Test
    public void firstStartUnpacksTheWebsiteAndLaterStartsShowItAtOnce() {
        ActivityController<ObvobexActivity> first = Host.launch();
        ObvobexActivity activity = first.get();

        // A ProgressDialog was opened for the unpacking and is closed again once launch has
        // settled.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The zip is kept in the website folder after unpacking.
        assertTrue(new File(activity.getExternalFilesDir(null), "website/website.zip").exists());
        WebView home = Host.topWebView(activity, R.id.fragmentstore);
        assertEquals(localPage(activity, "home.html"), Host.pageUrl(home));
        assertFalse(home.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(home.getSettings().getAllowUniversalAccessFromFileURLs());
        Host.showPage(home);
        assertEquals("Home", title(activity));
        // The version string is logged under the tag App at startup.
        assertTrue(ShadowLog.getLogsForTag("App").toString().contains(ObvobexApplication.APP_VERSION_STRING));

        first.pause().stop().destroy();
        // Reset so the null check below sees only dialogs of the second launch.
        ShadowDialog.reset();
        ObvobexActivity later = Host.launch().get();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(localPage(later, "home.html"), Host.pageUrl(Host.topWebView(later, R.id.fragmentstore)));
    }

    @Test
    public void eachTabShowsItsOwnPageAndTitle() {
        ObvobexActivity activity = Host.launch().get();
        int[] buttons = {R.id.info_home, R.id.info_info, R.id.info_feedback, R.id.info_impressum};
        int[] containers = {R.id.fragmentstore, R.id.info_tab, R.id.feedback_tab, R.id.impressum_tab};
        String[] titles = {"Home", "Info", "Feedback", "Impressum"};
        // Each page gets its title first, since the bar's title comes from the page.
        for (int container : containers) {
            Host.showPage(Host.topWebView(activity, container));
        }

        // The order 1, 2, 3, 0 makes each click leave the tab selected before and ends back on
        // home.
        for (int tab : new int[]{1, 2, 3, 0}) {
            activity.findViewById(buttons[tab]).performClick();

            for (int other = 0; other < 4; other++) {
                // Only the chosen tab's container is VISIBLE, the others GONE, and only its button
                // is selected.
                assertEquals(other == tab ? View.VISIBLE : View.GONE, activity.findViewById(containers[other]).getVisibility());
                assertEquals(other == tab, activity.findViewById(buttons[other]).isSelected());
            }
            assertEquals(titles[tab], title(activity));
            assertEquals(localPage(activity, titles[tab].toLowerCase() + ".html"), Host.pageUrl(Host.topWebView(activity, containers[tab])));
            TextView version = activity.findViewById(R.id.appVersionInfoTextView);
            // The version line keeps its place in the layout but shows only on the info tab, index
            // 1.
            assertEquals(tab == 1 ? View.VISIBLE : View.INVISIBLE, version.getVisibility());
            assertEquals(ObvobexApplication.APP_VERSION_STRING, version.getText().toString());
        }
    }

    @Test
    public void resumeWithoutTheWebsiteUnpacksItAgain() throws Exception {
        ActivityController<ObvobexActivity> controller = Host.launch();
        ObvobexActivity activity = controller.get();
        File website = new File(activity.getExternalFilesDir(null), "website");
        // Reverse order deletes each file before the folder holding it, since File.delete does not
        // remove a non-empty folder.
        Files.walk(website.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);

        controller.pause().resume();
        Host.settle();

        ObvobexActivity rebuilt = controller.get();
        // The resume rebuilt the activity, so controller.get gives a new instance, used from here
        // on.
        assertNotSame(activity, rebuilt);
        assertEquals(localPage(rebuilt, "home.html"), Host.pageUrl(Host.topWebView(rebuilt, R.id.fragmentstore)));
        // website still names the same folder, now filled again.
        assertTrue(new File(website, "www.obvobex.ch/de/home.html").exists());
    }

    @Test
    public void tabsAndPagesStillWorkAfterLowMemory() {
        ActivityController<ObvobexActivity> controller = Host.launch();
        controller.get().onLowMemory();
        Host.settle();
        // The activity is read again after settling, so the checks run on whichever instance the
        // controller now holds.
        ObvobexActivity activity = controller.get();

        activity.findViewById(R.id.info_feedback).performClick();
        Host.showPage(Host.topWebView(activity, R.id.feedback_tab));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_tab).getVisibility());
        assertEquals("Feedback", title(activity));
    }

    @Test
    public void pagesThatTheSystemRestoresOfflineShowTheirLocalCopyAndTakeThePagesCalls() {
        ActivityController<ObvobexActivity> controller = Host.launch();
        // The network is cut before low memory, so the restored pages must come from local copies.
        shadowOf(controller.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.get().onLowMemory();
        Host.settle();
        ObvobexActivity activity = controller.get();

        // The first fragment's view is the restored home WebView.
        WebView restored = (WebView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(localPage(activity, "home.html"), Host.pageUrl(restored));
        // A page script call on the android bridge must not finish the activity.
        Host.runScript(restored, "android", "setRightBarItemClick", "dismissModal");
        assertFalse(activity.isFinishing());
    }
}
