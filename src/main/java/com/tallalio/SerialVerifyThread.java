/*
 * Verifies an email and a four-character serial against a web service off the UI thread. On
 * success it stores the serial and closes the register screen. On failure it dismisses the
 * progress dialog and shows an error.
 */
package com.tallalio;

import android.util.Base64;

import java.net.URLEncoder;

final class SerialVerifyThread extends Thread {
    final String email;
    final VerifySerialClickListener parent;
    final String serial;

    SerialVerifyThread(VerifySerialClickListener verifyserialclicklistener, String s, String s1) {
        parent = verifyserialclicklistener;
        email = s;
        serial = s1;
    }

    @Override
    public final void run() {
        String s;
        if (!TallalioUtils.isNetworkAvailable()) {
            s = "Internet not detected. Please make sure your phone is online first then try to submit again.";
        } else {
            try {
                // The nonce is 0 to 99 from the clock and the reply must echo it back; a time
                // ending in 1234 gives r=34.
                long l = System.currentTimeMillis() % 100L;
                StringBuilder stringbuilder = (new StringBuilder("r=")).append(l).append("&e=").append(URLEncoder.encode(email, "utf-8")).append("&s=").append(serial);
                // The query r=..&e=..&s=.. is Base64-encoded with default flags, prefixed with
                // "Q", and then URL-encoded into the p parameter.
                String s1 = (new StringBuilder("Q")).append(Base64.encodeToString(stringbuilder.toString().getBytes(), 0)).toString();
                StringBuilder stringbuilder1 = new StringBuilder("http://verify.example/android/plus.php?p=");
                String s2 = URLEncoder.encode(s1, "utf-8");
                String s3 = TallalioUtils.httpGet(stringbuilder1.append(s2).toString());
                if (s3.length() > 0) {
                    // Skips the reply's first character and Base64-decodes the rest; only text
                    // equal to the nonce counts as success.
                    String s4 = s3.substring(1);
                    if ((new String(Base64.decode(s4, 0))).equals(String.valueOf(l))) {
                        TallalioUtils.storeHash(serial);
                        parent.activity.progressDialog.dismiss();
                        parent.activity.finish();
                        return;
                    }
                }
            }
            catch (Exception exception) {
                exception.toString();
            }
            // Reached on any exception, an empty reply or a nonce mismatch.
            s = "Fail to verify your serial code. Please make sure there is no typo.";
        }
        // Only failures reach this point, since success returned earlier after storing the serial.
        parent.activity.progressDialog.dismiss();
        if (s.length() > 0)
            parent.activity.showMessage(s);
    }
}
