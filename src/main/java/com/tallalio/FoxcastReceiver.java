/*
 * Handles two broadcast actions. With `refreshing` set, an action ending ".action1" marks the
 * client as installed; if `MyService` is in mode 0 and `verCode` equals `portVersion`, the service
 * is switched to mode 1 and started. An action ending ".action5", when the "com.tallalio.key"
 * package is installed, sets `licenseLevel` from the intent. While the settings screen is open it
 * also adjusts that level and refreshes the purchase label. `appContext` is set for the duration
 * of the call and cleared in `finally`.
 */
package com.tallalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FoxcastReceiver extends BroadcastReceiver {
  public static Thread thread = null;

  @Override
  public void onReceive(Context context, Intent intent) {
    TallalioUtils.appContext = context;
    try {
      TallalioUtils.initAppInfo();
      String action = intent.getAction();
      int level;
      if ((TallalioUtils.refreshing) && (action.endsWith(".action1"))) {
        TallalioUtils.putBooleanPref("clientInstalled5", true, false);
        if (MyService.mode == 0) {
          String s = intent.getStringExtra("verCode");
          if (s != null) {
            try {
              // A non-numeric `verCode` throws here and is ignored.
              if (Integer.valueOf(s).intValue() == TallalioUtils.portVersion) {
                MyService.mode = 1;
                context.startService(new Intent(context, MyService.class));
              }
            } catch (Exception e) {
            }
          }
        }
      }
      if (action.endsWith(".action5")) {
        if (TallalioUtils.getPackageVersion("com.tallalio.key", 0) == 0) {
          TallalioUtils.appContext = null;
          return;
        }
        String s = intent.getStringExtra("hashCode");
        level = intent.getIntExtra("level", 0);
        // A token that is not recent is accepted only when the current level is 20, and then the
        // level drops to 15.
        if (!TallalioUtils.isRecentToken(s)) {
          if (TallalioUtils.licenseLevel != 20) {
            TallalioUtils.appContext = null;
            return;
          }
          level = 15;
        }
        TallalioUtils.licenseLevel = level;
        if (TallalioUtils.settingsActivity != null) {
          // A level-40 report refills the retry count to 5.
          if (level == 40) {
            if (!intent.getBooleanExtra("isPdaNet", false))
              TallalioUtils.restartPending = true;
            else {
              TallalioUtils.restartPending = false;
            }
            TallalioUtils.putIntPref("pref_retry", 5);
          }
          else if (level == 30) {
            int retry = TallalioUtils.getIntPref("pref_retry");
            if (retry > 0) {
              TallalioUtils.putIntPref("pref_retry", retry - 1);
              TallalioUtils.licenseLevel = 40;
            }
            else if (TallalioUtils.getIntPref("pref_allowance") == 0) {
              TallalioUtils.putIntPref("pref_allowance", 1);
              TallalioUtils.licenseLevel = 40;
            }
          }
          TallalioUtils.settingsActivity.updatePurchaseLabel();
        }
      }
    } catch (Exception e) {
    } finally {
      // This clears the context on every exit, including the early returns above.
      TallalioUtils.appContext = null;
    }
  }
}
