/*
 * Launches ObvobexActivity through Host, then for each of the four tabs passes its top WebView its
 * title and end of loading, records the page's url and whether the tab's button is selected, and
 * prints that together with the navigation bar's title. Nothing is asserted.
 */
package ch.obvobex.app;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.obvobex.app.activity.ObvobexActivity;
import ch.obvobex.app.view.NavigationBarView;

/**
 * Starts the app under Robolectric as Android's launcher does and prints what a user sees. Not a
 * test: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ObvobexActivity activity = Host.launch().get();
        // The three arrays are parallel: index i names a tab, its button and its WebView
        // container.
        String[] tabs = {"home", "info", "feedback", "impressum"};
        int[] buttons = {R.id.info_home, R.id.info_info, R.id.info_feedback, R.id.info_impressum};
        int[] containers = {R.id.fragmentstore, R.id.info_tab, R.id.feedback_tab, R.id.impressum_tab};

        StringBuilder screen = new StringBuilder();
        for (int i = 0; i < tabs.length; i++) {
            WebView webView = Host.topWebView(activity, containers[i]);
            // showPage runs first, because only it passes a page's title on to the app.
            Host.showPage(webView);
            screen.append("tab ").append(tabs[i]).append(": ").append(Host.pageUrl(webView)).append('\n');
            if (activity.findViewById(buttons[i]).isSelected()) {
                screen.append("selected tab: ").append(tabs[i]).append('\n');
            }
        }
        NavigationBarView navigationBar = activity.findViewById(R.id.navigationbar);
        System.out.println("navigation bar title: " + navigationBar.getMiddleText() + '\n' + screen);
    }
}
