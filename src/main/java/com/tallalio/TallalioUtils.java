/*
 * Holds process-wide static state and helpers shared across the program: app and version info,
 * license level, the current settings activity and a main-thread handler for dialogs, preference
 * access, byte and address conversions, and plain HTTP fetches. getContext picks the settings
 * activity, then the running service, then the application context, and most helpers depend on it,
 * returning defaults when it is null. Dialog helpers set dialogShowing and post a task to
 * mainHandler; that task clears the flag after showing. Fetches try the primary host over a raw
 * socket and fall back to the backup host through an HTTP client.
 */
package com.tallalio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

public final class TallalioUtils {

	/**
	 * Both host names are built in the static block from buildType.
	 */
	private static String primaryHost;
	private static String backupHost;

	public static boolean debuggable = false;

	public static boolean fromAndroidMarket = false;

	public static int versionCode = 0;
	public static String versionName = "";

	public static int portVersion = 0;
	public static String packageName = "";

	public static String appLabel = "";
	public static String deviceSerial = "";

	public static boolean pendingSetup = false;

	public static boolean loggingEnabled = true;

	public static boolean offlineMode = false;

	public static boolean purchaseChecked = false;

	public static Resources resources = null;

	/**
	 * Starts at 0; checkLicense and storeHash set it to 5, 10, 40 or 60.
	 */
	public static int licenseLevel = 0;

	public static boolean restartPending = false;

	public static HotspotSettings settingsActivity = null;

	/**
	 * True while a dialog task is queued; the show helpers drop new requests until the task clears
	 * it.
	 */
	public static boolean dialogShowing = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 */
	public static Handler mainHandler = new Handler();

	public static String launchedFromKey = "launchedFrom";

	public static String lastError = "";

	public static String buildType = "dev";
	public static String productName = "pdanet";

	public static Context appContext = null;

	static {
		primaryHost = buildType + ".tethering.example";
		backupHost = buildType + "2.tethering.example";
	}

	public static boolean needsRefresh = true;
	public static boolean refreshing = false;

	/**
	 * Expects names like "R.layout.main": the type is the text from index 2 up to the last dot,
	 * and the name follows it, so this looks up type "layout", name "main". The name needs a dot
	 * after index 2.
	 */
	public static int getResourceId(String resName) {
		if (resources == null)
			resources = getContext().getResources();

		int divIndex = resName.lastIndexOf(".");
		String resType = resName.substring(2, divIndex);
		resName = resName.substring(divIndex + 1);

		return resources.getIdentifier(resName, resType, getContext().getPackageName());
	}

	/**
	 * Reads the first four bytes as a little-endian int; for example, {10,0,0,1} gives 0x0100000A.
	 * Arrays shorter than four bytes, including empty ones, give 0.
	 */
	public static int bytesToInt(byte[] b) {
		if (b.length >= 4)
			return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | (b[3] << 24);
		else
			return 0;
	}

	/**
	 * Can return null when none of the three is set.
	 */
	public static Context getContext() {
		return (settingsActivity != null ? settingsActivity
				: (MyService.instance != null ? MyService.instance : appContext));
	}

	/**
	 * Fetches a system service binder through the hidden ServiceManager by reflection, finds the
	 * nested class named Stub in className, and calls its asInterface on the binder. Any
	 * reflection failure, or no Stub class, yields null.
	 */
	public static Object getServiceProxy(String serviceName, String className) {
		Object proxy = null;

		try {
			Class<?> c = Class.forName("android.os.ServiceManager");
			Method m = c.getMethod("getService", String.class);

			IBinder b = (IBinder) m.invoke(null, serviceName);

			Class<?> serviceStub = null;
			Class<?>[] classList = Class.forName(className).getDeclaredClasses();

			for (Class<?> stub : classList)
				if (stub.getSimpleName().equals("Stub")) {
					serviceStub = stub;
					break;
				}

			if (serviceStub != null) {
				m = serviceStub.getDeclaredMethod("asInterface", Class.forName("android.os.IBinder"));

				proxy = m.invoke(null, b);
			}
		} catch (Exception e) {
		}

		return proxy;
	}

	/**
	 * Prints the low byte first, matching bytesToInt; for example, 0x0100000A gives 10.0.0.1.
	 */
	public static String ipToString(int ip) {
		return String.valueOf(ip & 0xff) + '.'
				+ ((ip >> 8) & 0xff) + '.'
				+ ((ip >> 16) & 0xff) + '.'
				+ ((ip >> 24) & 0xff);
	}

	/**
	 * shared selects between the two preference files; a missing key or a missing context gives an
	 * empty string.
	 */
	public static String getStringPref(String prefName, boolean shared) {
		Context context = TallalioUtils.getContext();
		if (context == null)
			return "";

		return context.getSharedPreferences(
				(shared ? "Hotspot" : "Tallalio"), Context.MODE_PRIVATE).getString(prefName, "");
	}

	public static void setPrefSummary(int modeId, String summary) {
		if (settingsActivity != null)
			settingsActivity.updateSummary(MyService.getModeText(modeId, "pref"), summary);
	}

	/**
	 * Writes to the same file that getIntPref reads; commit writes synchronously.
	 */
	public static void putIntPref(String prefName, int value) {
		Context context = TallalioUtils.getContext();
		if (context == null)
			return;

		SharedPreferences.Editor ed = context.getSharedPreferences(
				"TallaLio", Context.MODE_PRIVATE).edit();
		ed.putInt(prefName, value);
		ed.commit();
	}

	/**
	 * Drops the request if a dialog is already queued or there is no settings activity; the flag
	 * is set before posting, so a second call made before the task runs is dropped.
	 */
	public static void showMessageDialog(String message, String url,
			String okButton, String cancelButton) {
		if (TallalioUtils.dialogShowing || settingsActivity == null)
			return;

		// show the dialog on the main thread
		dialogShowing = true;
		mainHandler.post(new MessageDialogTask(message, okButton, url, cancelButton));
	}

	public static void putStringPref(String prefName, String value, boolean shared) {
		Context context = TallalioUtils.getContext();
		if (context == null)
			return;

		SharedPreferences.Editor ed = context.getSharedPreferences(
				(shared ? "Hotspot" : "Tallalio"), Context.MODE_PRIVATE)
				.edit();
		ed.putString(prefName, value);
		ed.commit();
	}

	public static void putBooleanPref(String prefName, boolean value, boolean shared) {
		Context context = TallalioUtils.getContext();
		if (context == null)
			return;

		SharedPreferences.Editor ed = context.getSharedPreferences(
				(shared ? "Hotspot" : "Tallalio"), Context.MODE_PRIVATE).edit();
		ed.putBoolean(prefName, value);
		ed.commit();
	}

	/**
	 * Swaps byte order; for example, 0x0A000001 becomes 0x0100000A.
	 */
	public static int reverseBytes(int i) {
		return (i >> 24) & 0xff | ((i >> 8) & 0xff00) | (i << 8) & 0xff0000 | (i << 24);
	}

	/**
	 * Returns the installed version code, or 0 if the package is missing or older than minVersion;
	 * a minVersion of 0 accepts any version.
	 */
	public static int getPackageVersion(String pkgName, int minVersion) {
		// return the version code
		PackageInfo pkgInfo = null;

		try {
			pkgInfo = getContext().getPackageManager().getPackageInfo(pkgName, 0);
		} catch (Exception e) {
			// pass through
		}

		if (pkgInfo != null
				&& (minVersion == 0 || pkgInfo.versionCode >= minVersion))
			return pkgInfo.versionCode;
		else
			return 0;
	}

	/**
	 * Runs once, since a non-zero versionCode means an earlier call got that far, and it requires
	 * getContext to be non-null. It fills the package name, debug flag, version, the portVersion
	 * and androidMarket metadata and the label. From API 10 on it also reads a device serial,
	 * falling back to the Android ID. An exception partway leaves the later fields at their
	 * defaults.
	 */
	public static void initAppInfo() {
		if (versionCode != 0)
			return;

		debuggable = false;
		Context context = TallalioUtils.getContext();
		packageName = context.getPackageName();
		final PackageManager pm = context.getPackageManager();

		try {
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0)
				debuggable = true;

			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;

			ApplicationInfo app = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			portVersion = app.metaData.getInt("portVersion");

			appLabel = context.getString(app.labelRes);

			fromAndroidMarket = app.metaData.getBoolean("androidMarket");

			if (TallalioUtils.isGingerbreadOrLater()) {
				// append hardware serial
				if (Build.SERIAL != null && Build.SERIAL.length() > 0)
					deviceSerial = Build.SERIAL;
				else
					// using android id as alternative
					deviceSerial = Settings.Secure.getString(
							context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Same queuing rule as showMessageDialog, with a single OK button.
	 */
	public static void showAlertDialog(String message) {
		if (TallalioUtils.dialogShowing || settingsActivity == null)
			return;

		// show the dialog on the main thread
		dialogShowing = true;
		mainHandler.post(new ErrorDialogTask(message));
	}

	/**
	 * The report runs on its own thread, so the caller does not wait on the network.
	 */
	public static void sendUsageReport(String aspect, String description) {
		(new UsageReportThread(aspect, description)).start();
	}

	public static boolean getBooleanPref(String prefName, boolean shared) {
		Context context = TallalioUtils.getContext();
		if (context == null)
			return false;

		return context.getSharedPreferences(
				(shared ? "Hotspot" : "Tallalio"), Context.MODE_PRIVATE).getBoolean(prefName, false);
	}

	/**
	 * Returns the first resolved address as an int through bytesToInt, or 0 if the lookup fails.
	 */
	public static int resolveIpv4(String host) {
		InetAddress address = null;

		try {
			address = InetAddress.getByName(host);
		} catch (Exception e) {
			// pass through
		}

		return address != null ? bytesToInt(address.getAddress())
				: 0;
	}

	/**
	 * Examples: 999 gives "999", 12345 gives "12K", 1234567 gives "1.23M", 1050000 gives "1.05M",
	 * 12345678 gives "12.3M" and 123456789 gives "123M".
	 */
	public static String formatCount(int count) {
		String result = "";

		if (count < 1000)
			result = String.valueOf(count);
		else if (count < 1000000)
			result = String.valueOf(count / 1000) + "K";
		else if (count < 10000000) {
			// Two decimal places in millions: 234567 / 10000 = 23, and values under 10 get a
			// leading zero.
			int decPart = count % 1000000 / 10000;
			result = String.valueOf(count / 1000000) + (decPart < 10 ? ".0" : ".")
					+ String.valueOf(decPart) + "M";
		} else if (count < 100000000) {
			int decPart = count % 1000000 / 100000;
			result = String.valueOf(count / 1000000) + "." + String.valueOf(decPart) + "M";
		} else
			result = String.valueOf(count / 1000000) + "M";

		return result;
	}

	/**
	 * Moves each char one code unit up when isPlus is true and down otherwise, so "ab" becomes
	 * "bc" and back; storeHash and checkLicense use the two directions.
	 */
	public static String shiftChars(String source, boolean isPlus) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < source.length(); ++i)
			sb.append((char) (isPlus ? source.charAt(i) + 1 : source
					.charAt(i) - 1));

		return sb.toString();
	}

	public static void resetFlags() {
		needsRefresh = true;
		refreshing = false;
	}

	/**
	 * Returns 0 without a context or when the key is absent.
	 */
	public static int getIntPref(String prefName) {
		Context context = TallalioUtils.getContext();
		return context != null ? context.getSharedPreferences("TallaLio", Context.MODE_PRIVATE)
				.getInt(prefName, 0)
				: 0;
	}

	/**
	 * Before API 19 the agent string comes from a WebView built on the settings activity; from 19
	 * on, WebSettings.getDefaultUserAgent is called by reflection. Any failure keeps the fixed
	 * default.
	 */
	public static String getUserAgent() {
		String ua = "Mozilla/5.0 (en-us)";
		try {
			final int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion < 19)
				ua = (new WebView(settingsActivity)).getSettings().getUserAgentString();
			else
				ua = (String) WebSettings.class.getMethod("getDefaultUserAgent", Context.class).invoke(null,
						TallalioUtils.getContext());
		} catch (Exception e) {
		}

		return ua;
	}

	/**
	 * NEW_TASK lets the launch start from a non-activity context; a missing launch intent or a
	 * start failure is swallowed.
	 */
	public static void launchPackage(String pkgName) {
		try {
			Intent launchIntent = getContext()
					.getPackageManager().getLaunchIntentForPackage(pkgName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getContext().startActivity(launchIntent);
		} catch (Exception e) {
		}
	}

	public static boolean isIceCreamSandwichOrLater() {
		return getSdkVersion() >= 14;
	}

	/**
	 * Sends a hand-built HTTP/1.1 GET to the first IPv4 address of the primary host on port 80 and
	 * returns the text after the first blank line. Offline mode, a stored user hash, a failed
	 * lookup or a failed connect send the request to fetchFromBackup instead. Errors after the
	 * connect return an empty string.
	 */
	public static String fetchRawResponse(String uri) {
		// use the backup host when offline or a user hash is stored
		if (offlineMode || getStringPref("pref_user_hash_code", false).length() > 0)
			return fetchFromBackup(uri);

		String data = "";

		try {
			int ip = resolveFirstIpv4(primaryHost);
			if (ip == 0)
				return fetchFromBackup(uri);

			Socket socket = null;
			try {
				socket = new Socket(ipToString(ip), 80);
			} catch (Exception e) {
				return fetchFromBackup(uri);
			}

			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();

			try {
				String request = "GET "
						+ uri
						+ " HTTP/1.1\r\nHost: "
						+ primaryHost
						+ "\r\nConnection: Close\r\nContent-length: 0\r\n\r\n";
				os.write(request.getBytes(), 0, request.length());
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int byteRead;
				// Reads until the server closes the stream, which the Connection: Close header
				// asks for.
				while ((byteRead = is.read(buf, 0, 4096)) > 0)
					received.write(buf, 0, byteRead);
				if (received.size() > 0) {
					data = received.toString();
					int idx = data.indexOf("\r\n\r\n");
					// Without the separator, the whole reply, headers included, is returned.
					if (idx > 0)
						data = data.substring(idx + 4);
				}
			} catch (Exception e) {
				data = "";
			} finally {
				// Closing in finally releases the socket on read errors too.
				is.close();
				os.close();
				socket.close();
			}
		} catch (Exception e) {
			data = "";
		}

		return data;
	}

	public static boolean isJellyBeanOrLater() {
		return getSdkVersion() >= 16;
	}

	/**
	 * uri must begin with a slash, since it is appended right after the host.
	 */
	public static String fetchFromBackup(String uri) {
		return httpGet("http://" + backupHost + uri);
	}

	public static boolean isGingerbreadOrLater() {
		return getSdkVersion() >= 10;
	}

	/**
	 * Follows redirects and returns the body whatever the status code; any exception gives an
	 * empty string.
	 */
	public static String httpGet(String url) {
		String response = "";

		try {
			// Create a new HttpClient and Get Header
			BasicHttpParams params = new BasicHttpParams();
			HttpClientParams.setRedirecting(params, true);
			DefaultHttpClient httpclient = new DefaultHttpClient(params);
			HttpGet httpget = new HttpGet(url);

			httpget.setHeader("Connection", "Close");

			// Execute response and get entity (the output)
			response = EntityUtils.toString(httpclient.execute(httpget).getEntity());

		} catch (Exception e) {
			response = "";
		}

		return response;
	}

	/**
	 * True when the first add-on is at version 1902 or later, or when the second is installed at
	 * any version.
	 */
	public static boolean hasAddon() {
		return getPackageVersion("com.tallalio.addon", 1902) > 0
				|| getPackageVersion("com.tallalio.addon2", 0) > 0;
	}

	/**
	 * Encodes the current time, rotated right by 7 bits, in base 29; isRecentToken undoes both
	 * steps.
	 */
	public static String newTimestampToken() {
		return Long.toString(Long.rotateRight(System.currentTimeMillis(), 7), 29);
	}

	/**
	 * Accepts tokens up to 20 seconds old; future times, null and unparsable text give false.
	 */
	public static boolean isRecentToken(String token) {
		try {
			long timestamp = Long.rotateLeft(Long.parseLong(token, 29), 7);
			long msElapsed = System.currentTimeMillis() - timestamp;
			if (msElapsed >= 0 && msElapsed < 20000)
				return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Whole UTC days since 1970; for example, 86,400,000 ms gives 1.
	 */
	public static int daysSinceEpoch() {
		return ((int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000)));
	}

	/**
	 * Unlike resolveIpv4, this skips non-IPv4 entries; it returns 0 if the lookup fails or if no
	 * entry is IPv4.
	 */
	public static int resolveFirstIpv4(String host) {
		InetAddress[] addrList = null;
		try {
			addrList = InetAddress.getAllByName(host);
		} catch (Exception e) {
			return 0;
		}

		for (InetAddress address : addrList)
			if (address instanceof Inet4Address)
				return bytesToInt((address).getAddress());

		return 0;
	}

	/**
	 * Level 60 comes from an earlier 60 or from a stored 4-character hash that passes isValidHash
	 * once shifted back. Below 50, with no key package installed the level becomes 10. With the
	 * key package installed and a level below 40, a positive stored retry count is spent to grant
	 * 40, otherwise the level is 5, and a broadcast carrying a fresh timestamp token is sent to
	 * the key package. The settings label is refreshed at the end.
	 */
	public static void checkLicense() {
		boolean hasPosden = licenseLevel >= 60;

		if (!hasPosden) {
			String currentHash = TallalioUtils.getStringPref("pnhash", false);
			hasPosden = currentHash.length() == 4
					&& isValidHash(shiftChars(currentHash, false));
		}

		if (hasPosden) {
			licenseLevel = 60;
		}

		if (licenseLevel < 50) {
			if (getContext() == null)	// context not ready
				return;

			if (getPackageVersion("com.tallalio.key", 0) == 0) {
				licenseLevel = 10;	// tallalio key not installed: free version
			} else if (licenseLevel < 40) {
				int retry = getIntPref("pref_retry");
				if (retry > 0) {
					--retry;
					putIntPref("pref_retry", retry);
					licenseLevel = 40;
				} else
					licenseLevel = 5;

				Intent intent = new Intent("com.tallalio.key.init");
				// Lets the broadcast reach the key package even if it has not been started yet.
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("hashCode", newTimestampToken());
				TallalioUtils.getContext().sendBroadcast(intent);
			}
		}

		if (settingsActivity != null)
			settingsActivity.updatePurchaseLabel();
	}

	/**
	 * The hash is stored shifted up one code unit; checkLicense shifts it back before checking it.
	 */
	public static void storeHash(String hash) {
		licenseLevel = 60;
		putStringPref("pnhash", shiftChars(hash, true), false);

		if (settingsActivity != null)
			settingsActivity.updatePurchaseLabel();
	}

	/**
	 * Splits on "&" and on the first "=", URL-decoding values but not keys. A pair with no "=" or
	 * an empty key is dropped, and a repeated key keeps its last value; for example, "a=1&b=x%20y"
	 * gives a→"1" and b→"x y".
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();

		for (String param: query.split("&")) {
			int splitterPos = param.indexOf('=');
			if (splitterPos > 0)
				params.put(param.substring(0, splitterPos),
						URLDecoder.decode(param.substring(splitterPos + 1)));
		}

		return params;
	}

	/**
	 * A connecting network counts as available; any exception gives false.
	 */
	public static boolean isNetworkAvailable() {
		try {

			NetworkInfo activeNetworkInfo = HotspotController.connectivityManager.getActiveNetworkInfo();

			return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Falls back to API level 4 if reading SDK_INT throws.
	 */
	private static int getSdkVersion() {
		int sdkVersion = Build.VERSION_CODES.DONUT; // api level 4

		try {
			sdkVersion = android.os.Build.VERSION.SDK_INT;
		} catch (Exception e) {
		}

		return sdkVersion;
	}

	/**
	 * Valid means exactly four characters whose last three parse as hex, with the first left
	 * unchecked; for example, "x1aF" passes and "x1g0" fails.
	 */
	private static boolean isValidHash(String currentHash) {
		boolean result = true;

		// 4 character hash, the last three are hex digits
		if (currentHash != null && currentHash.length() == 4) {
			try {
				Integer.parseInt(currentHash.substring(1), 16);
			} catch (Exception e) {
				result = false;
			}
		} else
			result = false;

		return result;
	}
}
