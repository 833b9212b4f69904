/*
 * Checks connectivity and manages the device's link to Wi-Fi networks whose SSID starts with MyQ-.
 * The shared instance reads the current SSID and IP address from WifiManager and derives a gateway
 * address from that IP. On API 23 and later it binds or unbinds the whole process to Wi-Fi through
 * ConnectivityManager. checkNetwork reports a lost connection, optionally through the shared
 * DialogHelper, and removeMyQNetworks deletes saved MyQ- networks on a background thread.
 */
package com.veldetro.myq.format;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.logging.AppLog.LogLevel;

import java.util.List;
import java.util.Locale;

public class NetworkHelper {


    private static NetworkHelper instance;

    public static NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    private String errorMessage;

    public static boolean isAirplaneModeOn(Context context) {
        // Reads the global airplane-mode setting, treating an absent value as off; any non-zero
        // value counts as on.
        int result = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        AppLog.debug("NetworkHelper", "Is Airplane Mode: " + result);
        return result != 0;
    }

    public void bindToNetwork(String ssid) {
        // Acts only while on a MyQ- network. If the given ssid contains the derived gateway
        // address, the process is bound to Wi-Fi; otherwise any binding is cleared.
        if (isConnectedToMyQ()) {
            if(ssid.contains(getGatewayAddress())) {
                requestWifiNetwork(AppServices.getApplication());
            } else {
                unbindNetwork(AppServices.getApplication());
            }

        }
    }

    public boolean checkNetwork(Activity activity, boolean showAlert) {
        if (activity == null) {
            return false;
        } else {
            ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as offline. The message is
            // picked by airplane mode and kept in errorMessage, and the dialog appears only when
            // showAlert is set.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                errorMessage = activity.getString(isAirplaneModeOn(activity) ? R.string.AirplaneModeError : R.string.NoConnectionMessage);
                if (showAlert) {
                    AppLog.debug(this, "displaying No Network dialog.");

                    DialogHelper.getInstance().showError(activity, errorMessage, activity.getString(R.string.NoConnectionTitle));
                }
                return false;
            }
        }

        return true;

    }

    public String getSsid() {
        WifiManager wifiManager = (WifiManager) AppServices.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo can report the SSID wrapped in double quotes, which isConnectedToMyQ strips.
        return wifiInfo.getSSID();
    }

    public boolean disconnectWifi(Context context) {
        // Returns true only when on a MyQ- network, after the disconnect has been requested.
        if (isConnectedToMyQ()) {
            WifiManager wifi = (WifiManager) AppServices.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifi.disconnect();
            return true;

        } else {
            return false;
        }

    }

    public void requestWifiNetwork(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final ConnectivityManager connectivityManager;
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder;
                builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                // On the first available Wi-Fi network, the process is bound to it and the
                // callback unregisters itself, so later networks do not rebind.
                connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        }
                        connectivityManager.unregisterNetworkCallback(this);
                    }

                });

            } catch (Exception ex) {
                AppLog.log(LogLevel.ERROR, this, Log.getStackTraceString(ex));
            }
        }
    }

    public boolean isConnectedToMyQ() {
        boolean isMyQ = false;
        String ssid = getSsid();
        if (!TextUtils.isEmpty(ssid)) {
            // E.g. a reported "MyQ-1A2B" becomes MyQ-1A2B and matches; the prefix test is
            // case-sensitive.
            ssid = ssid.replace("\"", "");
            isMyQ = ssid.startsWith("MyQ-");
        }
        return isMyQ;
    }

    public int getIpAddress2() {
        WifiManager wifiManager = (WifiManager) AppServices.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getIpAddress();
    }

    public void unbindNetwork(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager connectivityManager;
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Passing null clears any process binding, so traffic returns to the default
                // network.
                connectivityManager.bindProcessToNetwork(null);
            } catch (Exception ex) {
                AppLog.log(LogLevel.ERROR, this, Log.getStackTraceString(ex));
            }
        }
    }

    public String getGatewayAddress() {
        int ipAddress = getIpAddress2();
        return String.format(Locale.US,"%d.%d.%d.1", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff));
    }

    public void removeMyQNetworks() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiManager wifi = (WifiManager) AppServices.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> list = wifi.getConfiguredNetworks();
                if (list != null) {
                    for (WifiConfiguration conf : list) {
                        // Saved SSIDs are unquoted before the prefix test. The configuration is
                        // saved even when no list was returned.
                        if ((conf.SSID != null) && conf.SSID.replace("\"", "").startsWith("MyQ-")) {
                            int netId = conf.networkId;
                            wifi.removeNetwork(netId);
                        }
                    }
                }

                wifi.saveConfiguration();
            }
        });
        thread.start();
    }
}
