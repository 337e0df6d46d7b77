/*
 * Base for fragments shown under a navigation bar. Subclasses report what the right bar button
 * does, its title and parameters, and which URL they show. The base keeps a title and a
 * share-information map that callers read back; the map is only read in this class.
 */
package ch.obvobex.app.fragment;

import androidx.fragment.app.Fragment;

import ch.obvobex.app.util.wglibrary.html.NavigationBarListener;

import java.util.Map;

public abstract class BaseFragment extends Fragment {

    protected String mTitle;
    protected Map<String, String> mOnShareInfos;

    public abstract NavigationBarListener.RIGHTBARCLICK getRightBBType();

    public abstract void setRightBBType(NavigationBarListener.RIGHTBARCLICK type);

    public abstract Map<String, String> getRightBBParams();

    public abstract void setRightBBParams(Map<String, String> p);

    public abstract String getRightBBTitle();

    public abstract void setRightBBTitle(String title);

    public abstract String getUrl();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Map<String, String> getShareInformations() {
        return mOnShareInfos;
    }

    public void refreshView() {
    }
}
