/*
 * Robolectric tests for two pages that open in their own fragment types. The Notfall page is sent
 * the device's capabilities as JSON whenever location or telephony state changes. The Risikotest
 * page is configured on load and opens its certificate in a PDF viewer. open() launches the
 * activity, taps a push link on home, checks the top fragment's class and shows the new page; each
 * test calls it early because it also sets the activity field. Capability updates are read from
 * the page's last loaded URL and counted through updateWebParameters lines logged under obvobex.
 */
package ch.obvobex.app;

import static ch.obvobex.app.NavigationTest.click;
import static ch.obvobex.app.NavigationTest.rightButton;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import ch.obvobex.app.activity.ObvobexActivity;
import ch.obvobex.app.fragment.NotfallSiteFragment;
import ch.obvobex.app.fragment.RisikotestFragment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Passed to both certificate bridge calls and expected back as the viewer intent's data.
     */
    private static final String CERTIFICATE = "http://www.obvobex.ch/de/risikotest/zertifikat.pdf";

    /**
     * Null until open() assigns it, so locate and the assertions on activity only work after open.
     */
    private ObvobexActivity activity;

    private WebView open(String link, Class<? extends Fragment> fragment) {
        activity = Host.launch().get();
        WebView home = Host.topWebView(activity, R.id.fragmentstore);
        Host.showPage(home);
        assertTrue(Host.tapLink(home, link));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The fragment class is checked before the page is shown, right after the tap that pushed
        // it.
        assertEquals(fragment, fragments.get(fragments.size() - 1).getClass());
        WebView page = Host.topWebView(activity, R.id.fragmentstore);
        Host.showPage(page);
        return page;
    }

    /**
     * Counts every updateWebParameters line logged so far; two equal counts mean no update was
     * sent between them.
     */
    private static long updates() {
        return ShadowLog.getLogsForTag("obvobex").stream().filter(log -> log.msg.equals("updateWebParameters")).count();
    }

    /**
     * Builds the exact script URL the page must receive. For example, capabilities("gps",
     * "no-gps") gives javascript:app_updateWebParameters('{"capabilities":["gps","no-gps"]}');.
     * The string is compared whole, so argument order must match the order the fragment sends.
     */
    private static String capabilities(String... capabilities) {
        return "javascript:app_updateWebParameters('{\"capabilities\":[\"" + String.join("\",\"", capabilities) + "\"]}');";
    }

    /**
     * Feeds one GPS fix through the shadow location manager, stamped with the current wall time
     * and elapsed time, then settles so listeners see it.
     */
    private void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        Host.settle();
    }

    @Test
    public void theNotfallPageLearnsWhatTheDeviceCanDoWheneverItChanges() {
        // Location is granted before open; the next test covers the case where it is not.
        // knowPlace ties 47.05, 8.31 to CH, which the gps-ch result later depends on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.knowPlace(47.05, 8.31, "CH");
        WebView page = open("push://notfall.html", NotfallSiteFragment.class);

        // The domready event link makes the page receive its first capabilities; before any fix,
        // GPS is reported without a country.
        assertTrue(Host.tapLink(page, "ch.obvobex.js.event://app/domready"));
        assertEquals(capabilities("cellular", "cellular-country-ch", "gps", "gps-nocountry"), shadowOf(page).getLastLoadedUrl());
        // A fix at 0.5, 0.5 still gives gps-nocountry, while the fix at the known CH point gives
        // gps-ch.
        locate(0.5, 0.5);
        assertEquals(capabilities("cellular", "cellular-country-ch", "gps", "gps-nocountry"), shadowOf(page).getLastLoadedUrl());
        locate(47.05, 8.31);
        assertEquals(capabilities("cellular", "cellular-country-ch", "gps", "gps-ch"), shadowOf(page).getLastLoadedUrl());

        // With no phone type and a SIM state broadcast, the cellular part drops to no-cellular
        // with no country entry.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        Host.settle();
        assertEquals(capabilities("no-cellular", "gps", "gps-ch"), shadowOf(page).getLastLoadedUrl());

        // Turning GPS off and bringing back a GSM phone with a new service state is picked up
        // after settling, with no broadcast, and gives no-gps.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setServiceState(new ServiceState());
        Host.settle();
        assertEquals(capabilities("cellular", "cellular-country-ch", "no-gps"), shadowOf(page).getLastLoadedUrl());

        // The lower-case network country iso de shows up as cellular-country-de after the next SIM
        // broadcast.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        activity.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        Host.settle();
        assertEquals(capabilities("cellular", "cellular-country-de", "no-gps"), shadowOf(page).getLastLoadedUrl());

        // After back pops the page, a service state change logs no further update, so the
        // listeners stop with the page.
        activity.onBackPressed();
        Host.settle();
        long updates = updates();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setServiceState(new ServiceState());
        Host.settle();
        assertEquals(updates, updates());
    }

    @Test
    public void withoutLocationPermissionTheNotfallPageAsksAndGetsNoCountry() {
        Host.knowPlace(47.05, 8.31, "CH");
        WebView page = open("push://notfall.html", NotfallSiteFragment.class);

        // Without the grant, opening the page requests fine location. A later fix, even at the CH
        // point, still yields gps-nocountry.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        locate(47.05, 8.31);
        Host.tapLink(page, "ch.obvobex.js.event://app/domready");
        assertEquals(capabilities("cellular", "cellular-country-ch", "gps", "gps-nocountry"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theNotfallMenuAddsTheEmergencyContact() throws Exception {
        // An installed app that handles contact inserts lets the right menu offer the add_contact
        // item.
        Host.installApp("org.example.contacts", new IntentFilter(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE));
        WebView page = open("push://notfall.html", NotfallSiteFragment.class);
        Host.runScript(page, "android", "rightBbiTitle", "Kontakt");

        click(rightButton(activity));
        assertArrayEquals(new CharSequence[]{activity.getString(R.string.add_contact)}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle();

        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.getType());
        assertEquals(activity.getString(R.string.contact_name), contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The new contact gets the contact_name string as its name and 145 as its phone number.
        assertEquals("145", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void theRisikotestPageIsConfiguredAndOpensItsCertificateAsPdf() throws Exception {
        // A viewer for http PDF links is installed while checkActivities(true) is on, so the
        // viewer intent starts only because this filter matches it.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        pdf.addDataScheme("http");
        Host.installApp("org.example.pdf", pdf);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = open("push://risikotest/index.html", RisikotestFragment.class);
        // Once shown, the page's last loaded URL is the injectConfiguration call with
        // mobile,android, wrapped in try so a page without that function raises no error.
        assertEquals("javascript:try { injectConfiguration('mobile,android'); } catch (e) {};", shadowOf(page).getLastLoadedUrl());

        // Both bridge calls start the same viewer intent, with the certificate as data and
        // application/pdf as type.
        for (String call : new String[]{"downloadCertificate", "shareCertificate"}) {
            Host.runScript(page, "RisikoTestInterface", call, CERTIFICATE);
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(Uri.parse(CERTIFICATE), viewer.getData());
            assertEquals("application/pdf", viewer.getType());
        }

        // The download-certificate event link counts as handled, yet it starts nothing and leaves
        // the page on top.
        assertTrue(Host.tapLink(page, "ch.obvobex.risikotest.js.event://app/download-certificate"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(page, Host.topWebView(activity, R.id.fragmentstore));
    }

    @Test
    public void withoutPdfAppTheRisikotestPageStaysAsItIs() {
        // No PDF app is installed while checkActivities is on, so the download call starts
        // nothing; the page stays on top and the activity keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = open("push://risikotest/index.html", RisikotestFragment.class);

        Host.runScript(page, "RisikoTestInterface", "downloadCertificate", CERTIFICATE);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(page, Host.topWebView(activity, R.id.fragmentstore));
        assertFalse(activity.isFinishing());
    }
}
