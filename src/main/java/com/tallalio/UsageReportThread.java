/*
 * Background thread that sends one usage report as a GET to the backup host. The report carries
 * the product, a hash tag, the device model and an aspect:description label. The response is
 * ignored, and any failure is swallowed.
 */
package com.tallalio;

import android.os.Build;

import java.net.URLEncoder;

final class UsageReportThread extends Thread {
	final String aspect;
	final String description;

	UsageReportThread(String aspect, String description) {
		this.aspect = aspect;
		this.description = description;
	}

	@Override
	public final void run() {
		try {
			String reportUrl = "/tallalio/" + TallalioUtils.productName + "/rl" + ServerThread.scriptExtension + "?hashTag=" + HotspotController.hashTag;
			reportUrl += "&model=" + URLEncoder.encode(Build.MODEL, "utf-8");
			// Aspect and description are joined with a colon before URL-encoding.
			reportUrl += "&l=" + URLEncoder.encode(aspect + ":" + description, "utf-8");

			TallalioUtils.fetchFromBackup(reportUrl);
		} catch (Exception e) {
			// pass through
		}
	}
}
