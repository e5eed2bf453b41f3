/*
 * Sets up and stops the redirect VPN and checks the app's bundled certificates. prepareVpn
 * resolves the configured source hosts and IPs and requests a mobile route to each. It then hands
 * the IP set and target to PcLinkState and starts MyVpnService. It returns an empty string on
 * success or a user message on failure.
 */
package com.tallalio;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.security.KeyChain;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.sytetec.pcbridge.PcLinkState;

public final class VpnHelper {
    /**
     * Blocks the calling thread, since it resolves host names and can sleep for three seconds.
     */
    public static String prepareVpn() {
        Set ips = new HashSet();
        if (HotspotController.redirectFrom.length() > 0) {
            int ip = TallalioUtils.resolveFirstIpv4(HotspotController.redirectFrom);
            // Zero means no address; a single retry after three seconds gives the data link time
            // to come up before the call fails.
            if (ip == 0) {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {

                }

                ip = TallalioUtils.resolveFirstIpv4(HotspotController.redirectFrom);
                if (ip == 0) {
                    return "Data connection is not yet ready on your phone. Please try again.";
                }
            }

            // The set drops duplicates, so a host and an IP entry that resolve to the same address
            // count once.
            ips.add(ip);
        }

        // redirectFromIp holds entries joined by '_', so "a_b" gives two lookups; entries that
        // resolve to 0 are skipped.
        if (HotspotController.redirectFromIp.length() > 0) {
            String list[] = HotspotController.redirectFromIp.split("_");
            for (int i = 0; i < list.length; i++) {
                int ip =  TallalioUtils.resolveIpv4(list[i]);
                if(ip != 0) {
                    ips.add(ip);
                }
            }
        }


        // Zero stands for an unset or unresolved target.
        int redirectToIp = 0;
        if(HotspotController.redirectTo.length() > 0) {
          redirectToIp = TallalioUtils.resolveIpv4(HotspotController.redirectTo);
        }

        // Fails unless at least one source IP and the target resolved.
        if (ips.size() == 0 || redirectToIp == 0) {
            return "DNS Error";
        }
        else {
            String err;

            // Detect whether policy routing tables are present
            try {
                // If the check throws, hasRouteTables keeps its previous value.
                HotspotController.hasRouteTables = (new File("/etc/iproute2/rt_tables")).exists();
            } catch (Exception e) {

            }

            // Each source IP must get a mobile route; the first refusal ends setup, and any
            // exception, such as a missing permission, returns the permission message.
            try {
                Iterator iter = ips.iterator();
                while(iter.hasNext()) {
                    int ip = ((Integer)iter.next()).intValue();
                    if (!HotspotController.connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, ip)) {
                        return "Data connection not established on this phone.";
                    }
                }
            } catch (Exception e) {
                return "Data connection permission error on this phone.";
            }

            // Set before the service starts so the values are in place when it runs.
            PcLinkState.redirectIps = ips;
            PcLinkState.redirectToIp = redirectToIp;

            Intent intent = new Intent(TallalioUtils.getContext(), MyVpnService.class);
            TallalioUtils.getContext().startService(intent);
            return "";
        }
    }

    public static void stopVpn() {
        if(MyVpnService.instance != null) {
            MyVpnService.instance.stopTunnel();
        }
    }

    /**
     * Returns true only if the default trust store accepts the bundled beepia certificate; any
     * failure, including an untrusted chain, gives false.
     */
    public static boolean isCertTrusted() {
        boolean trusted = false;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init((KeyStore)null);
            // Takes the first trust manager the factory returns and casts it to X509TrustManager.
            X509TrustManager xtm = (X509TrustManager)tmf.getTrustManagers()[0];
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = TallalioUtils.resources.openRawResource(TallalioUtils.getResourceId("R.raw.beepia"));
            X509Certificate xc = (X509Certificate)cf.generateCertificate(caInput);
            // With auth type "RSA", this throws when the certificate does not chain to a trusted
            // root, skipping the line below.
            xtm.checkClientTrusted(new X509Certificate[]{xc}, "RSA");
            trusted = true;
        } catch(Exception e) {
        }

        return trusted;
    }

    /**
     * Builds a KeyChain install intent carrying the bundled beepca certificate under the name
     * TallaLio, or returns null if reading or parsing the certificate fails.
     */
    public static Intent createCertInstallIntent() {
        Intent installIntent = KeyChain.createInstallIntent();

        try {
            InputStream caInput = TallalioUtils.resources.openRawResource(
                    TallalioUtils.getResourceId("R.raw.beepca"));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, ca.getEncoded());
            installIntent.putExtra(KeyChain.EXTRA_NAME, "TallaLio");
        } catch (Exception e) {
            installIntent = null;
        }

        return installIntent;
    }
}
