/*
 * Stand-in for the phone's hidden system services that the app reaches by reflection through
 * android.os.ServiceManager: "network_management" and the hotspot calls of "wifi". It is not
 * Android's code: it keeps the state those calls change (AP off 11 / on 13, the AP
 * configuration, the connected stations, DNS cache flushes) so that the app's own
 * HotspotController runs through it under Robolectric. install() registers both before the app
 * starts, with the "tethering" connector that ConnectivityManager waits for and the legacy
 * host routes of "connectivity".
 */
package standin;

import android.net.IConnectivityManager;
import android.net.ITetheringConnector;
import android.net.ITetheringEventCallback;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringConfigurationParcel;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.os.INetworkManagementService;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

public final class DeviceServices {
    public static final int AP_OFF = 11;
    public static final int AP_ON = 13;

    public static final Wifi wifi = new Wifi();
    public static final NetworkManagement network = new NetworkManagement();
    public static final Tethering tethering = new Tethering();
    public static final Connectivity connectivity = new Connectivity();

    private DeviceServices() {
    }

    /** Registers both services into Robolectric's ServiceManager with a fresh state. */
    public static void install() {
        wifi.reset();
        network.reset();
        ShadowServiceManager.addBinderService("wifi", IWifiManager.class, wifi);
        ShadowServiceManager.addBinderService("network_management", INetworkManagementService.class, network);
        ShadowServiceManager.addBinderService("tethering", ITetheringConnector.class, tethering);
        connectivity.routes.clear();
        ShadowServiceManager.addBinderService("connectivity", IConnectivityManager.class, connectivity);
    }

    /** The hidden hotspot calls of the wifi service. */
    public static final class Wifi extends IWifiManager.Default {
        private int apState = AP_OFF;
        private WifiConfiguration apConfig = null;
        private final List<String> stations = new ArrayList<String>();

        synchronized void reset() {
            apState = AP_OFF;
            apConfig = null;
            stations.clear();
        }

        public synchronized boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            if (config != null) {
                apConfig = config;
            }
            // The state jumps straight to 13 here, while Android's wifi service passes through
            // enabling (12) first.
            apState = enabled ? AP_ON : AP_OFF;
            if (!enabled) {
                stations.clear();
            }
            return true;
        }

        public synchronized int getWifiApEnabledState() {
            return apState;
        }

        public synchronized WifiConfiguration getWifiApConfiguration() {
            return apConfig;
        }

        public synchronized boolean setWifiApConfiguration(WifiConfiguration config) {
            apConfig = config;
            return true;
        }

        /** The station list as some vendors give it: the count, then each MAC address. */
        public synchronized String getWifiApStaList() {
            StringBuilder list = new StringBuilder().append(stations.size());
            for (String mac : stations) {
                list.append(' ').append(mac);
            }
            return list.toString();
        }

        /** A station joins the running AP. */
        public synchronized void connectStation(String mac) {
            if (apState == AP_ON && !stations.contains(mac)) {
                stations.add(mac);
            }
        }
    }

    /** The network management service: the DNS cache flush. */
    public static final class NetworkManagement extends INetworkManagementService.Default {
        private int dnsFlushes = 0;

        synchronized void reset() {
            dnsFlushes = 0;
        }

        public synchronized void flushDefaultDnsCache() {
            dnsFlushes++;
        }

        public synchronized int getDnsFlushes() {
            return dnsFlushes;
        }
    }

    /** The tethering connector: tells each registered callback the device's tethering setup. */
    public static final class Tethering extends ITetheringConnector.Default {
        @Override
        public void registerTetheringEventCallback(ITetheringEventCallback callback, String callerPackage)
                throws RemoteException {
            TetheringCallbackStartedParcel started = new TetheringCallbackStartedParcel();
            started.config = new TetheringConfigurationParcel();
            started.config.tetherableWifiRegexs = new String[] {"wlan\\d", "softap\\d"};
            started.config.tetherableUsbRegexs = new String[] {"rndis\\d"};
            started.config.tetherableBluetoothRegexs = new String[] {"bt-pan"};
            started.states = new TetherStatesParcel();
            callback.onCallbackStarted(started);
        }
    }

    /** The connectivity service's legacy host routes over the mobile network. */
    public static final class Connectivity extends IConnectivityManager.Default {
        public final List<String> routes = new ArrayList<String>();

        @Override
        public synchronized boolean requestRouteToHostAddress(int networkType, byte[] address, String callingPackage,
                String attributionTag) {
            routes.add(networkType + ":" + (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "."
                    + (address[2] & 0xFF) + "." + (address[3] & 0xFF));
            // This always returns true, while Android's service can refuse and return false.
            return true;
        }
    }
}
