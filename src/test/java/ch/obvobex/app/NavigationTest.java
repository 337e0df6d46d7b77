/*
 * Robolectric tests that drive a launched activity through page links, navigation bar buttons and
 * page bridge calls. They check which fragment or web view ends up on top, which intents start and
 * which dialogs or toasts appear. Every test starts from a fresh activity whose home page launch()
 * has already shown. Helpers look up the top web view again on each use and settle after each
 * click, so queued work has run before an assertion. pushSeite is the common way to add a page
 * with share data and a right-bar menu; rightButton and click are static and PagesTest imports
 * them.
 */
package ch.obvobex.app;

import static ch.obvobex.app.LaunchTest.localPage;
import static ch.obvobex.app.LaunchTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ch.obvobex.app.activity.ObvobexActivity;
import ch.obvobex.app.fragment.WebSiteFragment;
import ch.obvobex.app.view.NavigationBarView;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private ObvobexActivity activity;
    /**
     * The web view on top right after launch; tests compare top() against it by identity after
     * popping back down to it.
     */
    private WebView home;

    @Before
    public void launch() {
        activity = Host.launch().get();
        home = Host.topWebView(activity, R.id.fragmentstore);
        // Tests assume the home page is already shown: the first title check expects Home with no
        // further step.
        Host.showPage(home);
    }

    /**
     * Looked up on every call rather than kept, because pushes, pops and tab switches change which
     * web view sits on top of the fragment store.
     */
    private WebView top() {
        return Host.topWebView(activity, R.id.fragmentstore);
    }

    /**
     * The last fragment the support manager lists is taken as the topmost one; with no fragment
     * attached, get(-1) throws IndexOutOfBoundsException.
     */
    private Fragment topFragment() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /**
     * The right button is the navigation bar's child at index 2; index 0 is clicked as the back
     * button elsewhere. The cast throws ClassCastException if that child is not a Button.
     */
    static Button rightButton(ObvobexActivity activity) {
        return (Button) ((NavigationBarView) activity.findViewById(R.id.navigationbar)).getChildAt(2);
    }

    /**
     * Settling after the click lets whatever the click queued run before the caller asserts.
     */
    static void click(View view) {
        view.performClick();
        Host.settle();
    }

    /**
     * Robolectric hands out started intents one at a time, so each call consumes one and returns
     * null when none is left; tests read several starts in order.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Pushes seite.html from the given page, then gives the new top page share fields as key and
     * value pairs joined by ###, a menu of two actions and their labels split by semicolons, and
     * an image: title. Later tests rely on this setup: the share subject Seite, a picture button
     * 44 wide and a menu that lists only the mail item.
     */
    private WebView pushSeite(WebView from) {
        // tapLink reports whether the link was handled; a push link must be.
        assertTrue(Host.tapLink(from, "push://seite.html"));
        WebView seite = top();
        Host.showPage(seite);
        Host.runScript(seite, "android", "setOnShareInformation", "fbShareTitle###Seite###fbShareDetailText###Eine Seite zum Weitersagen###fbShareLink###http://www.obvobex.ch/de/seite.html###fbShareImage###http://www.obvobex.ch/de/img/share.png");
        Host.runScript(seite, "android", "setRightBarItemClick", "Menu", "email;print", "Per E-Mail teilen;Drucken");
        Host.runScript(seite, "android", "rightBbiTitle", "image:img/menu.png");
        return seite;
    }

    @Test
    public void theBarShowsTheTitleOfTheLoadedPage() {
        assertEquals("Home", title(activity));
        pushSeite(home);
        // The bar title follows the page on top, so it changes to Seite as soon as the pushed page
        // is shown.
        assertEquals("Seite", title(activity));
    }

    @Test
    public void pushedPagesOpenOnTopAndBackPopsThem() {
        // Two pushes build a stack of three pages: home, first and second.
        WebView first = pushSeite(home);
        WebView second = pushSeite(first);
        assertEquals(localPage(activity, "seite.html"), Host.pageUrl(second));
        assertEquals(WebSiteFragment.class, topFragment().getClass());

        // Back pops second and leaves first on top; the bar's child 0 then pops first and brings
        // back home and its title.
        activity.onBackPressed();
        Host.settle();
        assertEquals(first, top());
        click(((NavigationBarView) activity.findViewById(R.id.navigationbar)).getChildAt(0));
        assertEquals(home, top());
        assertEquals("Home", title(activity));

        // With only home left, back finishes the activity instead of popping a page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aModalPageOpensWithoutTabBarAndItsButtonClosesIt() {
        // A modal link pushes no fragment; it starts a new activity whose intent carries ISMODAL
        // set to true.
        assertTrue(Host.tapLink(home, "modal://modal.html"));
        Intent intent = nextStarted();
        assertTrue(intent.getBooleanExtra(ObvobexActivity.ISMODAL, false));

        // The test launches that intent itself; the modal activity shows the page with its tab bar
        // gone.
        ObvobexActivity modal = Host.launch(intent).get();
        WebView page = Host.topWebView(modal, R.id.fragmentstore);
        assertEquals(localPage(modal, "modal.html"), Host.pageUrl(page));
        assertEquals(View.GONE, modal.findViewById(R.id.tabbar).getVisibility());
        Host.showPage(page);
        // With dismissModal as the right action, the button labelled Schliessen finishes the modal
        // activity.
        Host.runScript(page, "android", "setRightBarItemClick", "dismissModal");
        Host.runScript(page, "android", "rightBbiTitle", "Schliessen");

        assertEquals("Schliessen", rightButton(modal).getText().toString());
        click(rightButton(modal));
        assertTrue(modal.isFinishing());
    }

    @Test
    public void phoneLinksAskFor145AndDialOtherNumbers() {
        assertTrue(Host.tapLink(home, "tel://145"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.add_photo), shadowOf(ask).getMessage().toString());
        click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:145"), dial.getData());

        assertTrue(Host.tapLink(home, "tel://0441234567"));
        assertEquals(Uri.parse("tel:0441234567"), nextStarted().getData());
    }

    @Test
    public void externalLinksOpenTheBrowser() {
        assertTrue(Host.tapLink(home, "external://www.obvobex.ch/kontakt.html"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.obvobex.ch/kontakt.html"), browser.getData());
    }

    @Test
    public void mailLinksOpenAnEmailChooserWithRecipientAndSubject() {
        // The to and subject query values become the email and subject extras of the chooser's
        // inner intent, with %20 decoded to a space.
        assertTrue(Host.tapLink(home, "mailto:?to=info@obvobex.ch&subject=Hallo%20ObvoBex"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@obvobex.ch"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hallo ObvoBex", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theRightButtonShowsTextOrPictureAndDoesWhatThePageGave() {
        // openWebsite takes the link to open as its second argument; clicking the button then
        // pushes that page.
        Host.runScript(home, "android", "setRightBarItemClick", "openWebsite", "push://seite.html");
        Host.runScript(home, "android", "rightBbiTitle", "Mehr");
        assertEquals("Mehr", rightButton(activity).getText().toString());
        assertEquals(View.VISIBLE, rightButton(activity).getVisibility());

        click(rightButton(activity));
        WebView seite = top();
        assertEquals(localPage(activity, "seite.html"), Host.pageUrl(seite));
        // After the push the title is image:, so the button's text is empty and its left compound
        // drawable is 44 wide.
        pushSeite(seite);
        assertEquals("", rightButton(activity).getText().toString());
        assertEquals(44, rightButton(activity).getCompoundDrawables()[0].getIntrinsicWidth());
        click(rightButton(activity));
        // pushSeite gave two menu actions, yet only the mail item is listed.
        assertArrayEquals(new CharSequence[]{"Per E-Mail teilen"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

        // The feedback tab's web view lives in the feedback_tab container, not in the fragment
        // store.
        click(activity.findViewById(R.id.info_feedback));
        WebView feedback = Host.topWebView(activity, R.id.feedback_tab);
        Host.runScript(feedback, "android", "setRightBarItemClick", "refresh");
        Host.runScript(feedback, "android", "rightBbiTitle", "Neu laden");
        // Logs are counted before the click so the check looks only at lines written after it;
        // earlier loads of the same page cannot satisfy it.
        int revalidations = ShadowLog.getLogsForTag("obvobex").size();
        click(rightButton(activity));
        assertTrue(ShadowLog.getLogsForTag("obvobex").subList(revalidations, ShadowLog.getLogsForTag("obvobex").size())
                .stream().anyMatch(log -> log.msg.equals("htmlDownloader.loadLocalWebsite http://www.obvobex.ch/de/feedback.html")));

        // An empty title hides the right button rather than leaving an empty one visible.
        Host.runScript(feedback, "android", "rightBbiTitle", "");
        assertEquals(View.GONE, rightButton(activity).getVisibility());
    }

    @Test
    public void theMenuSharesThePageByMailAndTellsWhenNoMailAppIsThere() {
        pushSeite(home);
        // Two rounds check that a second share builds the same intent. The image travels as a file
        // provider URI whose path ends in the image's host and path.
        for (int use = 0; use < 2; use++) {
            click(rightButton(activity));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Host.settle();
            Intent chooser = nextStarted();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Per E-Mail teilen", chooser.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals("Seite", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Eine Seite zum Weitersagen http://www.obvobex.ch/de/seite.html", send.getStringExtra(Intent.EXTRA_TEXT));
            Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("ch.obvobex.appbusiness.provider", image.getAuthority());
            assertTrue(image.getPath().endsWith("www.obvobex.ch/de/img/share.png"));
        }

        // With checkActivities(true), Robolectric lets startActivity fail when nothing resolves
        // the intent. No mail app is installed here, so the third share ends in the
        // no_mail_client_installed toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(rightButton(activity));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle();
        assertEquals(activity.getString(R.string.no_mail_client_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageBridgeZoomsShowsTheMapPointLogsAndEachPageGetsAndroidCall() {
        WebView seite = pushSeite(home);
        // Once a pushed page is shown, the last URL loaded into it is the androidCall() script.
        assertEquals("javascript:androidCall()", shadowOf(seite).getLastLoadedUrl());

        Host.runScript(seite, "android", "setWebviewZoomable");
        // setWebviewZoomable turns on built-in zoom controls. openMap only shows a toast with both
        // coordinates, and printSource and openLink only write to the obvobex log.
        assertTrue(seite.getSettings().getBuiltInZoomControls());
        Host.runScript(seite, "android", "openMap", "47.05", "8.31");
        assertEquals("openMap with: 47.05 and 8.31", ShadowToast.getTextOfLatestToast());
        Host.runScript(seite, "android", "printSource", "<html>Seite</html>");
        Host.runScript(seite, "android", "openLink", "Kontakt", "http://www.obvobex.ch/kontakt.html");
        String logs = ShadowLog.getLogsForTag("obvobex").toString();
        assertTrue(logs.contains("<html>Seite</html>"));
        assertTrue(logs.contains("JSI clicked on: http://www.obvobex.ch/kontakt.html"));
    }
}
