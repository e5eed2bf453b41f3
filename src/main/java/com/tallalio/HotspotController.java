/*
 * Turns a Wi-Fi hotspot on and off by calling hidden system services through reflection, and
 * tracks the clients, traffic and upstream link while it runs. The static start() must succeed
 * first, because it fills the shared static service proxies and interface names that nearly every
 * other method reads. startHotspot splits responseParts into a start list and a stop list of
 * StepState entries. runNextStep then performs one step per call and ends most steps by posting a
 * WifiStateCheckTask through scheduleStep. The start list ends in finishStart and the stop list,
 * begun by stopHotspot, ends in finishStop; stopIndex == -1 marks the start phase.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.INetworkManagementEventObserver;
import android.net.TrafficStats;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * Static fields hold the service proxies, interface names and flags shared by every instance.
 * Instance fields hold the step lists, the pending handler tasks, the locks and the client list of
 * one start/stop cycle.
 */
public final class HotspotController {
    /**
     * Proxy object returned by TallalioUtils.getServiceProxy in start(); null until then. Methods
     * reach it only through reflection, and almost every such call catches any exception and
     * reports failure.
     */
    public static Object networkManagement = null;
    static Object wifiService = null;
    /**
     * start() treats a non-null wifiManager together with a non-null connectivityManager as the
     * sign that setup has already finished.
     */
    public static WifiManager wifiManager = null;
    public static ConnectivityManager connectivityManager = null;
    private static Object connectivityService = null;
    public static TelephonyManager telephonyManager = null;
    /**
     * Not read or written anywhere in this class.
     */
    public static boolean hasRouteTables = false;
    public static String pendingMessage = "";
    /**
     * When non-empty, startAccessPoint returns this text in place of its fixed message for a
     * failure inside the service.
     */
    public static String failStartMsg = "";
    private static String defaultValue = "0";
    /**
     * Prefix joined into the default interface names: "wl" + "an0" gives "wlan0" and "wl" + "0.1"
     * gives "wl0.1".
     */
    private static String wifiIfacePrefix = "wl";
    static String pppPrefix = "ppp";
    static String rmnetPrefix = "rmnet";
    static String pdpPrefix = "pdp";
    private static String wimaxPrefix = "wimax";
    private static String uwbPrefix = "uwbr";
    /**
     * Default only; start() replaces it with the wifi.interface system property, falling back to
     * "wlan0".
     */
    public static String apIface = String.valueOf(wifiIfacePrefix) + "an0";
    /**
     * Interface used for tethering, NAT, counters and addressing; start() loads it from the
     * "ap_iface" preference and uses "wl0.1" when that is empty.
     */
    public static String tetherIface = String.valueOf(wifiIfacePrefix) + "0.1";
    /**
     * All tetherable Wi-Fi patterns joined with "_" by start(), for example {"a","b"} gives "a_b".
     */
    public static String tetherableRegexes = "";
    /**
     * Mobile upstream name used by setNatEnabled; findUpstreamInterface overwrites the "ppp0"
     * default with the first matching interface.
     */
    public static String upstreamIface = String.valueOf(pppPrefix) + "0";
    /**
     * Simple class name under the settings package; when non-empty, openWirelessSettings tries to
     * open that activity first.
     */
    public static String manualSettingsUi = "";
    public static int state = -1;
    /**
     * True only while runNextStep is inside the access-point start calls, so other code can tell
     * that window apart.
     */
    public static boolean startingAccessPoint = false;
    /**
     * Built fresh by each startHotspot from the SSID and password preferences; the 'x', 'X' and
     * 'l' steps later replace or modify it.
     */
    private static WifiConfiguration apConfig = null;
    private static String maskOctet = "255.";
    private static String ipPrefix43 = "43.";
    private static String ipPrefix42 = "42.";
    private static String publicDnsPrefix = "8.8";
    private static String privatePrefix = "192.168.";
    private static String netmask = String.valueOf(maskOctet) + maskOctet + "0.0";
    /**
     * Two step strings joined by one "_": the start list first, then the stop list.
     */
    public static String responseParts = "";
    public static String hashTag = "";
    public static boolean hasServerHashTag = false;
    public static boolean manualToggle = false;
    public static boolean manualMode = false;
    public static String redirectFrom = "";
    public static String redirectFromIp = "";
    public static String redirectTo = "";
    /**
     * Uptime in milliseconds when the upstream link was last seen; 0 means not seen yet, and
     * checkMobileDataReady counts 3000 ms from it.
     */
    static long startUptime = 0;
    /**
     * Set at the start of stopHotspot and cleared at the end of finishStop, so a second stop
     * request during cleanup is ignored.
     */
    public static boolean stopping = false;
    public static boolean busy = false;
    /**
     * start() clears this before Jelly Bean and the 'E' step sets it; it selects how
     * isHotspotRunning checks state and whether finishStop turns Wi-Fi back on.
     */
    public static boolean useWifiApApi = true;
    static boolean hotspotRunning = false;
    /**
     * Static, so once a DHCP configuration is found or saved the 'L' step does nothing for the
     * rest of the process.
     */
    private static boolean dhcpConfigSaved = false;
    /**
     * Set only by a successful enableWifiAp and cleared only by a successful disableWifiAp or by
     * startHotspot.
     */
    static boolean apEnabled = false;
    /**
     * Cleared by startHotspot; enableTethering adds a dashed separator line only when it already
     * holds text.
     */
    public static String log = "";
    /**
     * These fragments are joined to form reflective method, field and class names, for example
     * "get" + "Tether" + "able" + "Wifi" + "Regexs" gives getTetherableWifiRegexs.
     */
    private static String networkLabel = "Network";
    private static String networkLower = "network";
    private static String tetherLabel = "Tether";
    private static String forwardLabel = "Forward";
    private static String pointLabel = "Point";
    private static String wifiWord = "Wifi";
    private static String wifiLower = "wifi";
    private static String wifiUpper = "WIFI";
    private static String wifiCapWord = "Wifi";
    private static String mobileLabel = "Mobile";
    public static String interfaceLabel = "Interface";
    private static String interfaceLower = "interface";
    static String enableWord = "enable";
    private static String enableCap = "Enable";
    private static String disableWord = "disable";
    static String ipWord = "IP";
    private static String ipCap = "Ip";
    private static String ipLower = "ip";
    private static String maxWord = "max";
    private static String dhcpCap = "Dhcp";
    private static String dhcpUpper = "DHCP";
    private static String netmaskWord = "netmask";
    private static String startWord = "Start";
    private static String endWord = "End";
    public static String apWord = "AP";
    public static String apCap = "Ap";
    public static String apLower = "ap";
    private static String stateWord = "STATE";
    private static String timeWord = "Time";
    private static String clientWord = "Client";
    private static String modelWord = "model";
    private static String aidlInfix = ".I";
    private static String getWord = "get";
    private static String listWord = "List";
    /**
     * Joins to "android.net.wifi.WIFI_AP_STATE_CHANGED"; the 'P' and 'R' steps send intents with
     * this action.
     */
    public static String wifiStateAction = "android.net.wifi." + wifiUpper + "_" + apWord + "_" + stateWord + "_CHANGED";
    /**
     * Chosen by start() from the manufacturer name; stays null for any other manufacturer or when
     * the lookup fails.
     */
    static Method connectedDevicesMethod = null;
    /**
     * 0 means no device list, 1 means the method returns a List of objects with mac, ip and name
     * fields, 2 means it returns one space-separated string of MACs.
     */
    static int clientListMode = 0;
    /**
     * Registered with the network management service in start() only on the path where
     * useWifiApApi is false.
     */
    private static INetworkManagementEventObserver.Stub networkObserver = new InterfaceEventObserver();
    /**
     * Joined with "log" in finishStart to run "logcat -c".
     */
    static String logcatCommand = "cat";
    /**
     * The entry runNextStep is working on; it is reset to null at each call before the next entry
     * is picked.
     */
    StepState currentStep;
    /**
     * Set and cleared by enableTethering; stopHotspot calls enableTethering(false) only while this
     * is true.
     */
    private boolean tetherStarted = false;
    /**
     * Set by the 'P' step; the 'R' step sends its closing state broadcast only when an earlier
     * step sent one.
     */
    private boolean wifiStateSent = false;
    boolean hasAddon = false;
    private String[] dhcpRange = {String.valueOf(privatePrefix) + ipPrefix43 + "100", String.valueOf(privatePrefix) + ipPrefix43 + "254"};
    private String[] dhcpRange42 = {String.valueOf(privatePrefix) + ipPrefix42 + "100", String.valueOf(privatePrefix) + ipPrefix42 + "254"};
    private String localIp = String.valueOf(privatePrefix) + ipPrefix43 + "1";
    private String localIp42 = String.valueOf(privatePrefix) + ipPrefix42 + "1";
    /**
     * Two forwarder addresses built from publicDnsPrefix and passed to setDnsForwarders by
     * applyDnsServers.
     */
    private String[] dnsServers = {String.valueOf(publicDnsPrefix) + "." + publicDnsPrefix, String.valueOf(publicDnsPrefix) + ".4.4"};
    public boolean receiverRegistered = false;
    public boolean fullScreenMode = false;
    /**
     * Set by the 'h' step; this class never reads it.
     */
    private boolean restartPending = false;
    boolean includeWimax = false;
    /**
     * Set by the 'j' step; once true, the access-point start steps also look for a hostapd
     * process.
     */
    private boolean checkProcess = false;
    /**
     * Set by the 'k' step; once true, a failed access-point start is followed by one stop and one
     * more start attempt.
     */
    private boolean stopFirst = false;
    /**
     * Created on the thread that builds the controller, so every step, poll and timeout posted
     * through it runs one at a time on that thread's looper.
     */
    public Handler handler = new Handler();
    /**
     * References to posted tasks are kept so they can be removed before being replaced or when the
     * hotspot stops.
     */
    Runnable stepTask = null;
    Runnable trafficPoller = null;
    Runnable natCheckTask = null;
    Runnable mobileDataTask = null;
    /**
     * StepState entries built by parseStepList in startHotspot; null until then, which makes
     * stopHotspot skip the stop list.
     */
    private List startList = null;
    /**
     * Position in startList; runNextStep reads it, and the code that moves it forward is outside
     * this class.
     */
    int startIndex = 0;
    boolean natEnabled = false;
    private List stopList = null;
    /**
     * Position in stopList; -1 means runNextStep works through startList instead, and stopHotspot
     * sets it to 0.
     */
    int stopIndex = 0;
    /**
     * Recorded only by step 'A' before turning Wi-Fi off; step 'U' turns it off without recording,
     * so finishStop will not turn it back on.
     */
    private boolean wifiWasEnabled = false;
    public String launchedFrom = "";
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    /**
     * Step codes: each matches the first character of a three-character entry in the step strings,
     * and upper and lower case select different steps.
     */
    private char stepWifiOff = 'A';
    private char stepIfaceDown = 'a';
    char stepWifiOn = 'B';
    private char stepDisconnectWifi = 'C';
    private char stepClientCheck = 'c';
    private char stepStartAccessPoint = 'D';
    private char stepStartAccessPointTether = 'd';
    char stepApStart = 'E';
    char stepVpnPrompt = 'e';
    private char stepNoop = 'F';
    private char stepFullScreen = 'f';
    private char stepTether = 'G';
    private char stepManualToggle = 'g';
    private char stepRequireNoWifi = 'H';
    private char stepRestartPending = 'h';
    private char stepConnectivityReceiver = 'J';
    private char stepCheckHostapd = 'j';
    private char stepConfigureInterface = 'K';
    private char stepStopFirst = 'k';
    private char stepDhcpSave = 'L';
    private char stepApProfile = 'l';
    private char stepNatWait = 'M';
    private char stepNatWaitWimax = 'm';
    private char stepWaitMobileData = 'N';
    private char stepManualOn = 'n';
    private char stepMobileOn = 'O';
    private char stepMobileOff = 'o';
    private char stepBroadcastState = 'P';
    private char stepStopAp = 'R';
    private char stepDisableAp = 'S';
    private char stepUntether = 'T';
    private char stepWifiOffUnrecorded = 'U';
    char stepWifiOnAlt = 'V';
    private char stepNatOff = 'W';
    private char stepChannel = 'X';
    private char stepCopyConfig = 'x';
    /**
     * ConnectionInfo entries keyed by upper-case MAC, kept in step with the vendor device list by
     * refreshConnectedClients and cleared by stopHotspot.
     */
    public ArrayList connectedClients = new ArrayList();
    BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    /**
     * Reset to 0 by scheduleWifiRetry before an ApPollRunnable is posted.
     */
    int retryCount = 0;
    /**
     * Baselines recorded by scheduleTrafficPoll; checkTrafficAndWait compares the current counters
     * against them.
     */
    long lastTxBytes = 0;
    long lastRxBytes = 0;
    /**
     * Last path part of the file written by dumpHashLog.
     */
    private String logFileName = "main";

    public HotspotController() {
        // Reads the launchedFromKey preference once, at construction.
        this.launchedFrom = TallalioUtils.getStringPref(TallalioUtils.launchedFromKey, false);
    }

    /**
     * Calls setDnsForwarders with the two dnsServers; any reflection or service failure is
     * swallowed and reported as false.
     */
    private boolean applyDnsServers() {
        boolean ok = true;
        try {
            networkManagement.getClass().getMethod("setDns" + forwardLabel + "ers", String[].class).invoke(networkManagement, new Object[]{this.dnsServers});
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    private void checkTrafficAndWait() {
        // Both counters must have grown since the poll baseline: receive by at least 10240 bytes
        // and transmit by at least 40960, otherwise no report is made; for example, an rx growth
        // of 5000 returns at once.
        if (getTrafficBytes(true) - this.lastRxBytes < 10240 || getTrafficBytes(false) - this.lastTxBytes < 40960) {
            return;
        }
        // Started in the background, so the stop sequence waits for it only for a limited time.
        WifiStatsReportThread workerThread = new WifiStatsReportThread(this);
        workerThread.start();
        // Waits at most 8 × 500 ms = 4 s, returning early as soon as the report thread has ended.
        for (int retry = 0; retry < 8; retry++) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (!workerThread.isAlive()) {
                return;
            }
        }
    }

    /**
     * Runs "ps" and scans its output for "Hostapd". A match at position 0 does not count, because
     * the index must be above 0. When no line matches, a failure alert asks the user to retry.
     */
    private static void checkHostapdRunning() {
        try {
            Process process = Runtime.getRuntime().exec("ps");
            // Waits for "ps" to exit before its output is read.
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean found = false;
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (line.indexOf("Hostapd") > 0) {
                    found = true;
                    break;
                }
            }
            reader.close();
            process.destroy();
            if (!found) {
                TallalioUtils.showAlertDialog("Fail to start Hotspot due to a bug in latest Motorola update. You need to try again. Reboot your phone if that still doesn't help.");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks only at fields declared on the object's own runtime class, so an inherited field
     * throws NoSuchFieldException.
     */
    private static Object getPrivateField(Object obj, String name) throws IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Calls the hidden SystemProperties.get through reflection; if reflection fails it returns ""
     * instead of the fallback.
     */
    public static String getSystemProperty(String key, String fallback) {
        String value = "";
        try {
            value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class).invoke(null, key, fallback);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Overwrites /<productName>/log/main under an exclusive file lock. The text starts with a
     * random value in hex, followed by the hex character code of each character of a random UUID.
     * Every failure, such as a missing directory, is ignored.
     */
    private void dumpHashLog() {
        try {
            File logFile = new File("/" + TallalioUtils.productName + "/log/" + this.logFileName);
            FileOutputStream output = new FileOutputStream(logFile);
            FileLock lockObj = output.getChannel().lock();
            String message = "Hash dump - " + Long.toHexString(Double.doubleToLongBits(Math.random()));
            String id = UUID.randomUUID().toString();
            for (int i = 0; i < id.length(); i++) {
                // Starts a new line before character 0, 16 and 32 of the 36-character UUID text.
                if (i % 16 == 0) {
                    message = String.valueOf(message) + "\n ,0X00" + Long.toHexString(id.charAt(i));
                } else {
                    message = String.valueOf(message) + " ,0X00" + Long.toHexString(id.charAt(i));
                }
            }
            output.write(message.getBytes());
            lockObj.release();
            output.close();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the next step check after delay × 100 ms. A delay of 0 is raised to 1, so the shortest
     * wait is 100 ms; for example, a delay of 5 gives 500 ms.
     */
    void scheduleStep(char step, int delay) {
        // Only the newest task is kept in stepTask, so stopHotspot can remove just the most recent
        // one.
        this.stepTask = new WifiStateCheckTask(this, step);
        if (delay == 0) {
            delay = 1;
        }
        this.handler.postDelayed(this.stepTask, delay * 100);
    }

    // Reports "3G Ready" once the mobile interface has been up for 3 seconds, else checks again in 1 second.
    void checkMobileDataReady() {
        // Removing the pending task first keeps at most one readiness check queued.
        if (this.mobileDataTask != null) {
            this.handler.removeCallbacks(this.mobileDataTask);
            this.mobileDataTask = null;
        }
        // Example: started at 10000 ms and now 12500 ms gives 2500 ms, which is under 3000, so
        // another check is posted 1 s later.
        if (startUptime != 0L && SystemClock.uptimeMillis() - startUptime >= 3000L) {
            TallalioUtils.setPrefSummary(3, "Hotspot On (3G Ready)");
        } else {
            this.mobileDataTask = new StateUpdateTask(this);
            this.handler.postDelayed(this.mobileDataTask, 1000L);
        }
    }

    /**
     * Unlike getPrivateField, this swallows every failure, so a missing field is skipped without
     * notice.
     */
    private static void setPrivateField(Object obj, String name, Object value) {
        try {
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception e) {
        }
    }

    /**
     * Returns early once initialized: connectivityManager is the last service looked up, so after
     * a failure a retry looks them all up again.
     */
    public static boolean start() {
        if (wifiManager != null && connectivityManager != null) {
            return true;
        }
        // Manual mode is read back from the stored preference on each full setup.
        manualMode = TallalioUtils.getBooleanPref("manualSettings", false);
        wifiManager = (WifiManager) TallalioUtils.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Before Jelly Bean the access point is driven through the network management service
        // rather than the Wi-Fi AP API.
        if (!TallalioUtils.isJellyBeanOrLater()) {
            useWifiApApi = false;
        }
        try {
            // Joins to service "network_management" with interface
            // "android.os.INetworkManagementService". Each lookup below returns false on failure,
            // leaving the lookups made before it in place.
            networkManagement = TallalioUtils.getServiceProxy(String.valueOf(networkLower) + "_management", "android.os" + aidlInfix + networkLabel + "ManagementService");
            if (networkManagement == null) {
                return false;
            }
            connectivityService = TallalioUtils.getServiceProxy("connectivity", "android.net" + aidlInfix + "ConnectivityManager");
            if (connectivityService == null) {
                return false;
            }
            wifiService = TallalioUtils.getServiceProxy("wifi", "android.net.wifi" + aidlInfix + "WifiManager");
            if (wifiService == null) {
                return false;
            }
            telephonyManager = (TelephonyManager) TallalioUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return false;
            }
            connectivityManager = (ConnectivityManager) TallalioUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            // Returns null when the method is missing, which leaves tetherableRegexes unchanged.
            String[] regexes = (String[]) invokeNoArgMethod(connectivityManager, "get" + tetherLabel + "able" + wifiWord + "Regexs");
            // A stored interface name takes priority; an empty preference falls back to "wl0.1".
            tetherIface = TallalioUtils.getStringPref(String.valueOf(apLower) + "_iface", false);
            if (tetherIface.length() == 0) {
                tetherIface = String.valueOf(wifiIfacePrefix) + "0.1";
            }
            if (regexes != null && regexes.length > 0) {
                tetherableRegexes = regexes[0];
                // Joins each further pattern after the first with "_".
                for (int i = 1; i < regexes.length; i++) {
                    tetherableRegexes = String.valueOf(tetherableRegexes) + "_" + regexes[i];
                }
            }
            apIface = getSystemProperty("wifi.interface", String.valueOf(wifiIfacePrefix) + "an0");
            // Records whether a hotspot was already up when the services were first obtained.
            hotspotRunning = isHotspotRunning();
            // Called with upAndRunning false, so a matching mobile interface counts even when it
            // is down; on Jelly Bean or later this is always false and startUptime stays 0.
            if (findUpstreamInterface(false, false)) {
                startUptime = SystemClock.uptimeMillis();
            }
            if (!useWifiApApi) {
                try {
                    // The observer is not registered when Build.MODEL equals the listed model
                    // string; any registration failure is ignored.
                    if (!Build.MODEL.equals("ZTE V768")) {
                        Class<?> observerClass = Class.forName("android.net" + aidlInfix + networkLabel + "ManagementEventObserver");
                        networkManagement.getClass().getMethod("registerObserver", observerClass).invoke(networkManagement, networkObserver);
                    }
                } catch (Exception e) {
                }
            }
            // The lower-cased manufacturer chooses the client-list method and format; for other
            // manufacturers, or when the lookup fails, refreshConnectedClients can only report the
            // current count.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            try {
                if (manufacturer.equals("motorola")) {
                    clientListMode = 1;
                    connectedDevicesMethod = wifiService.getClass().getMethod(String.valueOf(getWord) + "ConnectedDev" + listWord, new Class[0]);
                } else if (manufacturer.equals("samsung")) {
                    clientListMode = 2;
                    connectedDevicesMethod = wifiService.getClass().getMethod(String.valueOf(getWord) + wifiCapWord + apCap + "Sta" + listWord, new Class[0]);
                }
            } catch (Exception e2) {
            }
            // Success does not depend on the observer or on the client-list method being found.
            return true;
        } catch (Exception e3) {
            return false;
        }
    }

    /**
     * Asks for an interface that is up, with wimax and uwbr names allowed only when includeWimax
     * is true.
     */
    static boolean isUpstreamConnected(boolean includeWimax) {
        return findUpstreamInterface(true, includeWimax);
    }

    // The upstream came up again: the 3 s readiness count starts over.
    final void onUpstreamConnected() {
        startUptime = SystemClock.uptimeMillis();
        checkMobileDataReady();
    }

    /**
     * Calls flushDefaultDnsCache; failure is ignored.
     */
    static void flushDnsCache() {
        try {
            networkManagement.getClass().getMethod("flushDefaultDnsCache", new Class[0]).invoke(networkManagement, new Object[0]);
        } catch (Exception e) {
        }
    }

    /**
     * A Class argument makes the lookup use that class, while the argument itself is still passed
     * as the receiver. Any failure, including a missing method, gives null.
     */
    private static Object invokeNoArgMethod(Object obj, String name) {
        Class<?> target = obj instanceof Class ? (Class) obj : obj.getClass();
        try {
            return target.getMethod(name, new Class[0]).invoke(obj, new Object[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans listInterfaces in order and stores the first name containing ppp, rmnet or pdp, or
     * wimax or uwbr when includeWimax is set, in upstreamIface. With upAndRunning the interface
     * must also pass isInterfaceActive.
     */
    private static boolean findUpstreamInterface(boolean upAndRunning, boolean includeWimax) {
        // On Jelly Bean or later nothing is scanned and upstreamIface keeps its old value.
        if (TallalioUtils.isJellyBeanOrLater()) {
            return false;
        }
        try {
            String[] interfaces = (String[]) networkManagement.getClass().getMethod("list" + interfaceLabel + "s", new Class[0]).invoke(networkManagement, new Object[0]);
            for (int i = 0; i < interfaces.length; i++) {
                if ((isInterfaceActive(interfaces[i]) || !upAndRunning) && (interfaces[i].contains(pppPrefix) || interfaces[i].contains(rmnetPrefix) || interfaces[i].contains(pdpPrefix) || (includeWimax && (interfaces[i].contains(wimaxPrefix) || interfaces[i].contains(uwbPrefix))))) {
                    upstreamIface = interfaces[i];
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads getInterfaceConfig for the interface; a null config or any failure means not active.
     */
    private static boolean isInterfaceActive(String iface) {
        try {
            Object config = networkManagement.getClass().getMethod("get" + interfaceLabel + "Config", String.class).invoke(networkManagement, iface);
            if (config == null) {
                return false;
            }
            Boolean active;
            try {
                // Prefers the configuration's own isActive result when that method exists.
                active = (Boolean) config.getClass().getMethod("isActive", new Class[0]).invoke(config, new Object[0]);
            } catch (Exception e) {
                active = ((String) getPrivateField(config, String.valueOf(interfaceLower) + "Flags")).contains("up") && !(TallalioUtils.isIceCreamSandwichOrLater()
                        ? ((InetAddress) getPrivateField(getPrivateField(config, "addr"), "address")).getHostAddress()
                        : TallalioUtils.ipToString(((Integer) getPrivateField(config, "ipAddr")).intValue())).equals("0.0.0.0");
            }
            return active;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Gets a byte count, receive or transmit, in one of three ways chosen by platform level; any
     * failure prints the exception and gives 0.
     */
    public static long getTrafficBytes(boolean isReceive) {
        try {
            if (TallalioUtils.isJellyBeanOrLater()) {
                // On Jelly Bean or later this is all traffic minus mobile traffic, so it is not
                // limited to tetherIface; a negative difference is clamped to 0.
                long value = isReceive ? TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes() : TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes();
                return value > 0 ? value : 0;
            } else if (!TallalioUtils.isIceCreamSandwichOrLater()) {
                // Before Ice Cream Sandwich the per-interface counter of tetherIface is read
                // directly.
                return ((Long) networkManagement.getClass().getMethod(isReceive ? "get" + interfaceLabel + "RxCounter" : "get" + interfaceLabel + "TxCounter", String.class).invoke(networkManagement, tetherIface)).longValue();
            } else {
                // Otherwise the stats summary keeps parallel arrays: the index of tetherIface in
                // iface selects the value in rxBytes or txBytes.
                Object stats = networkManagement.getClass().getMethod("get" + networkLabel + "StatsSummary", new Class[0]).invoke(networkManagement, new Object[0]);
                if (stats != null) {
                    String[] names = (String[]) getPrivateField(stats, "iface");
                    int idx = -1;
                    for (int i = 0; i < names.length; i++) {
                        // No break, so if the name repeats, the last matching index is used.
                        if (names[i] != null && names[i].equals(tetherIface)) {
                            idx = i;
                        }
                    }
                    if (idx != -1) {
                        long[] values = (long[]) getPrivateField(stats, isReceive ? "rxBytes" : "txBytes");
                        if (values != null) {
                            return values[idx];
                        }
                    }
                }
                // A missing summary, interface or value array gives 0.
                return 0;
            }
        } catch (Exception e) {
            System.out.print(e.toString());
            return 0;
        }
    }

    public static void openWirelessSettings() {
        try {
            // A configured settings class is tried first; if it cannot be started, the general
            // wireless settings screen opens instead.
            if (manualSettingsUi.length() > 0) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings", "com.android.settings." + manualSettingsUi);
                    TallalioUtils.settingsActivity.startActivity(intent);
                } catch (Exception e) {
                    TallalioUtils.settingsActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            } else {
                TallalioUtils.settingsActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Calls setMobileDataEnabled on the connectivity service proxy; failure is ignored.
     */
    private static void setMobileDataEnabled(boolean shouldEnable) {
        try {
            connectivityService.getClass().getMethod("set" + mobileLabel + "Data" + enableCap + "d", Boolean.TYPE).invoke(connectivityService, Boolean.valueOf(shouldEnable));
        } catch (Exception e) {
        }
    }

    /**
     * Prefers stopAccessPoint(String) with apIface and falls back to the no-argument form. An
     * empty string means success, and the two failure texts tell a service-side failure apart from
     * other failures.
     */
    public static String stopAccessPoint() {
        boolean withIface = true;
        Method method = null;
        try {
            method = networkManagement.getClass().getMethod("stopAccess" + pointLabel, String.class);
        } catch (Exception e) {
            try {
                method = networkManagement.getClass().getMethod("stopAccess" + pointLabel, new Class[0]);
                withIface = false;
            } catch (Exception e2) {
                return "Fail to stop. No method found";
            }
        }
        try {
            if (withIface) {
                method.invoke(networkManagement, apIface);
                return "";
            }
            method.invoke(networkManagement, new Object[0]);
            return "";
        } catch (InvocationTargetException e3) {
            return "Fail to stop Hotspot";
        } catch (Exception e4) {
            return "Fail to stop Hotspot2";
        }
    }

    /**
     * Enabling turns on IP forwarding, picks the subnet from the current tetherIface address,
     * starts tethering, then writes the interface address and DNS forwarders. The subnet must be
     * chosen first, because startTethering uses dhcpRange and configureInterface uses localIp.
     */
    private boolean enableTethering(boolean isEnable) {
        if (isEnable) {
            this.tetherStarted = true;
            setIpForwarding(true);
            try {
                Object config = networkManagement.getClass().getMethod("get" + interfaceLabel + "Config", String.class).invoke(networkManagement, tetherIface);
                String ip;
                if (TallalioUtils.isIceCreamSandwichOrLater()) {
                    ip = ((InetAddress) getPrivateField(getPrivateField(config, "addr"), "address")).getHostAddress();
                } else {
                    Integer ipAddr = (Integer) getPrivateField(config, "ipAddr");
                    // The value is not used, but a missing netmask field throws here, which skips
                    // the subnet switch below.
                    getPrivateField(config, netmaskWord);
                    ip = TallalioUtils.ipToString(ipAddr.intValue());
                }
                if (ip.contains(ipPrefix42)) {
                    this.dhcpRange = this.dhcpRange42;
                    this.localIp = this.localIp42;
                }
            } catch (Exception e) {
            }
            if (log.length() > 0) {
                log = String.valueOf(log) + "-----------------\n";
            }
            // If the first start fails, tethering is stopped and started once more; the result of
            // that retry is not checked.
            if (!toggleTethering(true)) {
                toggleTethering(false);
                toggleTethering(true);
            }
            configureInterface();
            applyDnsServers();
            return true;
        }
        // Disabling stops tethering before it turns forwarding off, and always returns true.
        toggleTethering(false);
        setIpForwarding(false);
        this.tetherStarted = false;
        return true;
    }

    private boolean toggleTethering(boolean start) {
        try {
            if (start) {
                // startTethering takes the two-element dhcpRange, the first and last address the
                // server may lease.
                networkManagement.getClass().getMethod("start" + tetherLabel + "ing", String[].class).invoke(networkManagement, new Object[]{this.dhcpRange});
            } else {
                networkManagement.getClass().getMethod("stop" + tetherLabel + "ing", new Class[0]).invoke(networkManagement, new Object[0]);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls setIpForwardingEnabled; false means the call could not be made or the service raised
     * an error.
     */
    private static boolean setIpForwarding(boolean en) {
        try {
            networkManagement.getClass().getMethod("setIp" + forwardLabel + "ingEnabled", Boolean.TYPE).invoke(networkManagement, Boolean.valueOf(en));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getWifiApState() {
        try {
            // Any failure gives -1, which never equals the 13 that isHotspotRunning checks for.
            return ((Integer) wifiService.getClass().getMethod("get" + wifiWord + "ApEnabledState", new Class[0]).invoke(wifiService, new Object[0])).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Calls setWifiApEnabled with true; on success it clears manualToggle and sets apEnabled, and
     * returns "". A failure inside the service returns a text about carrier restrictions, and
     * other failures return the default text.
     */
    public static String enableWifiAp() {
        String result = "Fail to start, please verify your phone contains Hotspot feature.";
        try {
            Method method = wifiService.getClass().getMethod("set" + wifiWord + "ApEnabled", WifiConfiguration.class, Boolean.TYPE);
            // In manual mode null is passed in place of apConfig.
            if (manualMode) {
                method.invoke(wifiService, null, true);
            } else {
                method.invoke(wifiService, apConfig, true);
            }
            manualToggle = false;
            apEnabled = true;
            return "";
        } catch (InvocationTargetException e) {
            return "Fail to enable Hotspot. Your carrier may not allow WiFi hotspot mode on this phone.\n\nPlease try WiFi Direct Hotspot or USB tether instead from below.";
        } catch (Exception e2) {
            return result;
        }
    }

    /**
     * apEnabled is cleared only when the call succeeds; both failure kinds return false and leave
     * it set.
     */
    public static boolean disableWifiAp() {
        try {
            wifiService.getClass().getMethod("set" + wifiWord + "ApEnabled", WifiConfiguration.class, Boolean.TYPE).invoke(wifiService, null, false);
        } catch (InvocationTargetException e) {
            return false;
        } catch (Exception e2) {
            return false;
        }
        apEnabled = false;
        return true;
    }

    private void scheduleTrafficPoll(boolean isStart) {
        // Cancels any running poll first, so a stop call only cancels and a start call restarts
        // from new baselines.
        if (this.trafficPoller != null) {
            this.handler.removeCallbacks(this.trafficPoller);
            this.trafficPoller = null;
        }
        if (isStart) {
            // Baselines taken now are what checkTrafficAndWait later compares against.
            this.lastRxBytes = getTrafficBytes(true);
            this.lastTxBytes = getTrafficBytes(false);
            this.trafficPoller = new TrafficStatsRunnable(this);
            try {
                // The first TrafficStatsRunnable runs 1 s after the start.
                this.handler.postDelayed(this.trafficPoller, 1000L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts only while this device is associated with a network (id not -1). It disables every
     * configured network, counting each one, then disconnects. Returns 0 when not associated or
     * when there are no configured networks.
     */
    public static int disconnectWifiClients() {
        int count = 0;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            if (networks == null || networks.size() <= 0) {
                return 0;
            }
            count = 0;
            for (int i = 0; i < networks.size(); i++) {
                WifiConfiguration conf = networks.get(i);
                wifiManager.disableNetwork(conf.networkId);
                count++;
            }
            wifiManager.disconnect();
            return count;
        }
        return 0;
    }

    public static boolean isHotspotRunning() {
        if (useWifiApApi) {
            // With the AP API the state number from the Wi-Fi service must equal 13.
            return getWifiApState() == 13;
        } else if (isInterfaceActive(tetherIface)) {
            // Otherwise tetherIface must be up, except when it is the same interface as apIface
            // and Wi-Fi is enabled, which counts as not running.
            return (apIface.equals(tetherIface) && wifiManager.isWifiEnabled()) ? false : true;
        } else {
            return false;
        }
    }

    public static int findHotspotIp() {
        int hotspotIp = 0;
        try {
            Enumeration<NetworkInterface> interfaceList = NetworkInterface.getNetworkInterfaces();
            while (interfaceList.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceList.nextElement();
                if (networkInterface != null) {
                    Enumeration<InetAddress> addressList = networkInterface.getInetAddresses();
                    while (addressList.hasMoreElements()) {
                        InetAddress address = addressList.nextElement();
                        if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                            // The raw int comes from bytesToInt and is turned back to text only
                            // for the comparisons below.
                            int rawAddress = TallalioUtils.bytesToInt(address.getAddress());
                            String ipString = TallalioUtils.ipToString(rawAddress);
                            String ifaceName = networkInterface.getName();
                            if (ipString.equals("192.168.43.1") || ipString.equals("192.168.42.1")) {
                                return rawAddress;
                            }
                            if (ifaceName.equals("wlan0") || ifaceName.equals("wl0.1")) {
                                hotspotIp = rawAddress;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return hotspotIp;
        }
        return hotspotIp;
    }

    /**
     * A failure inside the service returns failStartMsg when it is set, else a fixed message.
     * Other failures return the generic message. An empty string means success.
     */
    private static String startAccessPoint() {
        String result;
        String result2 = "Fail to start, please verify your phone contains Hotspot feature";
        try {
            // Calls startAccessPoint with the built configuration, the AP interface and the tether
            // interface.
            networkManagement.getClass().getMethod("startAccess" + pointLabel, WifiConfiguration.class, String.class, String.class).invoke(networkManagement, apConfig, apIface, tetherIface);
            result = "";
        } catch (InvocationTargetException e) {
            result = failStartMsg.length() > 0 ? failStartMsg : "WiFi mode has failed on your phone. Please use USB mode or Bluetooth mode instead.";
        } catch (Exception e2) {
            return result2;
        }
        return result;
    }

    public static WifiConfiguration getWifiApConfig() {
        try {
            // Reads getWifiApConfiguration; null on any failure.
            return (WifiConfiguration) wifiService.getClass().getMethod("get" + wifiCapWord + apCap + "Configuration", new Class[0]).invoke(wifiService, new Object[0]);
        } catch (Exception e) {
            return null;
        }
    }

    private static Boolean applyApConfig() {
        try {
            // Sends apConfig to setWifiApConfiguration; the 'g' step switches manual mode on when
            // this fails.
            wifiService.getClass().getMethod("set" + wifiWord + "ApConfiguration", WifiConfiguration.class).invoke(wifiService, apConfig);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean configureInterface() {
        try {
            // Rewrites the tetherIface configuration: gateway address and prefix, then flags
            // "[up]", then saves it with setInterfaceConfig. Any failure returns false and nothing
            // is saved.
            Object config = networkManagement.getClass().getMethod("get" + interfaceLabel + "Config", String.class).invoke(networkManagement, tetherIface);
            if (TallalioUtils.isIceCreamSandwichOrLater()) {
                int prefixLen = netmask.equals(new StringBuilder(String.valueOf(maskOctet)).append(maskOctet).append("0.0").toString()) ? 16 : 24;
                Object linkAddr = Class.forName("android.net.LinkAddress").getConstructor(InetAddress.class, Integer.TYPE).newInstance(InetAddress.getByName(this.localIp), Integer.valueOf(prefixLen));
                setPrivateField(config, "addr", linkAddr);
            } else {
                // Before Ice Cream Sandwich the address and mask are stored as integers, each
                // resolved and passed through reverseBytes.
                setPrivateField(config, "ipAddr", Integer.valueOf(TallalioUtils.reverseBytes(TallalioUtils.resolveIpv4(this.localIp))));
                setPrivateField(config, netmaskWord, Integer.valueOf(TallalioUtils.reverseBytes(TallalioUtils.resolveIpv4(netmask))));
            }
            // The read throws when the flags field is missing, which skips the save.
            getPrivateField(config, String.valueOf(interfaceLower) + "Flags");
            setPrivateField(config, String.valueOf(interfaceLower) + "Flags", "[up]");
            networkManagement.getClass().getMethod("set" + interfaceLabel + "Config", String.class, Class.forName("android.net." + interfaceLabel + "Configuration")).invoke(networkManagement, tetherIface, config);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Syncs the list of connected clients with the device list reported by the vendor Wi-Fi service.
    void refreshConnectedClients() {
        if (MyService.instance == null) {
            return;
        }
        // Without a vendor method the client list cannot change, so only the current count is
        // reported, and only when the addon is present.
        if (connectedDevicesMethod == null) {
            if (this.hasAddon) {
                MyService.instance.onConnectionChanged(this.connectedClients.size(), false, false);
            }
            return;
        }
        Object devices = null;
        try {
            // A failed call leaves devices null, so present stays empty and the removal pass below
            // drops every known client.
            devices = connectedDevicesMethod.invoke(wifiService);
        } catch (Exception e) {
        }
        try {
            ArrayList present = new ArrayList();
            boolean added = false;
            if (devices != null) {
                if (clientListMode == 1) {
                    List deviceList = (List) devices;
                    for (int i = 0; i < deviceList.size(); i++) {
                        Object device = deviceList.get(i);
                        if (device != null) {
                            String mac = ((String) getPrivateField(device, "mac")).toUpperCase();
                            String ip = (String) getPrivateField(device, "ip");
                            if (ip != null && ip.length() != 0 && !ip.equals("0.0.0.0")) {
                                present.add(mac);
                                boolean isNew = true;
                                // A known MAC keeps its firstSeen time and gets its address and
                                // name refreshed.
                                for (int j = 0; j < this.connectedClients.size(); j++) {
                                    ConnectionInfo client = (ConnectionInfo) this.connectedClients.get(j);
                                    if (mac.equals(client.mac)) {
                                        client.ip = (String) getPrivateField(device, "ip");
                                        client.name = (String) getPrivateField(device, "name");
                                        isNew = false;
                                        break;
                                    }
                                }
                                if (isNew) {
                                    ConnectionInfo client = new ConnectionInfo();
                                    client.mac = mac;
                                    client.ip = (String) getPrivateField(device, "ip");
                                    client.name = (String) getPrivateField(device, "name");
                                    client.firstSeen = System.currentTimeMillis();
                                    this.connectedClients.add(client);
                                    added = true;
                                }
                            }
                        }
                    }
                } else if (clientListMode == 2) {
                    // Example: "2 AA:BB CC:DD" splits into three parts, and 2 equals 3 - 1, so
                    // reading starts at index 1.
                    String[] macs = ((String) devices).split(" ");
                    if (macs.length > 0 && macs[0].length() > 0) {
                        // The list may start with the number of entries that follow.
                        boolean hasCount;
                        try {
                            hasCount = Integer.valueOf(macs[0]).intValue() == macs.length - 1;
                        } catch (Exception e) {
                            hasCount = false;
                        }
                        // When the first part is not a matching count, every part is read as a
                        // MAC.
                        for (int i = hasCount ? 1 : 0; i < macs.length; i++) {
                            String mac = macs[i].toUpperCase();
                            present.add(mac);
                            boolean isNew = true;
                            for (int j = 0; j < this.connectedClients.size(); j++) {
                                if (mac.equals(((ConnectionInfo) this.connectedClients.get(j)).mac)) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) {
                                ConnectionInfo client = new ConnectionInfo();
                                client.mac = mac;
                                client.firstSeen = System.currentTimeMillis();
                                this.connectedClients.add(client);
                                added = true;
                            }
                        }
                    }
                }
            }
            boolean removed = false;
            // Walks backward so removing an entry does not shift the entries still to be checked.
            for (int i = this.connectedClients.size() - 1; i >= 0; i--) {
                boolean found = false;
                for (int j = 0; j < present.size(); j++) {
                    if (((String) present.get(j)).equals(((ConnectionInfo) this.connectedClients.get(i)).mac)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.connectedClients.remove(i);
                    removed = true;
                }
            }
            // The count and the two change flags let the service tell joins apart from departures.
            MyService.instance.onConnectionChanged(this.connectedClients.size(), added, removed);
        } catch (Exception e) {
        }
    }

    /**
     * An empty message means the start sequence finished; any other text ends the start with a
     * failure. busy is cleared in both cases.
     */
    public final void finishStart(String message) {
        if (TallalioUtils.debuggable) {
            try {
                // Only in debuggable builds is the system log cleared; failures are ignored.
                Runtime.getRuntime().exec("log" + logcatCommand + " -c").waitFor();
            } catch (Exception e) {
            }
        }
        if (message.length() > 0) {
            if (TallalioUtils.settingsActivity != null) {
                TallalioUtils.settingsActivity.updateToggle(3, false);
            }
            // A VPN is stopped only when a redirect target was configured.
            if (redirectTo.length() > 0) {
                VpnHelper.stopVpn();
            }
            if (this.receiverRegistered) {
                this.receiverRegistered = false;
                try {
                    TallalioUtils.getContext().unregisterReceiver(this.connectivityReceiver);
                } catch (Exception e) {
                }
            }
            ServerThread.quitLooper();
            // "hideErr" cancels the start without an alert, for callers that have already shown
            // their own message.
            if (!message.equals("hideErr")) {
                TallalioUtils.showAlertDialog("Fail to activate hotspot: " + message);
            }
        } else {
            // A pending mobile-data task means the upstream is not yet ready, so the summary says
            // it is still waiting.
            if (this.mobileDataTask != null) {
                TallalioUtils.setPrefSummary(3, "Hotspot On (Waiting for 3G...)");
            }
            if (TallalioUtils.getContext() != null) {
                // The wake lock is taken only when a context is available; the Wi-Fi lock is
                // always taken, and stopHotspot releases both.
                PowerManager pm = (PowerManager) TallalioUtils.getContext().getSystemService(Context.POWER_SERVICE);
                this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TallaLio");
                this.wakeLock.acquire();
            }
            this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TallaLio");
            this.wifiLock.acquire();
            scheduleTrafficPoll(true);
            // The service's Wi-Fi monitoring starts only when the hotspot came up through the
            // Wi-Fi AP API.
            if (useWifiApApi && apEnabled && MyService.instance != null) {
                MyService.instance.setWifiMonitorAsync(true);
            }
            if (MyService.instance != null) {
                MyService.instance.updateForeground(true);
            }
        }
        busy = false;
    }

    /**
     * Runs once per stop cycle. It sends the addon end broadcast and waits briefly for a traffic
     * report. It then posts an 8 s StopTimeoutWarning, clears clients and counters, cancels polls
     * and checks, and undoes NAT, tethering and the locks. Last, it runs the stop list.
     */
    public final void stopHotspot() {
        if (!stopping) {
            stopping = true;
            TallalioUtils.setPrefSummary(3, "Cleaning up...");
            Intent intent = new Intent("com.tallalio.addon.end");
            intent.putExtra("hashCode", TallalioUtils.newTimestampToken());
            TallalioUtils.getContext().sendBroadcast(intent);
            if (hasServerHashTag) {
                // The traffic report is waited for only when the server provided a hash tag.
                checkTrafficAndWait();
            }
            // Posted before the cleanup, so the warning still fires if finishStop has not run
            // within 8 s.
            this.handler.postDelayed(new StopTimeoutWarning(this), 8000L);
            this.connectedClients.clear();
            if (MyService.instance != null) {
                MyService.instance.onConnectionChanged(0, false, false);
            }
            if (MyService.instance != null) {
                MyService.instance.onTrafficUpdate(false, 0, 0);
            }
            scheduleTrafficPoll(false);
            // Removes the step check still queued from the start or stop sequence, so it cannot
            // run during cleanup.
            if (this.stepTask != null) {
                this.handler.removeCallbacks(this.stepTask);
            }
            if (this.mobileDataTask != null) {
                this.handler.removeCallbacks(this.mobileDataTask);
                this.mobileDataTask = null;
            }
            // NAT is turned off before tethering and forwarding are stopped.
            if (this.natEnabled) {
                setNatEnabled(false);
            }
            if (this.natCheckTask != null) {
                this.handler.removeCallbacks(this.natCheckTask);
                this.natCheckTask = null;
            }
            if (this.tetherStarted) {
                enableTethering(false);
            }
            if (this.wakeLock != null) {
                this.wakeLock.release();
                this.wakeLock = null;
            }
            if (this.wifiLock != null) {
                this.wifiLock.release();
                this.wifiLock = null;
            }
            // When startHotspot never built the lists, the access point is stopped directly and
            // the stop finishes at once.
            if (this.stopList == null) {
                stopAccessPoint();
                finishStop();
                return;
            }
            // Switches runNextStep from the start list to the stop list.
            this.stopIndex = 0;
            runNextStep();
        }
    }

    public final void scheduleNatCheck() {
        // Starts NAT readiness checks almost at once, 10 ms later.
        this.natCheckTask = new ReadyCheckRunnable(this);
        this.handler.postDelayed(this.natCheckTask, 10L);
    }

    final void runNextStep() {
        this.currentStep = null;
        // stopIndex -1 selects the start list. Running past the end of either list finishes that
        // phase instead of performing a step.
        if (this.stopIndex == -1) {
            if (this.startIndex >= this.startList.size()) {
                finishStart("");
                return;
            } else {
                // The summary shows the one-based step number, for example "Starting Hotspot...1"
                // for index 0.
                TallalioUtils.setPrefSummary(3, "Starting Hotspot..." + (this.startIndex + 1));
                this.currentStep = (StepState) this.startList.get(this.startIndex);
            }
        } else if (this.stopIndex >= this.stopList.size()) {
            finishStop();
            return;
        } else {
            TallalioUtils.setPrefSummary(3, "Stopping Hotspot..." + (this.stopIndex + 1));
            this.currentStep = (StepState) this.stopList.get(this.stopIndex);
        }
        char step = this.currentStep.step;
        if (step == this.stepWifiOn || step == this.stepWifiOnAlt) {
            // When Wi-Fi is already on, the wait drops to 1, which is 100 ms.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            } else {
                this.currentStep.delay = 1;
            }
        } else if (step == this.stepWifiOff || step == this.stepWifiOffUnrecorded) {
            // Only 'A' records the earlier Wi-Fi state for finishStop; 'U' turns Wi-Fi off without
            // recording.
            if (step == this.stepWifiOff) {
                this.wifiWasEnabled = wifiManager.isWifiEnabled();
            }
            wifiManager.setWifiEnabled(false);
        } else if (step == this.stepIfaceDown) {
            try {
                // Takes apIface down with setInterfaceDown on Ice Cream Sandwich or later, or by
                // saving a configuration with flags "[down]" before it; failure is ignored.
                if (TallalioUtils.isIceCreamSandwichOrLater()) {
                    networkManagement.getClass().getMethod("set" + interfaceLabel + "Down", String.class).invoke(networkManagement, apIface);
                } else {
                    Object config = networkManagement.getClass().getMethod("get" + interfaceLabel + "Config", String.class).invoke(networkManagement, apIface);
                    setPrivateField(config, String.valueOf(interfaceLower) + "Flags", "[down]");
                    networkManagement.getClass().getMethod("set" + interfaceLabel + "Config", String.class, Class.forName("android.net." + interfaceLabel + "Configuration")).invoke(networkManagement, apIface, config);
                }
            } catch (Exception e) {
            }
        } else if (step == this.stepDisconnectWifi) {
            // Nothing was disconnected, so the wait drops to 100 ms.
            if (disconnectWifiClients() == 0) {
                this.currentStep.delay = 1;
            }
            if (MyService.instance != null) {
                MyService.instance.setWifiMonitorAsync(true);
            }
        } else if (step == this.stepRequireNoWifi) {
            // The start stops with a message naming the SSID when this device is still associated
            // with a Wi-Fi network.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                finishStart("Please disconnect from " + wifiWord + " network " + wifiInfo.getSSID() + " first.");
                return;
            }
        } else if (step == this.stepStartAccessPoint || step == this.stepStartAccessPointTether) {
            // A failed start is retried once after a stop only when an earlier 'k' step set
            // stopFirst; any final failure ends the start.
            startingAccessPoint = true;
            String result = startAccessPoint();
            if (result.length() > 0 && this.stopFirst) {
                stopAccessPoint();
                result = startAccessPoint();
            }
            startingAccessPoint = false;
            if (result.length() > 0) {
                finishStart(result);
                return;
            }
            hotspotRunning = true;
            // 'd' also starts tethering on the configured DHCP range after the access point is up.
            if (step == this.stepStartAccessPointTether) {
                toggleTethering(true);
            }
            if (this.checkProcess) {
                checkHostapdRunning();
            }
        } else if (step == this.stepApStart) {
            useWifiApApi = true;
            String result = enableWifiAp();
            if (result.length() > 0) {
                finishStart(result);
                return;
            }
            // The 'E' step does not use scheduleStep; an ApPollRunnable polls from 3 s later
            // instead.
            scheduleWifiRetry();
            return;
        } else if (step == this.stepVpnPrompt) {
            // Each branch ends the step without scheduling a next one. An untrusted certificate
            // cancels the start silently and asks the activity to set it up, while a trusted one
            // asks for VPN permission. Both need the settings activity.
            if (!VpnHelper.isCertTrusted()) {
                if (TallalioUtils.settingsActivity == null) {
                    finishStart("Please open " + TallalioUtils.appLabel + " and try again.");
                    return;
                }
                finishStart("hideErr");
                TallalioUtils.settingsActivity.promptRedSetup();
                return;
            } else if (TallalioUtils.settingsActivity == null) {
                finishStart("Please open " + TallalioUtils.appLabel + " and try again.");
                return;
            } else {
                TallalioUtils.settingsActivity.promptVpn();
                return;
            }
        } else if (step == this.stepManualToggle) {
            // Applying apConfig through the service decides the mode: success clears manual mode,
            // failure turns it on, and the choice is stored in the preference.
            manualToggle = true;
            if (applyApConfig()) {
                manualMode = false;
                TallalioUtils.putBooleanPref("manualSettings", false, false);
            } else {
                manualMode = true;
                TallalioUtils.putBooleanPref("manualSettings", true, false);
            }
            if (TallalioUtils.settingsActivity != null) {
                TallalioUtils.settingsActivity.updateManualSettingsUI();
            }
        } else if (step == this.stepManualOn) {
            manualMode = true;
            TallalioUtils.putBooleanPref("manualSettings", true, false);
            if (TallalioUtils.settingsActivity != null) {
                TallalioUtils.settingsActivity.updateManualSettingsUI();
            }
        } else if (step == this.stepConnectivityReceiver) {
            this.receiverRegistered = true;
            // Listens for connectivity changes; finishStart and finishStop unregister it only
            // while receiverRegistered is true.
            TallalioUtils.getContext().registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (step == this.stepNoop) {
        } else {
            if (step == this.stepCheckHostapd) {
                // Only sets a flag; a later access-point start step checks for the process.
                this.checkProcess = true;
            } else if (step == this.stepFullScreen) {
                this.fullScreenMode = true;
                if (TallalioUtils.settingsActivity != null) {
                    TallalioUtils.settingsActivity.setFullScreen(true);
                }
            } else if (step == this.stepTether) {
                enableTethering(true);
            } else if (step == this.stepNatOff) {
                setNatEnabled(false);
            } else if (step == this.stepNatWait || step == this.stepNatWaitWimax) {
                if (step == this.stepNatWaitWimax) {
                    this.includeWimax = true;
                }
                if (!this.natEnabled) {
                    scheduleNatCheck();
                }
            } else if (step == this.stepWaitMobileData) {
                // Clearing startUptime makes checkMobileDataReady wait for a fresh upstream time;
                // the first check runs 5 s later.
                startUptime = 0L;
                this.mobileDataTask = new DelayedStateUpdateTask(this);
                this.handler.postDelayed(this.mobileDataTask, 5000L);
            } else if (step == this.stepMobileOn) {
                setMobileDataEnabled(true);
            } else if (step == this.stepMobileOff) {
                setMobileDataEnabled(false);
            } else if (step == this.stepBroadcastState) {
                this.wifiStateSent = true;
                Intent intent = new Intent(wifiStateAction);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The step value packs the new state in the tens digit and the previous state in the units digit.
                int state = this.currentStep.delay / 10;
                int oldState = this.currentStep.delay % 10;
                this.currentStep.delay = 0;
                // Values above 4 in either digit send nothing.
                if (state <= 4 && oldState <= 4) {
                    intent.putExtra(String.valueOf(wifiLower) + "_state", state);
                    intent.putExtra("previous_" + wifiLower + "_state", oldState);
                    TallalioUtils.getContext().sendBroadcast(intent);
                }
            } else if (step == this.stepCopyConfig) {
                WifiConfiguration config = null;
                try {
                    config = (WifiConfiguration) wifiService.getClass().getMethod("get" + wifiCapWord + apCap + "Configuration", new Class[0]).invoke(wifiService, new Object[0]);
                } catch (Exception e2) {
                }
                // Keeps the service's own AP configuration but copies the SSID, key and security
                // settings from apConfig into it, then uses the result as apConfig; if none is
                // returned, apConfig stays as it was.
                if (config != null) {
                    config.SSID = apConfig.SSID;
                    config.preSharedKey = apConfig.preSharedKey;
                    config.allowedKeyManagement = apConfig.allowedKeyManagement;
                    config.allowedAuthAlgorithms = apConfig.allowedAuthAlgorithms;
                    apConfig = config;
                }
            } else if (step == this.stepChannel) {
                try {
                    // setPrivateField swallows each failure, so every field that does not exist is
                    // skipped on its own.
                    setPrivateField(apConfig, "channelIndex", 6);
                    setPrivateField(apConfig, "dhcp_end_addr", "192.168.43.254");
                    setPrivateField(apConfig, "dhcp_start_addr", "192.168.43.2");
                    setPrivateField(apConfig, "wifi_ap_gateway", "192.168.43.1");
                    setPrivateField(apConfig, "frequency", 6);
                } catch (Exception e3) {
                }
            } else if (step == this.stepApProfile) {
                try {
                    // Reads the nested profile object mWifiApProfile; if it is missing,
                    // getPrivateField throws and the whole step is skipped.
                    Object apExtConfig = getPrivateField(apConfig, "m" + wifiCapWord + apCap + "Profile");
                    setPrivateField(apExtConfig, "SSID", apConfig.SSID);
                    setPrivateField(apExtConfig, "channel", 6);
                    setPrivateField(apExtConfig, String.valueOf(maxWord) + "Conns", 10);
                    setPrivateField(apExtConfig, String.valueOf(maxWord) + dhcpCap + "Clients", 10);
                    setPrivateField(apExtConfig, "dhcpEnable", 1);
                    // A non-empty password gives a WPA type, wpa2-psk on Jelly Bean or later and
                    // wpa-psk before; an empty one gives an open network with a null key.
                    if (apConfig.preSharedKey.length() > 0) {
                        setPrivateField(apExtConfig, "key", apConfig.preSharedKey);
                        if (TallalioUtils.isJellyBeanOrLater()) {
                            setPrivateField(apExtConfig, "secureType", "wpa2-psk");
                        } else {
                            setPrivateField(apExtConfig, "secureType", "wpa-psk");
                        }
                    } else {
                        setPrivateField(apExtConfig, "key", null);
                        setPrivateField(apExtConfig, "secureType", "open");
                    }
                    Method method = wifiService.getClass().getMethod("setWifiApConfig", WifiConfiguration.class);
                    // After the profile is filled in, apConfig is sent to setWifiApConfig.
                    if (method != null) {
                        method.invoke(wifiService, apConfig);
                    }
                } catch (Exception e4) {
                }
            } else if (step == this.stepDhcpSave) {
                if (!dhcpConfigSaved) {
                    try {
                        // An existing server configuration counts as saved, and no new one is
                        // written.
                        Object dhcpConfig = connectivityService.getClass().getMethod("get" + dhcpCap + "ServerConfiguration", new Class[0]).invoke(connectivityService, new Object[0]);
                        if (dhcpConfig != null) {
                            dhcpConfigSaved = true;
                        }
                        if (!dhcpConfigSaved) {
                            Class<?> configClass = Class.forName("android.net." + dhcpCap + "ServerConfiguration");
                            Method saveMethod = connectivityService.getClass().getMethod("save" + dhcpCap + "ServerConfiguration", configClass);
                            Object dhcpConfig2 = configClass.getConstructor(new Class[0]).newInstance(new Object[0]);
                            setPrivateField(dhcpConfig2, "sub" + netmaskWord, netmask);
                            setPrivateField(dhcpConfig2, "ipRange" + startWord, this.dhcpRange[0]);
                            setPrivateField(dhcpConfig2, "ipRange" + endWord, this.dhcpRange[1]);
                            setPrivateField(dhcpConfig2, "local" + ipCap, this.localIp);
                            setPrivateField(dhcpConfig2, "lease" + timeWord, 120);
                            setPrivateField(dhcpConfig2, "max" + clientWord, 100);
                            setPrivateField(dhcpConfig2, "dhcp" + enableCap, true);
                            saveMethod.invoke(connectivityService, dhcpConfig2);
                            dhcpConfigSaved = true;
                        }
                    } catch (Exception e5) {
                    }
                }
            } else if (step == this.stepConfigureInterface) {
                // Uses localIp as enableTethering last left it, which can be the .42 gateway.
                configureInterface();
                applyDnsServers();
            } else if (step == this.stepStopFirst) {
                this.stopFirst = true;
            } else if (step == this.stepRestartPending) {
                this.restartPending = true;
            } else if (step == this.stepStopAp) {
                stopAccessPoint();
                hotspotRunning = false;
                // The closing broadcast, state 1 after previous 3, is sent only when the start
                // sequence sent a state broadcast.
                if (this.wifiStateSent) {
                    Intent intent2 = new Intent(wifiStateAction);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.putExtra(String.valueOf(wifiLower) + "_state", 1);
                    intent2.putExtra("previous_" + wifiLower + "_state", 3);
                    TallalioUtils.getContext().sendBroadcast(intent2);
                }
            } else if (step == this.stepDisableAp) {
                disableWifiAp();
                hotspotRunning = false;
            } else if (step == this.stepUntether) {
                enableTethering(false);
            }
        }
        // Every step that did not return above posts its follow-up check after delay × 100 ms.
        scheduleStep(step, this.currentStep.delay);
    }

    /**
     * Calls enableNat or disableNat with tetherIface and then upstreamIface; natEnabled changes
     * only when the call succeeds.
     */
    public final boolean setNatEnabled(boolean enable) {
        try {
            Method method;
            if (enable) {
                method = networkManagement.getClass().getMethod(String.valueOf(enableWord) + "Nat", String.class, String.class);
            } else {
                method = networkManagement.getClass().getMethod(String.valueOf(disableWord) + "Nat", String.class, String.class);
            }
            method.invoke(networkManagement, tetherIface, upstreamIface);
            this.natEnabled = enable;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void postVpnStatus(String status) {
        // Posts the status to the handler thread rather than handling it on the caller's thread.
        this.handler.post(new VpnStatusRunnable(this, status));
    }

    final void scheduleWifiRetry() {
        // Each AP poll sequence starts its retry count from 0, and its task is kept in stepTask so
        // a stop can remove it.
        this.retryCount = 0;
        this.stepTask = new ApPollRunnable(this);
        this.handler.postDelayed(this.stepTask, 3000L);
    }

    public final void startHotspot() {
        TallalioUtils.setPrefSummary(3, "Starting Hotspot...");
        // Example: "A05B10_R03" gives start steps A and B and stop step R. A trailing empty part,
        // as in "A05_", is dropped by split and fails the two-part check.
        String[] parts = responseParts.split("_");
        if (parts.length != 2) {
            TallalioUtils.showAlertDialog("Reponse Parts error");
            finishStart("hideErr");
            return;
        } else {
            this.startList = parseStepList(parts[0]);
            this.stopList = parseStepList(parts[1]);
        }
        // Both lists must hold at least one step, or the start fails at once.
        if (this.startList.size() == 0 || this.stopList.size() == 0) {
            finishStart("Unknown Error");
            return;
        }
        // Flags left from an earlier run are reset, and manual mode is also cleared in the stored
        // preference.
        apEnabled = false;
        manualToggle = false;
        manualMode = false;
        TallalioUtils.putBooleanPref("manualSettings", false, false);
        // The addon is checked and sent its start broadcast only when packageName equals the
        // product's own name.
        if (TallalioUtils.packageName.equals("TallaLio")) {
            this.hasAddon = TallalioUtils.hasAddon();
            if (this.hasAddon) {
                Intent intent = new Intent("com.tallalio.addon.start");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("hashCode", TallalioUtils.newTimestampToken());
                TallalioUtils.getContext().sendBroadcast(intent);
            }
        }
        log = "";
        if (!TallalioUtils.debuggable) {
            dumpHashLog();
        }
        // A fresh configuration is built for each start from the stored SSID and password.
        apConfig = new WifiConfiguration();
        apConfig.SSID = TallalioUtils.getStringPref("pref_hotspot_ssid", true);
        apConfig.preSharedKey = TallalioUtils.getStringPref("pref_hotspot_password", true);
        // With a password, key-management bit 4 is set on Ice Cream Sandwich or later and bit 1
        // before it, and auth bit 1 is set; without one, only bit 0 is set.
        if (apConfig.preSharedKey.length() > 0) {
            if (TallalioUtils.isIceCreamSandwichOrLater()) {
                apConfig.allowedKeyManagement.set(4);
            } else {
                apConfig.allowedKeyManagement.set(1);
            }
            apConfig.allowedAuthAlgorithms.set(1);
        } else {
            apConfig.allowedKeyManagement.set(0);
        }
        this.startIndex = 0;
        // stopIndex -1 makes runNextStep work through startList.
        this.stopIndex = -1;
        this.wifiWasEnabled = false;
        runNextStep();
    }

    public final void finishStop() {
        if (MyService.instance != null) {
            MyService.instance.updateForeground(false);
        }
        // Wi-Fi is turned back on only when step 'A' saw it enabled and the AP API was in use.
        if (this.wifiWasEnabled && useWifiApApi) {
            wifiManager.setWifiEnabled(true);
        }
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            try {
                TallalioUtils.getContext().unregisterReceiver(this.connectivityReceiver);
            } catch (Exception e) {
            }
        }
        if (this.fullScreenMode) {
            this.fullScreenMode = false;
            if (TallalioUtils.settingsActivity != null) {
                TallalioUtils.settingsActivity.setFullScreen(false);
            }
        }
        // The server looper is stopped and the toggle reset on both the normal and the direct stop
        // path.
        ServerThread.quitLooper();
        if (TallalioUtils.settingsActivity != null) {
            TallalioUtils.settingsActivity.updateToggle(3, false);
        }
        // Cleared last, so a new stopHotspot call is accepted only after cleanup is done.
        stopping = false;
    }

    // Each step is one command character followed by a two-digit number.
    private static List parseStepList(String command) {
        List steps = new ArrayList();
        StepState step = null;
        int i = 0;
        while (true) {
            if (i >= command.length()) {
                return steps;
            }
            step = new StepState();
            step.step = command.charAt(i);
            // substring(i + 1, i + 3) takes exactly the two characters after the step character.
            String delayString = command.substring(i + 1, i + 3);
            i += 3;
            // Example: "05" gives 5, which scheduleStep turns into a 500 ms wait.
            step.delay = Integer.valueOf(delayString).intValue();
            steps.add(step);
        }
    }
}
