/*
 * Declares callbacks that set a navigation bar's title and right-hand item, whose click action is
 * one RIGHTBARCLICK value with optional string parameters. MENUTYPES lists menu entry kinds.
 */
package ch.obvobex.app.util.wglibrary.html;

import java.util.Map;

public interface NavigationBarListener {
    public static enum MENUTYPES{email, facebook, addContact};
    public static enum RIGHTBARCLICK{DISMISSMODALVIEW, REFRESH, OPENWEBSITE, CALLNATIVEFUNCTION, MENU};

    public void setRightBarItemClick( RIGHTBARCLICK rightBarClick);
    public void changeNavigationBarTitle( String title);
    public void setRightBarItemText( String rightBarItemText);
    public void setRightBarItemClickParams( Map<String, String> rightBarItemClickParams);
    public void hideRightBarItem();
}
