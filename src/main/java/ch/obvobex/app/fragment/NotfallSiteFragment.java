/*
 * Shows a web page and tells it what the device offers: whether it has a phone radio and its
 * network country, and whether GPS is on and in which country the last fix lies.
 * updateWebParameters builds that list as JSON and passes it to the page's app_updateWebParameters
 * function. It runs on the page's domready event, on SIM and service-state changes, and on each
 * GPS event. The receivers are registered in onAttach and removed in onDetach. Location updates
 * start in onResume once permission is granted and stop in onPause.
 */
package ch.obvobex.app.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.obvobex.app.R;
import ch.obvobex.app.util.wglibrary.html.NavigationBarListener;
import ch.obvobex.app.util.wglibrary.html.URLWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotfallSiteFragment extends WebSiteFragment {
    private static final String TAG = "NotfallSiteFragment";
    private static final int LOCATION_PERMISSION_REQUEST = 54;
    /**
     * Lower-case country code from the latest geocoded GPS fix; empty until one arrives, which
     * yields "gps-nocountry".
     */
    private String locationCountryCode = "";
    private LocationManager locationManager;
    /**
     * Pushes fresh parameters to the page whenever the phone's service state changes.
     */
    private final PhoneStateListener serviceStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            updateWebParameters();
        }
    };

    public NotfallSiteFragment() {
    }

    /**
     * Listener and wrapper are set on the fields directly; only the URL and wrapper also go into
     * the arguments Bundle, so mNaviListener is absent from the saved arguments.
     */
    public static NotfallSiteFragment newInstance(String url, URLWrapper urlwrapper, NavigationBarListener nBarlistener) {
        NotfallSiteFragment fragment = new NotfallSiteFragment();
        fragment.mNaviListener = nBarlistener;
        fragment.mUrlWrapper = urlwrapper;

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putSerializable("urlwrapper", urlwrapper);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onResume depends on this being set, since checkForLocationPermission calls it without a
        // null check.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // SIM state broadcasts trigger updateWebParameters; this registration is paired with
        // unregisterReceiver in onDetach, so the two must stay balanced.
        context.registerReceiver(onStateChangedReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Removed again in onDetach.
        telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);

        // Add contact menu
        Map<String, String> map = new HashMap<>();
        // Hard-coded label here, while getRightBBParams uses the string resource
        // R.string.add_contact for the same menu key.
        map.put(NavigationBarListener.MENUTYPES.addContact.name(), "Als Kontakt hinzufügen");

        // The bar title comes from getRightBBTitle, which this class takes from its parent.
        if (mNaviListener != null) {
            mNaviListener.setRightBarItemClickParams(map);
            mNaviListener.setRightBarItemText(getRightBBTitle());
            mNaviListener.setRightBarItemClick(getRightBBType());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onPause removes the location listener.
        checkForLocationPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops GPS updates while the fragment is not in the foreground; they restart from
        // onResume.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes both registrations made in onAttach; LISTEN_NONE stops the service-state
        // callbacks.
        getContext().unregisterReceiver(onStateChangedReceiver);
        ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE))
                .listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers the request made in checkForLocationPermission; an empty grantResults
        // starts nothing.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0) {
                // If we got the permission, start location updates
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdate();
                }
            }
        }
    }

    @Override
    public NavigationBarListener.RIGHTBARCLICK getRightBBType() {
        return NavigationBarListener.RIGHTBARCLICK.MENU;
    }

    @Override
    public Map<String, String> getRightBBParams() {
        Map<String, String> map = new HashMap<>();
        // getString needs an attached context, so a detached fragment returns an empty map.
        if (isAdded()) {
            map.put(NavigationBarListener.MENUTYPES.addContact.name(), getString(R.string.add_contact));
        }
        return map;
    }

    /**
     * Example: a phone with network country "ch", GPS on and a fix in Germany sends
     * {"capabilities":["cellular","cellular-country-ch","gps","gps-de"]}.
     */
    private void updateWebParameters() {
        Log.d("obvobex","updateWebParameters");

        try {
            JSONObject obj = new JSONObject();
            JSONArray capabilities = new JSONArray();

            // getActivity() is null once detached; the resulting NullPointerException, like one
            // from a null mWebView, is caught below and the update is dropped.
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // With no phone radio the cellular entries become "no-cellular"; an empty network
            // country falls back to "cellular-country-ch".
            if (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                capabilities.put("cellular");
                String country = "cellular-country-ch";
                if (!manager.getNetworkCountryIso().isEmpty()) {
                    country = "cellular-country-" + manager.getNetworkCountryIso();
                }
                capabilities.put(country);
            }
            else{
                Log.d("obvobex","NONONO");
                capabilities.put("no-cellular");
            }
            // Any failure reading the GPS provider state, such as a null locationManager, reports
            // "no-gps" instead of aborting the update.
            try {
                 if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    capabilities.put("gps");

                    if (!locationCountryCode.isEmpty()) {
                        capabilities.put("gps-" + locationCountryCode.toLowerCase());
                    } else {
                        capabilities.put("gps-nocountry");
                    }
                } else {
                     capabilities.put("no-gps");
                 }
            }
            catch (Exception e){
                capabilities.put("no-gps");
            }
            obj.put("capabilities", capabilities);

            // The JSON text is wrapped in single quotes and passed as one string argument to the
            // page's function.
            String jsCode = "app_updateWebParameters('" + obj.toString() + "');";
            Log.e("obvobex","  xx  " +jsCode);
            mWebView.loadUrl("javascript:" + jsCode);
        } catch (JSONException e) {
        } catch (NullPointerException npe) {
        }
    }


    /**
     * With GPS off nothing is requested. When the rationale flag is true, the method neither
     * requests permission nor starts updates.
     */
    private void checkForLocationPermission() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdate();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                }
            }
        }
    }

    private BroadcastReceiver onStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("obvobex", "onStateChangedReceiver -> onReceive");
            updateWebParameters();
        }
    };

    private void startLocationUpdate() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Asks for GPS fixes with a minimum interval of 500 ms and a minimum distance of 500
            // m; the permission check above guards this call, and any exception is only logged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 500, locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("obvobex", "gps: " + location);
            // Geocoding turns each fix into a country code. Only the first of up to two addresses
            // is used, and a failure or empty result leaves the previous code in place.
            Geocoder gcd = new Geocoder(getActivity());

            try {
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
                if (addresses != null && addresses.size() > 0) {
                    locationCountryCode = addresses.get(0).getCountryCode().toLowerCase();

                    updateWebParameters();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.d("obvobex", "gps: onStatusChanged " + s + " " + i);
            updateWebParameters();
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.d("obvobex", "gps: onProviderEnabled " + s);
            updateWebParameters();
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.d("obvobex", "gps: onProviderDisabled " + s);
            updateWebParameters();
        }
    };

    /**
     * When the page reports domready, the parameters are sent; every link, including this one, is
     * still passed to the parent afterwards.
     */
    @Override
    public void webClientListener_openLink(String url) {
        try {
            Uri uri = Uri.parse(url);

            if (uri.getScheme().equals("ch.obvobex.js.event")) {
                if (uri.getPath().equals("/domready")) {
                    Log.d("obvobex", "domready");
                    updateWebParameters();
                }
            }
        } catch (NullPointerException e) {
        }
        super.webClientListener_openLink(url);
    }
}
