/*
 * Talks to the remote server and runs the backend thread that owns the hotspot controller.
 * requestMap builds device parameters, sends them through sendRequest and parses the decoded
 * reply, showing any prompt or error. run publishes the thread and its handler as instance and
 * loops until quitLooper posts a LooperQuitter. stopHotspot posts work to that same handler.
 */
package com.tallalio;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ServerThread extends Thread {
    
    /**
     * Set in run once the handler exists and cleared after the loop ends. While it is null no
     * backend is running, and stopHotspot then takes its direct path.
     */
    public static ServerThread instance = null;
    public static String scriptExtension = ".php";
    public Handler handler = null;
    public HotspotController controller = null;
    
    /**
     * Builds /tallalio/<productName>/<page><extension> and sends params Base64-encoded, then
     * URL-encoded, as the single p argument. It returns the Base64-decoded reply or an empty
     * string. offlineMode is set before each recursive call, so it retries at most once.
     */
    private static String sendRequest(String page, String params) {
        String path = "/tallalio/" + TallalioUtils.productName + "/" + page + scriptExtension;
        String response = "";
        try {
            String encoded = Base64.encodeToString(params.getBytes(), Base64.DEFAULT);
            String escaped = URLEncoder.encode(encoded, "utf-8");
            path = path + "?p=" + escaped;
            response = TallalioUtils.fetchRawResponse(path);
        } catch (IOException e) {
            TallalioUtils.showAlertDialog("Internet Error:" + e.toString());
        }
        if (response.length() > 0) {
            // Retry once in offline mode on a gateway error
            if (!TallalioUtils.offlineMode && response.contains("Error 502")) {
                TallalioUtils.offlineMode = true;
                return sendRequest(page, params);
            }
            try {
                // A reply that is not valid Base64 is reported and shown, and the caller gets an
                // empty string.
                byte[] bytes = Base64.decode(response, Base64.DEFAULT);
                return new String(bytes);
            } catch (Exception e) {
                TallalioUtils.sendUsageReport("decode", path + "~" + response);
                TallalioUtils.showAlertDialog("Fail to decode: " + response);
                return "";
            }
        }
        String operatorName = HotspotController.telephonyManager.getNetworkOperatorName();
        // Retry once in offline mode on these carriers
        if (!TallalioUtils.offlineMode && operatorName != null
                && (operatorName.equalsIgnoreCase("T-Mobile") || operatorName.equalsIgnoreCase("MetroPCS"))) {
            TallalioUtils.offlineMode = true;
            return sendRequest(page, params);
        }
        TallalioUtils.showAlertDialog("Internet not detected on your phone. Please make sure you have good data service and try again.");
        return "";
    }
    
    /**
     * Joins device fields as URL-encoded key=value pairs. With full false it sends only carrier
     * and build fields, as getPurchaseUrl uses it; with full true it adds interface, hash, usage
     * and version data. HashMap order is unspecified, so pair order may vary.
     */
    private static String buildParams(boolean full) {
        HashMap params = new HashMap();
        if (full) {
            params.put("iface", HotspotController.apIface);
            params.put("iface" + HotspotController.apWord + "Stock", HotspotController.tetherableRegexes);
            params.put("hashCode", TallalioUtils.getStringPref("pref_user_hash_code", false));
            int installDay = TallalioUtils.getIntPref("anzhuangri");
            int today = TallalioUtils.daysSinceEpoch();
            int daysInstalled = today - installDay;
            // The stored day is reset when it is unset or later than today. For example, a stored
            // 19000 with today 18990 gives -10, so it becomes 18990 and the days count becomes 0.
            if ((installDay == 0) || (daysInstalled < 0)) {
                TallalioUtils.putIntPref("anzhuangri", today);
                daysInstalled = 0;
            }
            int dailyCount;
            // The xia2 count is cleared whenever the stored shiyongri day differs from today, so
            // it only carries over within one day.
            if (TallalioUtils.getIntPref("shiyongri") != today) {
                TallalioUtils.putIntPref("shiyongri", today);
                TallalioUtils.putIntPref("xia2", 0);
                dailyCount = 0;
            } else {
                dailyCount = TallalioUtils.getIntPref("xia2");
            }
            // Fields are joined with underscores. For example, level 1, 5 days and count 2 give
            // "1_5_2_", followed by pref_ck, the package name, 1 or 0 for debuggable, and the
            // serial.
            String str1 = TallalioUtils.licenseLevel + "_" + daysInstalled + "_" + dailyCount;
            String str2 = str1 + "_" + TallalioUtils.getStringPref("pref_ck", false);
            String str3 = str2 + "_" + TallalioUtils.packageName;
            params.put("hashTag", str3 + "_" + (TallalioUtils.debuggable ? 1 : 0) + "_" + TallalioUtils.deviceSerial);
            try {
                params.put("verionName", TallalioUtils.versionName);
                params.put("versionCode", String.valueOf(TallalioUtils.versionCode));
            } catch (Exception e) {
            }
        }
        String operatorName = HotspotController.telephonyManager.getNetworkOperatorName();
        if (operatorName != null) {
            params.put("carrier", operatorName);
            if (full) {
                params.put("gsm", HotspotController.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ? "1" : "0");
            }
        }
        params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("model", Build.MODEL);
        if (full) {
            params.put("product", Build.PRODUCT);
            params.put("buildNumber", Build.DISPLAY);
            params.put("osRelease", Build.VERSION.RELEASE);
        }
        Iterator iterator = params.keySet().iterator();
        String query = "";
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                // A value whose encoding throws is skipped, and the loop continues.
                query = query + "&" + key + "=" + URLEncoder.encode((String) params.get(key), "utf-8");
            } catch (Exception e) {
            }
        }
        // Drops the leading "&", so "&model=X&osVersion=19" becomes "model=X&osVersion=19".
        return query.substring(1);
    }
    
    /**
     * Returns the parsed map only when errCode is "0". It returns null for an empty reply, a
     * missing errCode or any other code. A prompt or errMsg dialog is shown whatever the code, and
     * prompt takes precedence.
     */
    public static Map requestMap(String page) {
        String params = buildParams(true);
        String response = sendRequest(page, params);
        if (response.length() == 0) {
            return null;
        }
        Map result = TallalioUtils.parseQuery(response);
        String errCode = (String) result.get("errCode");
        if (errCode == null) {
            TallalioUtils.showAlertDialog("Bad Internet Connection. Please try again later.");
            return null;
        }
        String prompt = (String) result.get("prompt");
        if (prompt != null) {
            String postPromptUrl = (String) result.get("postPromptUrl");
            String ok = (String) result.get("ok");
            String cancel = (String) result.get("cancel");
            TallalioUtils.showMessageDialog(prompt, postPromptUrl, ok, cancel);
        } else {
            String errMsg = (String) result.get("errMsg");
            if (errMsg != null) {
                TallalioUtils.showAlertDialog(errMsg);
            }
        }
        if (!errCode.equals("0")) {
            return null;
        }
        return result;
    }
    
    /**
     * Needs a running backend, since instance is dereferenced. The posted LooperQuitter ends
     * Looper.loop in run, and run then clears the shared state.
     */
    public static void quitLooper() {
        instance.handler.post(new LooperQuitter());
    }
    
    public static void startBackend() {
        new ServerThread().start();
    }
    
    /**
     * With no backend thread, it stops a running hotspot directly and resets toggle 3. Otherwise
     * it turns off the Wi-Fi monitor and lets the backend thread stop its own controller.
     */
    public static void stopHotspot() {
        if (instance == null) {
            TallalioUtils.showAlertDialog("Warning: Hotspot not started by Tetherly. Stopping anyway.");
            if (HotspotController.isHotspotRunning()) {
                if (HotspotController.useWifiApApi) {
                    HotspotController.disableWifiAp();
                } else {
                    String error = HotspotController.stopAccessPoint();
                    if (error.length() > 0) {
                        TallalioUtils.showAlertDialog(error);
                    } else {
                        HotspotController.wifiManager.setWifiEnabled(false);
                    }
                }
            }
            if (TallalioUtils.settingsActivity != null) {
                TallalioUtils.settingsActivity.updateToggle(3, false);
            }
        } else {
            MyService.instance.setWifiMonitorAsync(false);
            // The stop is posted rather than called, so it runs on the thread that created the
            // controller.
            instance.handler.post(new BackendDisposer());
        }
    }
    
    /**
     * Replaces each "##" in the stored or default URL with the short parameter set, Base64-encoded
     * and then URL-encoded. A URL without "##" is returned unchanged.
     */
    public static String getPurchaseUrl() {
        String url = TallalioUtils.getStringPref("pref_purchase_url", false);
        if (url.length() == 0) {
            url = "market://details?id=com.tallalio.key";
        }
        String params = buildParams(false);
        String encoded = Base64.encodeToString(params.getBytes(), Base64.DEFAULT);
        try {
            encoded = URLEncoder.encode(encoded, "utf-8");
        } catch (Exception e) {
        }
        return url.replace("##", encoded);
    }
    
    @Override
    public final void run() {
        // instance is published once the handler exists, so another thread can post to it.
        Looper.prepare();
        this.handler = new Handler();
        instance = this;
        this.controller = new HotspotController();
        HotspotController.busy = true;
        this.controller.startHotspot();
        // Blocks until the looper is quit. The cleanup below then clears instance and stops the
        // service.
        Looper.loop();
        this.controller = null;
        instance = null;
        if (MyService.instance != null) {
            MyService.instance.stopAsync();
        }
    }
}
