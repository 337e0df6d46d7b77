/*
 * Shows bundled web pages in four tabs and routes the links those pages raise. On creation the
 * zipped site is copied out of the assets if needed, a background task unpacks it, and the static
 * BASE_PATH is set. init then gives each tab a stack of fragments in its own container, and only
 * the top of each stack is visible. Links come back through websiteListener_openLink, which may
 * dial, open the browser, push a fragment on the active tab's stack, start a modal copy of this
 * activity, or compose mail; the back key pops that stack again. The navigation bar's title and
 * right button are always read from the top fragment of the tab at index mActiveTab, so that index
 * must be set before those calls. One dial link can instead take a photo, which is scaled,
 * base64-encoded, joined with the last GPS fix and posted as JSON.
 */
package ch.obvobex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.obvobex.app.ObvobexApplication;
import ch.obvobex.app.R;
import ch.obvobex.app.fragment.BaseFragment;
import ch.obvobex.app.fragment.NotfallSiteFragment;
import ch.obvobex.app.fragment.RisikotestFragment;
import ch.obvobex.app.fragment.WebSiteFragment;
import ch.obvobex.app.util.VolleyUtility;
import ch.obvobex.app.util.wglibrary.html.CacheManager;
import ch.obvobex.app.util.wglibrary.html.NavigationBarListener;
import ch.obvobex.app.util.wglibrary.html.URLWrapper;
import ch.obvobex.app.view.NavigationBarView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment and navigation bar callback interfaces, so pages report links, titles
 * and right-button changes straight to this activity.
 */
public class ObvobexActivity extends AppCompatActivity implements WebSiteFragment.WebsiteListener, NavigationBarView.NavigationBarInterface, NavigationBarListener {

    // TAGS
    private static final String TAG = "ObvobexActivity";
    public static final boolean D = true;
    /**
     * Request code that onActivityResult matches to recognise the camera's result.
     */
    private static final int REQUESTCODE_TAKEPHOTO = 455;
    /**
     * Dial URI that, when found in a tel link, opens the add-photo dialog instead of the dialer;
     * it is also the number dialled from the dialogs after that choice or after an upload.
     */
    private static final String PHOTOTAKEURL = "tel:145";
    /**
     * Target size of the longer photo edge; scalePic divides by it to choose the decode sample
     * size.
     */
    private static final int UPLOADIMAGE_LONG = 640;
    /**
     * Target size of the shorter photo edge, paired with UPLOADIMAGE_LONG in scalePic.
     */
    private static final int UPLOADIMAGE_SHORT = 480;
    /**
     * Start of the file name that createEmptyImageFile builds for each photo.
     */
    private static final String UPLOADIMAGE_PREFIX = "obvobex_notfall";
    /**
     * Request code that onRequestPermissionsResult matches before it starts GPS updates.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 54;

    // konstanten
    public static String BASE_PATH;
    /**
     * Preference key that copyAssets writes when a copy throws.
     */
    public static final String HASSDCARD = "hasSdCard";
    /**
     * Intent extra that marks a modal instance: init hides the tab bar and loads the URL extra as
     * the home page.
     */
    public static final String ISMODAL = "modalActivity";
    /**
     * Intent extra key holding the page of a modal instance; the same key is read from the
     * right-button parameters for OPENWEBSITE.
     */
    public static final String URL = "intentUrl";

    // variablen
    public static View mMapViewContainer;
    /**
     * Static, so one instance is shared by all activity instances in the process; init replaces
     * it, onResume rebuilds it when a new process has left it null, and onPause and onStop write
     * it out.
     */
    public static CacheManager mCacheManager;
    /**
     * Action of the right bar button, always copied from the top fragment's getRightBBType by
     * setRightBarItemClick.
     */
    public NavigationBarListener.RIGHTBARCLICK mActiveRightClick;

    /**
     * Pairs the remote base URL with the local base path; rebuilt in init because BASE_PATH may
     * change between onCreate and init.
     */
    private URLWrapper mUrlWrapper;
    private SharedPreferences mPrefs;
    /**
     * Background unzip task; while it runs, onResume skips its checks and refreshes.
     */
    private UnzipperService mUnzipperService;
    /**
     * Progress spinner shown while the zip is copied; init cancels it at its start and again at
     * its end.
     */
    private ProgressDialog mDialog;
    private View mUploadImageView;
    /**
     * Path the camera is asked to write to; set in takeImage and read back in onActivityResult.
     */
    private File mUploadImage;
    /**
     * Last GPS fix from mLocationListener; added to the upload JSON only when not null.
     */
    protected Location mPosition;
    private LocationManager mLocationManager;
    /**
     * True only while GPS updates are registered, so onDestroy removes them just when needed.
     */
    private boolean gpsSensorActive = false;

    /**
     * Right-button parameters as key/value strings; for MENU, keys that equal a MENUTYPES name
     * become items with the value as title.
     */
    public Map<String, String> mActiveRightClickParameters = new HashMap<>();

    // FragmentVariablen
    private FrameLayout mFragmentStore;
    private LinearLayout mHomeLayout;
    private LinearLayout mInfoLayout;
    private LinearLayout mFeedbackLayout;
    private LinearLayout mImpressumLayout;
    private FrameLayout mInfoTab;
    private FrameLayout mFeedbackTab;
    private FrameLayout mImpressumTab;
    /**
     * The four stacks hold each tab's pages; the top of a stack is the page the user sees, and the
     * bottom is the root page made in init.
     */
    private Stack<BaseFragment> mHomeTabFragments;
    private Stack<BaseFragment> mInfoTabFragments;
    private Stack<BaseFragment> mFeedbackTabFragments;
    private Stack<BaseFragment> mImpressumTabFragments;
    /**
     * Indexed by TAB ordinal, so index 0 is home; mTabFragmentLayouts at the same index holds that
     * tab's container id.
     */
    private ArrayList<Stack<BaseFragment>> mTabFragmentStack;
    private ArrayList<Integer> mTabFragmentLayouts;
    private TextView infoTextView;

    private NavigationBarView navigationBar;
    /**
     * Index into mTabFragmentStack and mTabFragmentLayouts; init sets it to Integer.MAX_VALUE
     * before the first tab is chosen.
     */
    private int mActiveTab;
    private FragmentManager mFm;
    /**
     * Reassigned for each change, since a committed transaction cannot be reused.
     */
    private FragmentTransaction mFt;

    /**
     * Every local path in this class is built by appending a resource string to BASE_PATH, so this
     * value decides where pages are read from.
     */
    public static void setBasePath(String basePath) {
        Log.e("APP", "setBasePath: " + basePath);

        BASE_PATH = basePath;
    }

    /**
     * android activityLifeCycle Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mPrefs = getPreferences(MODE_PRIVATE);

        try {

            // True when a zip is already unpacked or both copy attempts failed; false when an
            // unzip task was started, and then init is not called here.
            if (this.copyFilesToCacheFolder()) {

                Log.e(TAG, "files copied");
                // wrap global variables
                mUrlWrapper = new URLWrapper(this.getString(R.string.remote_base_url), BASE_PATH + this.getString(R.string.local_base_path));
                init();

            } else {

                Log.e(TAG, "files not copied");
            }
        } catch (Exception exception) {

            // Any exception while copying is only logged and init is skipped, so no tab layout is
            // set in this call.
            Log.e(TAG, "exceptipn während copyFilesToCacheFolder " + exception.getMessage());
        }


        // Fetched whatever the copy result is, because checkForLocationPermission calls it before
        // each photo.
        mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Web content debugging is turned on only when the app is built as debuggable.
        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Builds the tab UI from scratch; it returns at once on a destroyed activity so that a late
     * call does no view work.
     */
    public void init() {

        if (this.isDestroyed()) {

            return;
        }

        // Hides the spinner that copyFilesToCacheFolder may have shown.
        if (mDialog != null) {

            mDialog.cancel();
        }

        this.mUrlWrapper = new URLWrapper(this.getString(R.string.remote_base_url), BASE_PATH + this.getString(R.string.local_base_path));

        // The cache information file lies under the local base path and is handed to a new
        // CacheManager.
        File cacheInformationFile = new File(BASE_PATH + this.getString(R.string.local_base_path) + this.getString(R.string.cacheInformationFile));

        mCacheManager = new CacheManager(cacheInformationFile);

        // Tablayout von den Seiten
        String homeTabFileName = this.getString(R.string.home_tab_file, this.getString(R.string.lang));
        String infoTabFileName = this.getString(R.string.info_tab_file, this.getString(R.string.lang));
        String feedbackTabFileName = this.getString(R.string.feedback_tab_file, this.getString(R.string.lang));
        String impressumTabFileName = this.getString(R.string.impressum_tab_file, this.getString(R.string.lang));

        // fragment basic layout
        this.setContentView(R.layout.main);

        // intentinformations
        Intent intent = getIntent();
        boolean modalActivity = intent.getBooleanExtra(ISMODAL, false);

        // Tabbar erstellen
        if (modalActivity) {

            // A modal instance has no tab bar and its home tab shows the page passed in the URL
            // extra instead of the home file.
            this.findViewById(R.id.tabbar).setVisibility(View.GONE);
            homeTabFileName = intent.getStringExtra(URL);
        }

        // fragmentLayouts
        this.mFragmentStore = this.findViewById(R.id.fragmentstore);
        this.mInfoTab = this.findViewById(R.id.info_tab);
        this.mFeedbackTab = this.findViewById(R.id.feedback_tab);
        this.mImpressumTab = this.findViewById(R.id.impressum_tab);

        this.navigationBar = this.findViewById(R.id.navigationbar);
        navigationBar.hideRightButton();
        navigationBar.setMiddleText(R.string.app_name);

        this.mHomeLayout = this.findViewById(R.id.info_home);
        this.mInfoLayout = this.findViewById(R.id.info_info);
        this.mFeedbackLayout = this.findViewById(R.id.info_feedback);
        this.mImpressumLayout = this.findViewById(R.id.info_impressum);

        // fragmentManager
        this.mFm = this.getSupportFragmentManager();

        // die permanenten Seiteninhalte der 4 Tabbarbereich anlegen:
        this.mHomeTabFragments = new Stack<>();
        // Every stack starts with one root fragment; onBackPressed never pops below it, and
        // finishes instead.
        this.mHomeTabFragments.push(WebSiteFragment.newInstance(homeTabFileName, this.mUrlWrapper, this));

        // The map container is inflated once per process with the application context, so it can
        // outlive this activity instance.
        if (mMapViewContainer == null) {

            mMapViewContainer = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.mapview, null);
        }

        // WebSiteFragemnts anlegen:
        this.mInfoTabFragments = new Stack<>();
        this.mFeedbackTabFragments = new Stack<>();
        this.mImpressumTabFragments = new Stack<>();

        this.mInfoTabFragments.push(WebSiteFragment.newInstance(infoTabFileName, this.mUrlWrapper, this, true));
        this.mFeedbackTabFragments.push(WebSiteFragment.newInstance(feedbackTabFileName, this.mUrlWrapper, this));
        this.mImpressumTabFragments.push(WebSiteFragment.newInstance(impressumTabFileName, this.mUrlWrapper, this));

        // mTabFragmentStack der Tabs
        this.mTabFragmentStack = new ArrayList<>();
        this.mTabFragmentStack.add(this.mHomeTabFragments);
        this.mTabFragmentStack.add(this.mInfoTabFragments);
        this.mTabFragmentStack.add(this.mFeedbackTabFragments);
        this.mTabFragmentStack.add(this.mImpressumTabFragments);

        // mTabFragmentLayouts der Tabs
        this.mTabFragmentLayouts = new ArrayList<>();
        this.mTabFragmentLayouts.add(R.id.fragmentstore);
        this.mTabFragmentLayouts.add(R.id.info_tab);
        this.mTabFragmentLayouts.add(R.id.feedback_tab);
        this.mTabFragmentLayouts.add(R.id.impressum_tab);

        // initiale Seiten anzeigen:
        this.mFt = mFm.beginTransaction();

        // All four root fragments are added at once to their own containers; switching tabs later
        // only changes container visibility and never adds or removes them.
        for (int i = 0; i < this.mTabFragmentStack.size(); i++) {

            this.mFt.add(this.mTabFragmentLayouts.get(i), this.mTabFragmentStack.get(i).peek());
        }

        // commit schedules the transaction, so the fragments are attached after this method
        // returns rather than at this line.
        this.mFt.commit();

        // Tab 1 der Activity aktiv setzen
        this.mActiveTab = Integer.MAX_VALUE;
        this.onHomeClick(null);

        // Dialog ausmachen
        if (mDialog != null) {

            mDialog.cancel();
        }

        // SetVersionInfo
        infoTextView = this.findViewById(R.id.appVersionInfoTextView);

        if (infoTextView != null) {

            infoTextView.setText(ObvobexApplication.APP_VERSION_STRING);
            infoTextView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Nothing is checked or refreshed while the unzip task is running, since the zip and pages
        // are not in place yet.
        if (this.mUnzipperService == null || this.mUnzipperService.getStatus() != AsyncTask.Status.RUNNING) {

            if (this.mPrefs == null) {

                this.mPrefs = this.getPreferences(MODE_PRIVATE);
            }

            // A static field starts null in a new process, so the base path falls back to the
            // internal files folder.
            if (BASE_PATH == null || BASE_PATH.equals("")) {

                setBasePath(this.mPrefs.getString(BASE_PATH, this.getFilesDir().getAbsolutePath()));
            }

            Log.d(TAG, "BasePath is: " + BASE_PATH);

            File websiteZipFile = new File(BASE_PATH + this.getString(R.string.local_base_path), "website.zip");

            // Without the unpacked zip nothing can be shown. The activity is therefore rebuilt, and
            // its onCreate copies and unzips the assets anew.
            if (!websiteZipFile.exists()) {

                Log.d(TAG, "Website Zip not found");

                // activity neu aufbauen
                this.recreate();

                return;
            }

            // instanz des caches holen
            if (mCacheManager == null) {

                Log.d(TAG, "ActivityCacheManager is null");

                File cacheInformationFile = new File(BASE_PATH + this.getString(R.string.local_base_path) + this.getString(R.string.cacheInformationFile));

                mCacheManager = new CacheManager(cacheInformationFile);
            }

            // Aktuellen Homebildschirm aktualsieren
            for (int i = 0; i < this.mTabFragmentStack.size(); i++) {

                this.mTabFragmentStack.get(i).peek().refreshView();
            }
        }
    }

    /**
     * initialisierungsmethoden
     */
    private boolean copyFilesToCacheFolder() {

        // Order of checks: zip in the external folder gives the external path and true; zip in the
        // internal folder gives the internal path and true; otherwise copy to external and unzip,
        // which gives false; if that copy fails, copy to internal and unzip, which gives false; if
        // both copies fail, the internal path and true.
        File websiteFolder = new File(this.getExternalFilesDir(null).getAbsolutePath() + this.getString(R.string.local_base_path));

        // mkdirs returns false when the folder already exists as well as on failure, so the result
        // is only logged.
        if (websiteFolder.mkdirs()) {

            Log.e(TAG, "folder created " + websiteFolder.getAbsolutePath());
        } else {

            Log.e(TAG, "folder not here " + websiteFolder.getAbsolutePath());
        }

        File websiteZipExternalFile = new File(websiteFolder.getAbsolutePath(), "website.zip");

        if (!websiteZipExternalFile.exists()) {

            // kopiere zip files
            File websiteZipInternalFile = new File(this.getFilesDir().getAbsolutePath() + this.getString(R.string.local_base_path), "website.zip");

            // Neither copy exists yet, so the asset must be copied, and a spinner is shown until
            // init cancels it.
            if (!websiteZipInternalFile.exists()) {

                // sonst versuche über sdcard:
                mDialog = ProgressDialog.show(this, "", this.getString(R.string.copyFilesToExternalStorage), true);

                // versuche die zip datei externen bereich zu kopieren
                if (this.copyAssets("website.zip", this.getExternalFilesDir(null).getAbsolutePath() + this.getString(R.string.local_base_path))) {

                    Log.e(TAG, "part 5");
                    Log.e(TAG, "copy files to external storage");
                    setBasePath(this.getExternalFilesDir(null).getAbsolutePath());
                    // Source and target folder are the same, so the zip is unpacked next to
                    // itself.
                    mUnzipperService = new UnzipperService(this.getApplicationContext(), this, websiteFolder.getAbsolutePath(), websiteFolder.getAbsolutePath());
                    mUnzipperService.execute(new String[]{"website.zip"});

                } else {

                    // wenn auch das scheitert versuche im internen speicher:
                    Log.e(TAG, "part 6");
                    Log.e(TAG, "copy files to internal storage");

                    // The base path must be set first, because localPathFile is built from
                    // BASE_PATH.
                    setBasePath(this.getFilesDir().getAbsolutePath());

                    File localPathFile = new File(BASE_PATH + this.getString(R.string.local_base_path));
                    localPathFile.mkdirs();

                    // versuche die zip datei internen bereich zu kopieren
                    if (this.copyAssets("website.zip", BASE_PATH + this.getString(R.string.local_base_path))) {

                        // neuer unzipdienst
                        mUnzipperService = new UnzipperService(this.getApplicationContext(), this, localPathFile.getAbsolutePath(), localPathFile.getAbsolutePath());
                        mUnzipperService.execute(new String[]{"website.zip"});
                    } else {

                        // Both copies failed; true lets onCreate go on to init with the internal
                        // base path.
                        return true;
                    }
                }

            } else {

                setBasePath(this.getFilesDir().getAbsolutePath());
                return true;
            }

        } else {

            Log.e(TAG, "part 4 - zip ist vorhaden im externen speicher. alles in ordnung.");

            setBasePath(this.getExternalFilesDir(null).getAbsolutePath());
            return true;
        }

        // Reached only after an unzip task was started in one of the two branches.
        return false;
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed");

        Log.d(TAG, "Stack COunt: " + this.mFm.getBackStackEntryCount());

        // A stack of one holds only the root page, so back leaves the activity; a deeper stack
        // drops its top page with a slide animation.
        if (this.mTabFragmentStack.get(this.mActiveTab).size() < 2) {

            this.finish();
        } else {

            // fragmentTransaction
            this.mFt = this.mFm.beginTransaction();

            this.mFt.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
            this.mFt.remove(this.mTabFragmentStack.get(this.mActiveTab).pop());
            this.mFt.commit();

            // Navigationbar aktualisieren
            this.changeNavigationBarTitle(null);
            // The null arguments are ignored by these setters; each one reads the new top
            // fragment, so title and right button follow the page now shown.
            this.setRightBarItemText(null);
            this.setRightBarItemClick(null);
            this.setRightBarItemClickParams(null);
        }
    }

    @Override
    public void onLowMemory() {

        Log.d(TAG, "onLowMemory()");

        // The activity is rebuilt, which releases its fragments and web views.
        recreate();

        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {

        // fragmentVariablen freigeben
        if (this.mHomeTabFragments != null) {

            // The stacks are emptied and dropped so the fragments are no longer held by this
            // instance.
            this.mHomeTabFragments.clear();
            this.mHomeTabFragments = null;
        }

        if (this.mInfoTabFragments != null) {

            this.mInfoTabFragments.clear();
            this.mInfoTabFragments = null;
        }

        if (this.mFeedbackTabFragments != null) {

            this.mFeedbackTabFragments.clear();
            this.mFeedbackTabFragments = null;
        }

        if (this.mTabFragmentStack != null) {

            this.mTabFragmentStack.clear();
            this.mTabFragmentStack = null;
        }

        if (this.mTabFragmentLayouts != null) {

            this.mTabFragmentLayouts.clear();
            this.mTabFragmentLayouts = null;
        }

        // Updates are removed only if startLocationUpdates registered them; the manager is then
        // set to null.
        if (gpsSensorActive) {

            if (this.mLocationManager != null) {

                this.mLocationManager.removeUpdates(this.mLocationListener);
                this.mLocationManager = null;
            }

            this.gpsSensorActive = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Cache information is written whenever the activity leaves the foreground, so entries
        // survive a process kill.
        if (mCacheManager != null) {

            mCacheManager.writeCacheToPlist();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {

        if (mCacheManager != null) {

            mCacheManager.writeCacheToPlist();
        }

        super.onStop();
    }

    /**
     * CUSTOM INNER CLASSES
     */

    // scales the taken photo and uploads it together with the last known position
    class ImageUploadTask extends AsyncTask<String, Long, JSONObject> {

        /**
         * Wait view that is shown before the upload and hidden by both the success and the error
         * callbacks.
         */
        private View mUploadView;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // onPreExecute runs on the UI thread, so the view can be shown here before the
            // background work begins.
            mUploadView = ObvobexActivity.this.findViewById(R.id.uploadWaitView);
            mUploadView.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... path) {

            // With no path the result is null, so no image data is built.
            if (path[0] == null) {

                return null;
            }

            // scalePic returns whatever BitmapFactory decodes: null if the camera wrote no file.
            Bitmap bitmap = scalePic(path[0]);
            if (bitmap == null) {

                return null;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 80; Base64.DEFAULT breaks the text into lines, and these line breaks
            // go into the JSON string.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
            // Result shape, e.g. {"image":"...","pos":{"lat":"47.37","long":"8.54"}}; coordinates
            // are sent as strings, and "pos" appears only when a fix was received.
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put("image", encodedString);

            if (mPosition != null) {

                Map<String, String> positionMap = new HashMap<>();
                positionMap.put("lat", String.valueOf(mPosition.getLatitude()));
                positionMap.put("long", String.valueOf(mPosition.getLongitude()));
                jsonMap.put("pos", positionMap);
                Log.d(TAG, "Uploaded JSON: lat:" + mPosition.getLatitude() + ", long: " + mPosition.getLongitude());
            }

            try {
                // The fix is needed only for this upload, so GPS is stopped here; any exception
                // from removing updates is swallowed.
                if (mLocationManager != null) {

                    mLocationManager.removeUpdates(mLocationListener);
                    gpsSensorActive = false;
                }
            } catch (Exception e) {
                // nothing to do here
            }

            // The nested map becomes a nested JSON object inside the JSONObject.
            return new JSONObject(jsonMap);
        }

        /**
         * Runs on the UI thread; Volley calls the listeners below on the main thread too, so they
         * may touch views.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // Request a json response from the provided URL.
            JsonObjectRequest imageUploadRequest = new JsonObjectRequest(Request.Method.POST, ObvobexActivity.this.getString(R.string.emergency_url), jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    mUploadView.setVisibility(View.GONE);

                    try {
                        // Only a message of exactly "OK" shows the ticket dialog. Every other
                        // reply and every network error ends with the wait view hidden and no
                        // dialog.
                        if (response.optString("message").equals("OK")) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(ObvobexActivity.this);

                            // getString throws when "ticket" is missing; the catch then prints the
                            // trace and no dialog is shown.
                            builder.setMessage(getString(R.string.photo_id, response.getString("ticket"))).setPositiveButton(R.string.start_call, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    // ACTION_DIAL only opens the dialer with the number filled in;
                                    // the user still starts the call.
                                    Uri phoneCall = Uri.parse(PHOTOTAKEURL);
                                    Intent dial_intent = new Intent(Intent.ACTION_DIAL, phoneCall);
                                    startActivity(dial_intent);
                                }
                            });

                            AlertDialog startCallDialog = builder.create();
                            startCallDialog.show();
                        }
                    } catch (JSONException jsonException) {

                        jsonException.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    mUploadView.setVisibility(View.GONE);
                }
            });

            // Access the RequestQueue through your singleton class.
            VolleyUtility.getInstance(ObvobexActivity.this).addToRequestQueue(imageUploadRequest);
        }
    }

    /**
     * Androidview callbackMethoden
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e(TAG, "onActivityResult " + requestCode + " resultCode: " + resultCode);

        // Only the camera request is handled here; every other request code goes to the
        // superclass.
        if (requestCode == REQUESTCODE_TAKEPHOTO) {

            if (resultCode == Activity.RESULT_OK) {

                // The path is lost when the activity was recreated while the camera ran; a fresh
                // timestamped path is made, nothing was written there, and ImageUploadTask then
                // returns null.
                if (mUploadImage == null) {

                    Log.e(TAG, "mUploadImage is null");
                    mUploadImage = this.createEmptyImageFile();
                }

                Log.e(TAG, "Path to Image: " + mUploadImage);

                // and here we are, lets send the image...
                new ImageUploadTask().execute(mUploadImage.getAbsolutePath());
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Updates start only when the first result is granted; a denial leaves the upload without
        // "pos".
        if (requestCode == LOCATION_PERMISSION_REQUEST) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // start listening
                this.startLocationUpdates();
            }
        }
    }

    /**
     * callbackmethoden der tabbar
     */

    public void onHomeClick(View view) {

        // The view argument is never read, so init can call this with null. The previous tab is
        // kept so a real change can be told apart from a repeated click.
        int oldTab = this.mActiveTab;
        this.mActiveTab = TAB.HOMETAB.ordinal();

        if (oldTab != this.mActiveTab) {

            this.attachRightViewsToFragmentManager(oldTab);
        }

        this.mFragmentStore.setVisibility(View.VISIBLE);
        this.mInfoTab.setVisibility(View.GONE);
        this.mFeedbackTab.setVisibility(View.GONE);
        this.mImpressumTab.setVisibility(View.GONE);

        this.toggleButtons(mHomeLayout);
        this.setNavbarButtons();

        if (infoTextView != null) {

            infoTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same steps as onHomeClick for the info tab, which is the only tab that also shows the
     * version label.
     */
    public void onInfoClick(View view) {

        int oldTab = this.mActiveTab;
        this.mActiveTab = TAB.INFOTAB.ordinal();

        if (oldTab != this.mActiveTab) {

            this.attachRightViewsToFragmentManager(oldTab);
        }

        this.mFragmentStore.setVisibility(View.GONE);
        this.mInfoTab.setVisibility(View.VISIBLE);
        this.mFeedbackTab.setVisibility(View.GONE);
        this.mImpressumTab.setVisibility(View.GONE);

        this.toggleButtons(mInfoLayout);
        this.setNavbarButtons();

        if (infoTextView != null) {

            infoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as onHomeClick with the feedback container visible and the version label hidden.
     */
    public void onFeedbackClick(View view) {

        int oldTab = this.mActiveTab;
        this.mActiveTab = TAB.FEEDBACKTAB.ordinal();

        if (oldTab != this.mActiveTab) {

            this.attachRightViewsToFragmentManager(oldTab);
        }

        this.mFragmentStore.setVisibility(View.GONE);
        this.mInfoTab.setVisibility(View.GONE);
        this.mFeedbackTab.setVisibility(View.VISIBLE);
        this.mImpressumTab.setVisibility(View.GONE);

        this.toggleButtons(mFeedbackLayout);
        this.setNavbarButtons();

        if (infoTextView != null) {

            infoTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same steps as onHomeClick with the impressum container visible and the version label hidden.
     */
    public void onImpressumClick(View view) {

        int oldTab = this.mActiveTab;
        this.mActiveTab = TAB.IMPRESSUMTAB.ordinal();

        if (oldTab != this.mActiveTab) {

            this.attachRightViewsToFragmentManager(oldTab);
        }

        this.mFragmentStore.setVisibility(View.GONE);
        this.mInfoTab.setVisibility(View.GONE);
        this.mFeedbackTab.setVisibility(View.GONE);
        this.mImpressumTab.setVisibility(View.VISIBLE);

        this.toggleButtons(mImpressumLayout);
        this.setNavbarButtons();

        if (infoTextView != null) {

            infoTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ordinals 0 to 3 index the stack and container lists; reordering the constants without
     * reordering init's adds would mix up the tabs.
     */
    private enum TAB {
        HOMETAB, INFOTAB, FEEDBACKTAB, IMPRESSUMTAB
    }

    /**
     * Clears the selected state of all four tab buttons, then selects only the active one so its
     * selected drawable state applies.
     */
    private void toggleButtons(LinearLayout activeLayout) {

        this.mHomeLayout.setSelected(false);
        this.mInfoLayout.setSelected(false);
        this.mFeedbackLayout.setSelected(false);
        this.mImpressumLayout.setSelected(false);

        activeLayout.setSelected(true);
    }

    /**
     * Refreshes title and right button from the top page of the newly active tab.
     */
    private void setNavbarButtons() {

        this.changeNavigationBarTitle(null);
        this.setRightBarItemText(null);
    }

    private void attachRightViewsToFragmentManager(int oldTab) {
    }

    @Override
    public void onNavigationBarLeftClick(View view) {

        this.onBackPressed();
    }

    @Override
    public void onNavigationBarRightClick(View view) {

        // setRightBarItemClick ignores its argument and reads the type from the top fragment, so
        // this refills the field from the current page.
        if (this.mActiveRightClick == null) {

            this.setRightBarItemClick(this.mActiveRightClick);
        }

        switch (this.mActiveRightClick) {

            case DISMISSMODALVIEW:

                this.finish();

                break;
            case OPENWEBSITE:

                // The target comes from the parameter "intentUrl"; a value with no file, http or
                // https prefix anywhere in it is resolved against the URL of the current top page.
                String url = this.mActiveRightClickParameters.get("intentUrl");

                if (!url.contains("file://") && !url.contains("https://") && !url.contains("http://")) {
                    url = this.mUrlWrapper.getAbsolutUrlFromRelative(url, this.mTabFragmentStack.get(this.mActiveTab).peek().getUrl());
                }

                this.websiteListener_openLink("", url);

                break;
            case MENU:

                if (this.mActiveRightClickParameters == null) {

                    Log.e("App", "there is no RightClickParameters");

                    return;
                }

                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> titles = new ArrayList<String>();

                // Only keys equal to a MENUTYPES name are kept, in the map's iteration order, so
                // menu order need not match the order the page gave.
                for (String key : this.mActiveRightClickParameters.keySet()) {

                    for (MENUTYPES menutypes : MENUTYPES.values()) {

                        if (menutypes.name().equals(key)) {

                            keys.add(key);
                            titles.add(this.mActiveRightClickParameters.get(key));

                            break;
                        }
                    }
                }

                // No recognised key means no dialog at all.
                if (keys.size() == 0) {

                    return;
                }

                // The two arrays are parallel, so the clicked index picks both the action key and
                // its title.
                final String[] keysArray = keys.toArray(new String[keys.size()]);
                final String[] titleArray = titles.toArray(new String[titles.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("");

                builder.setItems(titleArray, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // One menu key returns with no action, email opens the share chooser
                        // titled with the item text, addContact opens the contact form, and any
                        // other key shows a toast.
                        if (keysArray[which].equals(MENUTYPES.facebook.name())) {

                            return;
                        } else if (keysArray[which].equals(MENUTYPES.email.name())) {

                            sharePerMail(titleArray[which]);

                            return;
                        } else if (keysArray[which].equals(MENUTYPES.addContact.name())) {

                            addContact();

                            return;
                        }

                        Toast.makeText(ObvobexActivity.this, "Not yet supported", Toast.LENGTH_LONG).show();
                        // The 'which' argument contains the index position
                        // of the selected item
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();

                break;
            case REFRESH:

                // Reloads only the visible page of the active tab.
                this.mTabFragmentStack.get(this.mActiveTab).peek().refreshView();

                break;
            default:
                break;
        }
    }

    // add contacts to contactList
    protected void addContact() {

        // Opens the contacts insert form with name and company both taken from one resource and a
        // fixed phone number; it is started only if some app can handle it.
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, this.getString(R.string.contact_name));
        addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, this.getString(R.string.contact_name));
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, "145");
        addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);

        if (addContactIntent.resolveActivity(this.getPackageManager()) != null) {

            startActivity(addContactIntent);
        }
    }

    protected void sharePerMail(String title) {

        // Sharing uses the key/value share data of the visible page; without any, nothing happens.
        Map<String, String> shareInformations = this.mTabFragmentStack.get(this.mActiveTab).peek().getShareInformations();

        if (shareInformations == null) {

            return;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.setType("text/plain");

        // Put subject to intent
        if (shareInformations.containsKey("fbShareTitle") && shareInformations.get("fbShareTitle") != null) {

            intent.putExtra(Intent.EXTRA_SUBJECT, shareInformations.get("fbShareTitle"));
        }

        // Put text to intent
        if (shareInformations.get("fbShareDetailText") != null && !shareInformations.get("fbShareDetailText").equals("")) {

            if (shareInformations.get("fbShareLink") != null) {

                intent.putExtra(Intent.EXTRA_TEXT, shareInformations.get("fbShareDetailText") + " " + shareInformations.get("fbShareLink"));
            } else {

                intent.putExtra(Intent.EXTRA_TEXT, shareInformations.get("fbShareDetailText"));
            }
        }

        if (shareInformations.containsKey("fbShareImage") && shareInformations.get("fbShareImage") != null) {

            // The image is attached only when its local copy exists; FileProvider needs an
            // authority declared by the app, or getUriForFile throws.
            File localFile = this.mUrlWrapper.getLocalFile(shareInformations.get("fbShareImage"));

            if (localFile != null && localFile.exists()) {

                Uri fileUri = FileProvider.getUriForFile(this, "ch.obvobex.appbusiness.provider", localFile);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }
        }

        try {

            // A chooser with no app to handle it throws ActivityNotFoundException, which becomes a
            // short toast.
            startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {

            Toast.makeText(this, R.string.no_mail_client_installed, Toast.LENGTH_SHORT).show();
        }
    }

    protected void shareOnFacebook() {
    }

    @Override
    public void websiteListener_openLink(String url, String intentUrl) {

        // The first argument is never read. Cases are tried in order: event scheme, tel, external
        // scheme, push scheme, modal scheme, mail scheme; the first match wins, and a link that
        // matches none does nothing.
        Log.e("obvobex", "websiteListener_openLink " + intentUrl);

        // INTERNER WEBVIEWSCHEME:

        String tempScheme = null;

        try {

            Uri openLink = Uri.parse(intentUrl);

            // getScheme returns null for a link with no scheme; the equals call then throws, and
            // the catch below lets the other checks run.
            tempScheme = openLink.getScheme();

            if (tempScheme.equals("ch.obvobex.js.event")) {

                // events from the webview are not handled yet
                openLink.getPath().equals("/domready");

                return;
            }

        } catch (NullPointerException nullPointerException) {

            // no scheme or path, continue with the other checks
        }

        // EXTERNE SCHEMES
        if (intentUrl.contains("tel:")) {

            if (intentUrl.contains("tel://")) {

                intentUrl = intentUrl.replaceAll("tel://", "tel:");
            }

            if (intentUrl.contains(PHOTOTAKEURL)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Yes starts the camera flow with GPS; no opens the dialer with the same number.
                builder.setMessage(R.string.add_photo).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        takeImage();
                    }

                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        Uri phoneCall = Uri.parse(PHOTOTAKEURL);
                        Intent dial_intent = new Intent(Intent.ACTION_DIAL, phoneCall);
                        startActivity(dial_intent);
                    }
                });

                AlertDialog alert = builder.create();

                alert.show();

                return;
            }

            // Any other tel link goes straight to the dialer.
            Uri phoneCall = Uri.parse(intentUrl);
            Intent dial_intent = new Intent(Intent.ACTION_DIAL, phoneCall);

            startActivity(dial_intent);

            return;
        } else if (intentUrl.contains(this.getString(R.string.external_scheme))) {

            // The app's external scheme is swapped for "http:", and the page opens in another app.
            String linkUrl = intentUrl.replace(this.getString(R.string.external_scheme), "http:");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));

            startActivity(intent);

            return;
        } else if (intentUrl.contains(this.getString(R.string.push_scheme))) {

            // The push prefix is removed and the path chooses the page type: a path with
            // "/risikotest/" gives RisikotestFragment, "notfall.html" or "/notfall" gives
            // NotfallSiteFragment, and anything else gives WebSiteFragment.
            String localUrl = intentUrl.replace(this.getString(R.string.push_scheme), "");
            BaseFragment fragment = null;

            if (localUrl.contains("/risikotest/")) {

                Log.e("obvobex", "xxxx risikotest xxxx");
                fragment = RisikotestFragment.newInstance(localUrl, this.mUrlWrapper, this);
            } else if (localUrl.contains("notfall.html") || localUrl.contains("/notfall")) {

                fragment = NotfallSiteFragment.newInstance(localUrl, this.mUrlWrapper, this);
            } else {

                fragment = WebSiteFragment.newInstance(localUrl, this.mUrlWrapper, this);
            }

            // Neue Webview anzeigen
            this.mTabFragmentStack.get(this.mActiveTab).push(fragment);

            this.mFt = mFm.beginTransaction();
            // animations
            this.mFt.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);

            this.mFt.add(this.mTabFragmentLayouts.get(this.mActiveTab), this.mTabFragmentStack.get(this.mActiveTab).peek()).commit();

            return;

        } else if (intentUrl.contains(this.getString(R.string.modal_scheme))) {

            // The modal scheme starts a new instance of this activity; its init hides the tab bar
            // and shows this page as home.
            String localUrl = intentUrl.replace(this.getString(R.string.modal_scheme), "");
            Intent intent = new Intent(this, ObvobexActivity.class);
            intent.putExtra(ISMODAL, true);
            intent.putExtra(URL, localUrl);

            this.startActivity(intent);

            return;
        } else if (intentUrl.contains(this.getString(R.string.mail_scheme))) {
            // e.g. mailto:?to=someone@mail.example&subject=Test

            Log.d(TAG, "Send email! ");
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            // remove sheme from link
            String linkUrl = intentUrl.replace(this.getString(R.string.mail_scheme), "");

            // get query out of rest of url
            String substringToEnd = linkUrl.substring(linkUrl.indexOf("?") + 1, linkUrl.length());

            // get single "&" separated key value pairs
            String[] keyValuePairs = substringToEnd.split("&");

            String to = null;
            String subject = null;

            for (String keyValuePair : keyValuePairs) {

                // A "to" or "subject" without "=" makes keyValue[1] throw; an empty value is kept.
                // Only %20 is decoded, and other percent escapes stay as they are.
                String[] keyValue = keyValuePair.split("=", -1);

                if (keyValue[0].equals("to")) {

                    to = keyValue[1];
                } else if (keyValue[0].equals("subject")) {

                    subject = keyValue[1].replaceAll("%20", " ");
                }
            }

            Log.d(TAG, "To: " + to + " and subject: " + subject + "; url is: " + substringToEnd);
            intent.setType("plain/text");

            if (to != null) {

                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            }

            if (subject != null) {

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            startActivity(Intent.createChooser(intent, "Send mail..."));

            return;
        }
    }

    @Override
    public void websiteListener_openMap(String mapUrl) {
    }

    /**
     * private Methods
     */

    // @Param: String fromFile eins
    // @Param: String targetFolder
    private boolean copyAssets(String fromFile, String targetFolder) {

        // The asset name is joined to the target folder with no separator, so the folder string
        // must end with one for the file to land inside it. Any exception while opening, copying
        // or closing gives false, and the caller then tries the next place.
        try {

            String filename = "website.zip";

            InputStream inputStream = getAssets().open(filename);
            OutputStream outputstream = new FileOutputStream(targetFolder + filename);

            Log.d(TAG, "copy file from: " + filename + " to " + targetFolder + filename);

            copyFile(inputStream, outputstream);

            inputStream.close();
            outputstream.flush();
            outputstream.close();

            return true;

        } catch (Exception exception) {

            this.mPrefs.edit().putBoolean(HASSDCARD, true).commit();
            Log.e("TAG", "copyAssets" + exception.getMessage());

            return false;
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {

        // Copies in 1024-byte chunks until read returns -1; the caller opens and closes both
        // streams.
        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {

            out.write(buffer, 0, read);
        }
    }

    @Override
    public void changeNavigationBarTitle(final String title) {

        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread, so the bar is only changed on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Guards against a call before init or after onDestroy, when the stack list is
                // null.
                if (mTabFragmentStack != null && mTabFragmentStack.size() > mActiveTab) {
                    // Acts only when the top page has a title that differs from the text shown. A
                    // null or empty argument shows the page's title; any other argument is only
                    // stored on the page and is shown on a later call with null.
                    if (mTabFragmentStack.get(mActiveTab).peek().getTitle() != null && !mTabFragmentStack.get(mActiveTab).peek().getTitle().equals(navigationBar.getMiddleText())) {

                        navigationBar.fadeMiddleTextOut();

                        if (title == null || title.equals("")) {

                            navigationBar.setMiddleText(mTabFragmentStack.get(mActiveTab).peek().getTitle());
                        } else {

                            mTabFragmentStack.get(mActiveTab).peek().setTitle(title);
                        }

                        navigationBar.fadeMiddleTextIn();
                    }

                    setLeftNavButton(mTabFragmentStack.get(mActiveTab));
                }
            }
        });
    }

    private void setLeftNavButton(Stack<BaseFragment> fragment) {
    }

    @Override
    public void setRightBarItemText(final String text) {

        // The text argument is ignored; the button content always comes from the visible page.
        this.setRightBarButtonContent(this.mTabFragmentStack.get(this.mActiveTab).peek());
    }

    protected void setRightBarButtonContent(final BaseFragment fragment) {

        Log.d("obvobex", "setRightBarButtonContent");
        // Also refreshes the click action from the top fragment before the button content is
        // posted.
        this.setRightBarItemClick(null);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String text = fragment.getRightBBTitle();

                Log.d("obvobex", " text " + text);

                // The button is shown only for a known RIGHTBARCLICK type with a non-empty title;
                // every other case fades it out and hides it.
                if (fragment.getRightBBType() != null && Arrays.asList(RIGHTBARCLICK.values()).contains(fragment.getRightBBType())) {

                    if (text != null && !text.equals("")) {

                        if (text.contains("image:")) {

                            String imageName = text.replace("image:", "");
                            String remotePath = mUrlWrapper.getRemoteAssetUrlFromRelative(imageName, fragment.getUrl());
                            String localPath = mUrlWrapper.getLocalAbsolutPath(remotePath);
                            localPath = localPath.substring(0, localPath.lastIndexOf(".")) + "@2x" + localPath.substring(localPath.lastIndexOf("."));

                            navigationBar.setRightNewImage(localPath);
                            navigationBar.fadeRightButtonIn();
                        } else {

                            navigationBar.setRightNewText(text);
                            navigationBar.fadeRightButtonIn();
                        }
                    } else {

                        navigationBar.fadeRightButtonOut();
                        navigationBar.hideRightButton();
                    }
                } else {

                    navigationBar.fadeRightButtonOut();
                    navigationBar.hideRightButton();
                }
            }
        });
    }

    @Override
    public void setRightBarItemClick(NavigationBarListener.RIGHTBARCLICK rightClick) {

        // The argument is ignored; the action always comes from the top fragment of the active
        // tab.
        this.mActiveRightClick = this.mTabFragmentStack.get(this.mActiveTab).peek().getRightBBType();
    }

    @Override
    public void hideRightBarItem() {

        navigationBar.hideRightButton();
    }

    @Override
    public void setRightBarItemClickParams(Map<String, String> params) {

        // Parameters are taken only from a page that is attached; otherwise an empty map leaves
        // MENU without items and OPENWEBSITE without a target.
        BaseFragment activeFragment = this.mTabFragmentStack.get(this.mActiveTab).peek();

        if (activeFragment.isAdded()) {

            this.mActiveRightClickParameters = activeFragment.getRightBBParams();
        } else {

            this.mActiveRightClickParameters = new HashMap<>();
        }
    }

    // use photoApi
    private void takeImage() {

        // GPS is started first so a fix can arrive while the camera is open.
        this.checkForLocationPermission();

        Intent iTakePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // externe Variable um später URI zugINHALTE zu gewähren
        this.mUploadImage = this.createEmptyImageFile();
        Log.e(TAG, "UploadImagePath; " + this.mUploadImage.getAbsolutePath());

        Uri takenUri = FileProvider.getUriForFile(this, "ch.obvobex.appbusiness.provider", mUploadImage);
        Log.e(TAG, "takenUri " + takenUri);

        iTakePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, takenUri);
        iTakePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Without an app able to take photos, nothing starts and no result comes back.
        if (iTakePhotoIntent.resolveActivity(this.getPackageManager()) != null) {

            startActivityForResult(iTakePhotoIntent, REQUESTCODE_TAKEPHOTO);
        }
    }

    private void checkForLocationPermission() {

        // Nothing is requested when the GPS provider is off. When the system says a rationale
        // should be shown, no request is made either, and the photo is sent without a position.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                this.startLocationUpdates();
            } else {

                // request permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.ACCESS_FINE_LOCATION)
                ) {

                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSION_REQUEST);

                }
            }
        }
    }

    private void startLocationUpdates() {

        // Checked again because this is also called from the permission callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        try {
            // Updates at most every 500 ms and only after 500 m of movement, from GPS only; an
            // exception leaves gpsSensorActive false.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 500, mLocationListener);
            gpsSensorActive = true;
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    // Declaring Locationlistener
    LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // Keeps only the latest fix; the upload reads whatever is here when it runs.
            mPosition = location;
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    private File createEmptyImageFile() {

        // Names follow prefix_yyyyMMdd_HHmmss.jpg, so two calls in the same second give the same
        // path. Only the path is made here; the camera creates the file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = UPLOADIMAGE_PREFIX + "_" + timeStamp + ".jpg";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        storageDir.mkdirs();

        File createPhotoFile = new File(storageDir.getAbsolutePath(), imageFileName);

        return createPhotoFile;
    }

    private Bitmap scalePic(String uploadImagePath) {

        // a short edge photo, we don't need no bitmap, only the bounds
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The first decode reads only the image size and allocates no pixels.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uploadImagePath, bitmapOptions);

        // get dimensions from photo
        int photoWidth = bitmapOptions.outWidth;
        int photoHeight = bitmapOptions.outHeight;

        // wich one is longer:
        int scaleFactor = 1;

        // Both edges are divided by their target, and the smaller quotient is used so neither edge
        // drops below its target. Example: 4000x3000 gives min(6, 6) = 6; the decoder rounds this
        // down to a power of two, 4, and yields 1000x750.
        if (photoWidth >= photoHeight) {

            // width is longest, scale it
            scaleFactor = Math.min(photoWidth / UPLOADIMAGE_LONG, photoHeight / UPLOADIMAGE_SHORT);
        } else {

            // height is longest, scale it
            scaleFactor = Math.min(photoWidth / UPLOADIMAGE_SHORT, photoHeight / UPLOADIMAGE_LONG);
        }

        bitmapOptions.inJustDecodeBounds = false;
        // A photo smaller than the targets gives 0, which the decoder treats like 1, so the photo
        // is decoded at full size.
        bitmapOptions.inSampleSize = scaleFactor;
        bitmapOptions.inPurgeable = true;

        // return the new photo:
        return BitmapFactory.decodeFile(uploadImagePath, bitmapOptions);
    }
}
