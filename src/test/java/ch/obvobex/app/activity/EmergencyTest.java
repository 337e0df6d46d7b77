/*
 * Robolectric tests for the photo upload that can follow a tap on 145: the user confirms, the
 * camera request is answered with a photo, and the upload goes to a local ServerStandIn whose
 * recorded uploads and requests the tests inspect. start() points http.proxyPort at that server,
 * grants fine location and installs a camera app before launching the activity; stop() restores
 * the property and stops the server. The upload's outcome appears only after several settling
 * rounds, so tests wait through settleUntil for a dialog or view change.
 */
package ch.obvobex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import ch.obvobex.app.Host;
import ch.obvobex.app.R;
import ch.obvobex.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

    private ServerStandIn server;
    private ObvobexActivity activity;
    /**
     * Saved in start() before it is overwritten, and put back in stop().
     */
    private String proxyPort;

    @Before
    public void start() throws Exception {
        // Serves files from src/main/website; the port actually in use is read back through
        // port().
        server = new ServerStandIn(0, new File("src/main/website"));
        proxyPort = System.getProperty("http.proxyPort");
        // Setting http.proxyPort to the server's port is how the app's HTTP requests reach this
        // server in these tests.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.installApp("org.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        activity = Host.launch().get();
    }

    @After
    public void stop() {
        System.setProperty("http.proxyPort", proxyPort);
        server.stop();
    }

    /**
     * Settles for at most 100 rounds and stops early once done returns true. Hitting the limit
     * does not fail anything, so callers assert afterwards.
     */
    static void settleUntil(BooleanSupplier done) {
        for (int round = 0; round < 100 && !done.getAsBoolean(); round++) {
            Host.settle();
        }
    }

    private View waitView() {
        return activity.findViewById(R.id.uploadWaitView);
    }

    /**
     * Confirms the 145 dialog with its positive button, which leads to the camera request. The
     * dialog is returned so callers can wait until a newer one replaces it.
     */
    private AlertDialog answerYesTo145() {
        Host.tapLink(Host.topWebView(activity, R.id.fragmentstore), "tel://145");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        return ask;
    }

    @Test
    public void aPhotoOf145IsUploadedWithThePositionAndTheTicketDialogDials145() throws Exception {
        // Two rounds, with latitudes 47.05 and 48.05, check that each upload carries its own fix
        // and gets its own ticket.
        for (int photo = 0; photo < 2; photo++) {
            AlertDialog ask = answerYesTo145();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(47.05 + photo);
            fix.setLongitude(8.31);
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);

            // peek reads the pending camera request without removing it; its output URI must use
            // the app's file provider authority.
            Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            assertEquals("ch.obvobex.appbusiness.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
            // A 1280 by 960 photo reaches the server 640 wide.
            Host.takePhoto(activity, 1280, 960);
            assertEquals(View.VISIBLE, waitView().getVisibility());
            // A dialog other than ask means the ticket dialog has appeared, and by then the wait
            // view must be gone.
            settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);

            ServerStandIn.Upload upload = server.uploads().get(photo);
            assertEquals(640, upload.width);
            assertEquals(String.valueOf(47.05 + photo), upload.lat);
            assertEquals("8.31", upload.lng);
            AlertDialog ticket = ShadowAlertDialog.getLatestAlertDialog();
            // The ticket dialog's message is the photo_id string with the server's ticket filled
            // in; its positive button dials 145.
            assertEquals(activity.getString(R.string.photo_id, upload.ticket), shadowOf(ticket).getMessage().toString());
            assertEquals(View.GONE, waitView().getVisibility());
            ticket.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:145"), dial.getData());
        }
        assertNotSame(server.uploads().get(0).ticket, server.uploads().get(1).ticket);
    }

    @Test
    public void aReplyThatIsNotOkShowsNoDialog() throws Exception {
        // Calls the task's callbacks directly, without a photo. A reply whose image field is empty
        // must end with the wait view hidden and no new dialog.
        ObvobexActivity.ImageUploadTask task = activity.new ImageUploadTask();
        task.onPreExecute();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        task.onPostExecute(new JSONObject("{\"image\":\"\"}"));
        // Waits until the server has logged a request and the wait view is gone; the last request
        // must be a successful upload POST.
        settleUntil(() -> server.requests().size() > 0 && waitView().getVisibility() == View.GONE);

        assertEquals("POST /notfall/upload 200", server.requests().get(server.requests().size() - 1));
        assertEquals(View.GONE, waitView().getVisibility());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedUploadTakesTheWaitViewAway() throws Exception {
        // The server is stopped before the photo, so the upload cannot reach it; the wait view
        // must still go away, with no upload recorded.
        server.stop();
        answerYesTo145();
        Host.takePhoto(activity, 640, 480);
        assertEquals(View.VISIBLE, waitView().getVisibility());

        settleUntil(() -> waitView().getVisibility() == View.GONE);

        assertEquals(View.GONE, waitView().getVisibility());
        assertTrue(server.uploads().isEmpty());
    }
}
