/*
 * Listens for connectivity-change broadcasts and acts only while the controller reports this
 * receiver as registered. When the dial-up networking mobile network comes up, it releases that
 * mobile feature and requests another one on the same mobile type. Both feature names are built
 * from word fragments held as statics on HotspotController, so the request strings depend on those
 * values.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityReceiver extends BroadcastReceiver {
	final HotspotController hotspot;

	ConnectivityReceiver(HotspotController hotspot) {
		this.hotspot = hotspot;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && hotspot.receiverRegistered) {
			// when the mobile DUN network comes up, switch the mobile feature away from DUN
			NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(
					android.net.ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing network-info extra gives null, and the broadcast is ignored; connecting
			// and connected states both trigger the switch.
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE_DUN
					&& info.isConnectedOrConnecting()) {
				// The DUN feature is released before the replacement feature is requested on the
				// mobile type.
				HotspotController.connectivityManager.stopUsingNetworkFeature(
						ConnectivityManager.TYPE_MOBILE, HotspotController.enableWord + "DUN");
				HotspotController.connectivityManager.startUsingNetworkFeature(
						ConnectivityManager.TYPE_MOBILE,
						HotspotController.enableWord + "H"
								+ HotspotController.ipWord + "RI");
			}
		}
	}
}
