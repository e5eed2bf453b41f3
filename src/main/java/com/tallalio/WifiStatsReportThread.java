/*
 * Background thread that reports carrier, peak speed, SDK level, model, the collected tetherable
 * pattern string and app version through fetchRawResponse. If the reply is exactly "recommend" and
 * the recommended flag is unset, the flag is stored before the dialog is requested. The prompt
 * therefore appears at most once, even when showMessageDialog drops the request.
 */
package com.tallalio;

import android.os.Build;

import java.net.URLEncoder;

final class WifiStatsReportThread extends Thread {
	final HotspotController hotspot;

	WifiStatsReportThread(HotspotController hotspot) {
		this.hotspot = hotspot;
	}

	@Override
	public final void run() {
		try {
			String reportUrl = "/tallalio/" + TallalioUtils.productName + "/postw" + ServerThread.scriptExtension + "?hashTag=" + HotspotController.hashTag;
			String carrier = HotspotController.telephonyManager.getNetworkOperatorName();
			// A null carrier name leaves that parameter out.
			if (carrier != null)
				reportUrl += "&carrier=" + URLEncoder.encode(carrier, "utf-8");

			reportUrl += "&speed=" + MyService.instance.peakSpeed;
			reportUrl += "&osVersion=" + String.valueOf(android.os.Build.VERSION.SDK_INT);
			reportUrl += "&model=" + URLEncoder.encode(android.os.Build.MODEL, "utf-8");
			// The parameter name is built around a controller word fragment.
			reportUrl += "&iface" + HotspotController.apWord + "Stock=" + URLEncoder.encode(HotspotController.tetherableRegexes, "utf-8");
			reportUrl += "&versionCode=" + String.valueOf(TallalioUtils.versionCode);

			if (TallalioUtils.fetchRawResponse(reportUrl).equals("recommend")
					&& !TallalioUtils.getBooleanPref("recommended", false)) {
				TallalioUtils.putBooleanPref("recommended", true, false);
				TallalioUtils.showMessageDialog("We hope you like PdaNet. "
						+ "Would you like to support us by recommending it on your social network? "
						+ "(This message only shows once.)", "http://tethering.example/?src=r",
						"Yes, let me recommend TallaLio", "No, I don't recommend TallaLio");
			}
		} catch (Exception e) {
		}
	}
}
