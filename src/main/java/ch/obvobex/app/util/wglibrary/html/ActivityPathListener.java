/*
 * Declares two getters, one for a local base path and one for a remote base URL.
 */
package ch.obvobex.app.util.wglibrary.html;

public interface ActivityPathListener {
    String getLocalBasePath();
    String getRemoteBaseUrl();
}
