/*
 * Foreground Android service that runs one tethering mode at a time, tracked in the static mode
 * field. startMode refuses when a mode is already set; otherwise it lets ActivationThread verify
 * the connection or, in a debug shortcut, posts a ServiceStarter to the main handler directly.
 * applyServerResponse copies server-supplied settings into HotspotController, TetherServer and
 * prefs. onStartCommand starts the backend for the current mode and a single socket monitor
 * thread. After that, onConnectionChanged, setRunning and onTrafficUpdate keep the notification,
 * the settings screen and the usage counters current, and onDestroy stops the backend, closes the
 * monitor and resets mode to 0.
 */
package com.tallalio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.talratec.BluetoothTether;
import com.talratec.NetUtils;
import com.talratec.TetherServer;
import com.sytetec.pcbridge.PcLinkState;
import com.tallalio.proxy.ProxyServerThread;
import com.tallalio.proxy.ProxyService;

import java.util.ArrayList;
import java.util.Map;

public class MyService extends Service {
    /**
     * Set in onStartCommand and cleared in onDestroy; the static is*Active checks require it to be
     * non-null as well as a matching mode.
     */
    public static MyService instance = null;
    public static int mode = 0; //0:off 1:usb 2:btdun 3:wifi
    public Handler handler = new Handler();
    Runnable tickRunnable = null;
    WifiStateReceiver hotspotMonitor = null;
    /**
     * Highest rate computed from byteSamples while traffic runs; it is reset to 0 when traffic
     * stops.
     */
    public int peakSpeed = 0;
    /**
     * Sliding window of up to six cumulative received-byte counts, one per running traffic update,
     * used for the peak speed check.
     */
    private ArrayList byteSamples = new ArrayList();
    /**
     * Latest non-zero received byte count divided by 1000; it is checked against the cap and added
     * to a stored usage counter on stop.
     */
    private int currentKb = 0;
    /**
     * Server-supplied download cap, compared as maxDownload * 1000 against currentKb; 0 means no
     * cap.
     */
    public static long maxDownload = 0;
    /**
     * Makes the USB upgrade text go out once per running session; it is reset when traffic stops.
     */
    private boolean limitWarned = false;
    /**
     * Server message shown once after a mode comes up, together with its id for the not-show-again
     * dialog; both are cleared after display.
     */
    public static String successMsg = "";
    public static String successMsgId = "";
    /**
     * Created once in onStartCommand and closed in onDestroy; because it is static, it is shared
     * by all service instances until then.
     */
    static SocketListenerThread monitorThread = null;
    
    /**
     * Inverse of getModeText(m, "pref"): maps a preference key to its mode number, or to 0 for any
     * other key; p must be non-null.
     */
    public static int modeFromPref(String p) {
    	if(p.equals("pref_btdun_on"))  return 2;
    	if(p.equals("pref_usb_on"))  return 1;
    	if(p.equals("pref_hotspot_on"))  return 3;
    	return 0;
    }

    /**
     * Picks a string for mode m by the kind named in action: display name, preference key, page
     * code, running status or stopped status. An unknown action, or a mode outside 1 to 3, falls
     * through every branch to the empty string.
     */
    public static String getModeText(int m, String action) {
    	if(action.equals("text")) {
    		if( m == 2) return "Bluetooth";
    		if( m == 1) return "USB";
    		if( m == 3) return "WiFi";    		
    	}
    	if(action.equals("pref")) {
    		if( m == 2) return "pref_btdun_on";
    		if( m == 1) return "pref_usb_on";
        	if( m == 3) return "pref_hotspot_on";    		
    	}
    	if(action.equals("page")) {
    		if( m == 2) return "pb";
    		if( m == 1) return "pu";
        	if( m == 3) return "pw";    		
    	}
    	if(action.equals("on")) {
    		// The "on" text depends on whether the tether server is running; the not-yet-connected
    		// texts carry per-mode setup hints.
    		boolean connected = TetherServer.instance != null && TetherServer.running;
    		if(connected) {    		
	    		if( m == 2) return "Bluetooth Connected!";
	    		if( m == 1) return "USB Tether Connected!";
	        	if( m == 3) return "WiFi Hotspot On.";
    		}
    		else {
	    		if( m == 2) 
	    			return "Bluetooth Ready" + (BluetoothTether.active ? " (with DUN)." : " (no DUN).") + " Please connect using PdaNet client on computer or tablet. \nSee Menu->Help for instructions.";
	    		if( m == 1) 
	    			return "USB Mode"  + (TetherServer.useLocalSocket ? "(2)" : "")  + " Ready. Please click the PdaNet tray icon on your computer to connect. \nInstall from http://tether-client.example/a";
	    		// An active proxy takes precedence; otherwise marks are appended when PcLinkState
	    		// has counted redirects, so both counts being positive gives "WiFi Hotspot
	    		// Ready!!!".
	    		if( m == 3) {
	    			if(ProxyService.instance != null) 
	    				return "Proxy running at " + TallalioUtils.ipToString(ProxyServerThread.hotspotAddress) + " port 8000";
	    			String s = "WiFi Hotspot Ready";
	    			if(PcLinkState.redirectedConnections > 0)
	    				s += "!";
	    			if(PcLinkState.redirectedDnsAnswers > 0)
	    				s += "!!";
	    			return s;
	    		}
    		}
    		
    	}
    	if(action.equals("off")) {
    		String s = "";
    		// onDestroy resets the stored running mode to 0, so a stored value still equal to m
    		// means that mode's service ended without that cleanup.
    		if(TallalioUtils.getIntPref("MyServiceRunningMode") == m)
    			s = " (force closed)";
    		if( m == 2) return "Bluetooth Server Off" + s;
    		if( m == 1) return "USB Tether Off" + s;
        	if( m == 3) return "Works on certain phones/carriers" + s;    	
    	}
    	return "";    	
    }
    
    // Applies the settings returned by the server when a mode is activated.
    static void applyServerResponse(int m, Map map) {
    	// Only WiFi mode reads the hotspot fields. The redirect and manual UI fields are reset to
    	// empty when absent, so values from an earlier activation do not carry over, whereas
    	// iface, hashCode and failStartMsg keep their previous values.
    	if(m == 3) {
    		String iface = (String) map.get("iface");
    		if(iface != null) {
    			HotspotController.tetherIface = iface;
    			TallalioUtils.putStringPref(HotspotController.apLower + "_iface", iface, false);
    		}
    		String hashCode = (String) map.get("hashCode");
    		if(hashCode != null)
    			HotspotController.responseParts = hashCode;
    		String failMsg = (String) map.get("failStartMsg");
    		if(failMsg != null)
    			HotspotController.failStartMsg = failMsg;
    		String redFrom = (String) map.get("redFrom");
    		if(redFrom != null)
    			HotspotController.redirectFrom = redFrom;
    		else
    			HotspotController.redirectFrom = "";
    		String redFromIp = (String) map.get("redFromIp");
    		if(redFromIp != null)
    			HotspotController.redirectFromIp = redFromIp;
    		else
    			HotspotController.redirectFromIp = "";
    		String redTo = (String) map.get("redTo");
    		if(redTo != null)
    			HotspotController.redirectTo = redTo;
    		else
    			HotspotController.redirectTo = "";
    		String manualUi = (String) map.get("manualSettingsUI");
    		if(manualUi != null)
    			HotspotController.manualSettingsUi = manualUi;
    		else
    			HotspotController.manualSettingsUi = "";
    	}
    	else if(m == 1) {
    		// USB mode switches TetherServer to a local socket only when the server sends exactly
    		// "1".
    		String unixSocket = (String) map.get("useUnixSocket");
    		if(unixSocket != null && unixSocket.equals("1"))
    			TetherServer.useLocalSocket = true;
    		else
    			TetherServer.useLocalSocket = false;
    	}
    	// A present message is kept with its id for updateForeground to show once; a missing one
    	// clears both.
    	String msg = (String) map.get("succeedStartMsg");
    	String msgId = (String) map.get("succeedStartMsgId");
    	if(msg != null) {
    		successMsg = msg;
    		successMsgId = msgId;
    	}
    	else {
    		successMsg = "";
    		successMsgId = "";
    	}
    	// A non-empty server tag is stored and persisted; otherwise the last persisted tag is
    	// reused, and an alert is shown if none was saved. Only WiFi mode marks the tag as coming
    	// from the server.
    	String hashTag = (String) map.get("hashTag");
    	if(hashTag != null && hashTag.length() > 0) {
    		HotspotController.hashTag = hashTag;
    		TallalioUtils.putStringPref("pref_server_hash_tag", hashTag, false);
    		if(m == 3)
    			HotspotController.hasServerHashTag = true;
    	}
    	else {
    		HotspotController.hasServerHashTag = false;
    		String savedTag = TallalioUtils.getStringPref("pref_server_hash_tag", false);
    		HotspotController.hashTag = savedTag;
    		if(savedTag.length() == 0)
    			TallalioUtils.showAlertDialog("Bad Hash Tag");
    	}
    	String level = (String) map.get("serverLevel");
    	// parseInt throws NumberFormatException on non-numeric text, and that exception propagates
    	// out of this method; checkLicense runs after any level update.
    	if(level != null && level.length() > 0)
    		TallalioUtils.licenseLevel = Integer.parseInt(level);
    	TallalioUtils.checkLicense();
    	// For example, "5" sets a cap reached at currentKb 5000, while "0", empty or absent
    	// removes the cap.
    	String maxDl = (String) map.get("maxDownload");
    	if(maxDl != null && maxDl.length() > 0 && !maxDl.equals("0"))
    		maxDownload = Integer.parseInt(maxDl);
    	else
    		maxDownload = 0;
    	String ck = (String) map.get("ck");
    	if(ck != null && ck.length() > 0)
    		TallalioUtils.putStringPref("pref_ck", ck, false);
    	String purchaseUrl = (String) map.get("purchaseUrl");
    	if(purchaseUrl != null && purchaseUrl.length() > 0)
    		TallalioUtils.putStringPref("pref_purchase_url", purchaseUrl, false);
    	// Any value other than "1" or "2" becomes "0". USB and Bluetooth apply it at once together
    	// with the user's hide preference (default true); WiFi only stores it.
    	String needHide = (String) map.get("needHideTether");
    	if(needHide == null || !needHide.equals("1") && !needHide.equals("2"))
    		needHide = "0";
    	if(m == 1 || m == 2)
    		applyHideTether(TallalioUtils.getBooleanPref("pref_hide_tether", true), needHide);
    	else if(m == 3)
    		TallalioUtils.putStringPref("pref_need_hide_hotspot", needHide, false);
    }
    
    /**
     * Sets TetherServer.modeFlag. A stored level of "3" forces 0 and is never overwritten here.
     * Otherwise want is stored: "0" gives 1 or 0 depending on isHidden, and any other value forces
     * the flag and switches the preference on. For example, want "2" with isHidden false gives
     * flag 2, the preference set to true and the summary "Needed for this carrier (2)".
     */
    public static void applyHideTether(boolean isHidden, String want) {
    	if(TallalioUtils.getStringPref("pref_need_hidetether", false).equals("3")) {
    		TetherServer.modeFlag = 0;
    	}    	
    	else {
	    	TallalioUtils.putStringPref("pref_need_hidetether", want, false);
	    	if(want.equals("0")) {
	    		if(!isHidden)
	    			TetherServer.modeFlag = 0;
	    		else
	    			TetherServer.modeFlag = 1;
	    	}
	    	else {
	    		TetherServer.modeFlag = want.equals("2") ? 2 : 1;
	    		if(!isHidden) {
	    			TallalioUtils.putBooleanPref("pref_hide_tether", true, true);
		    		if(TallalioUtils.settingsActivity != null) {
		    			TallalioUtils.settingsActivity.updatePrefToggle("pref_hide_tether", true);
		    		}
	    		}
	    		if(TallalioUtils.settingsActivity != null) {
	    			String m = "Needed for this carrier" + (TetherServer.modeFlag == 2 ? " (2)" : "");
	    			TallalioUtils.settingsActivity.updateSummary("pref_hide_tether", m);
	    		}
	    	}
    	}
    }
     
    /**
     * Returns false only when another mode is already set, after alerting the user. Otherwise it
     * returns true at once while activation continues asynchronously, so true does not mean the
     * mode is running.
     */
    public static boolean startMode(int m) {
        boolean res = true;
        if(mode != 0) {
            TallalioUtils.showAlertDialog("Please turn off " + getModeText(mode, "text") + " mode first before activating " + getModeText(m, "text") + " mode.");
            res = false;
        }
        else {
        	// Debuggable builds without logging skip verification, fill in fixed hotspot values
        	// and post the start directly.
        	if(TallalioUtils.debuggable && !TallalioUtils.loggingEnabled)
        	{
        		HotspotController.responseParts = "A10E10_S00";
        		HotspotController.tetherIface = "wlan0";
        		startModeAsync(m);
        	}
        	else {        		
	        	TallalioUtils.setPrefSummary(m, "Verifying Internet Connection...");	        		        			        
	            // The pref summary shows the verifying text while ActivationThread runs off the
	            // main thread.
	            new ActivationThread(m).start();
        	}            
        }        
        return res;        
    }
    
    static public void startModeAsync(int m) {    	
		TallalioUtils.mainHandler.post(new ServiceStarter(m));
    }
    
    /**
     * The caller must set mode before the service starts. It is persisted first, so getModeText
     * can flag a mode whose service ended without onDestroy.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        TallalioUtils.initAppInfo();
        
        TallalioUtils.putIntPref("MyServiceRunningMode", mode);
        
        // If the hotspot manager fails to start, the service stops and mode resets to 0, whatever
        // it was.
        if(!HotspotController.start()) {
        	TallalioUtils.showAlertDialog("Fail to initialize Hotspot Manager");
        	stopSelf();
        	mode = 0;
        }
        else if (mode == 0) {
            TallalioUtils.showAlertDialog("Bad Mode State");
            stopSelf();
        }        
        else {
        	
        	// WiFi starts the backend only when the hotspot is not already running; USB creates
        	// and starts a fresh TetherServer.
        	if(mode == 3) {
        		if(!HotspotController.isHotspotRunning())
        			ServerThread.startBackend();
        	}
        	else if (mode == 1) {
                TetherServer.instance = new TetherServer();
                TetherServer.instance.start();
            }
            else if(mode == 2) {
            	// Without an adapter the service stops. Otherwise the receiver is registered first
            	// and the adapter is toggled, off if enabled and on if not, so a state change
            	// follows either way.
            	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            	if(adapter == null)
            		stopSelf();
            	else {
	            	TallalioUtils.setPrefSummary(2, "Starting Bluetooth ...");
	            	registerReceiver(new BluetoothStateReceiver(this), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	            	if(adapter.isEnabled())
	            		adapter.disable();
	            	else {
	            		TallalioUtils.setPrefSummary(2, "Starting Bluetooth ...turning on");
	            		adapter.enable();
	            	}
            	}
            }
		}
        
        // Only one monitor thread is ever started, even across restarts, until onDestroy clears
        // it.
        if(monitorThread == null) {
        	monitorThread = new SocketListenerThread(this);
        	monitorThread.start();
        }
        
        return START_NOT_STICKY;
    }

    /**
     * Builds the ongoing notification for the current mode and connection count and makes the
     * service foreground under id 1. Any mode other than 1 or 2 uses the WiFi texts. A sound plays
     * except in USB mode or when the user hash code pref is "NOSOUND"; if both flags are set, the
     * enter sound wins.
     */
    private void updateNotification(int connectionCnt, boolean playEnterSound, boolean playLeaveSound) {
    	CharSequence txt = "";
    	CharSequence txt2 = "";
    	int iconId = 0;
    	if( mode == 2) {
    		iconId = TallalioUtils.getResourceId("R.drawable.bt48");
    		if(connectionCnt > 0) {
    			txt = "PdaNet Connected (Bluetooth)!";
	    		txt2 = "Select to view network traffics.";
    		}
	    	else {
	    		txt = "PdaNet Ready (Bluetooth)";
	    		txt2 = "Ready to connect from computer or tablet.";
	    	}		    		
    	}
    	else if( mode == 1) {
    		iconId = TallalioUtils.getResourceId("R.drawable.usb48");
    		if(connectionCnt > 0) {
    			txt = "PdaNet Connected (USB)!";
	    		txt2 = "Select to view network traffics.";
    		}
	    	else {
	    		txt = "PdaNet Ready (USB)";
	    		txt2 = "Ready to connect from computer.";
	    	}		    		
    	}
    	else {
    		if(connectionCnt == 0) {
    			txt = "TallaLio Ready (WiFi)";
    			iconId = TallalioUtils.getResourceId("R.drawable.wifi");
    		}
    		else {
    			txt = "TallaLio Connected (WiFi)";
    			iconId = TallalioUtils.getResourceId("R.drawable.wifi");
    		}
    		txt2 = "Select to view network traffics";    		
    	}
        Notification notification = new Notification(iconId, txt, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        if(mode != 1) {
        	if((playEnterSound || playLeaveSound) && !TallalioUtils.getStringPref("pref_user_hash_code", false).equals("NOSOUND")) {
	        	if(playEnterSound)
	        		notification.sound = Uri.parse("android.resource://com.tallalio/"  + TallalioUtils.getResourceId("R.raw.enter"));
	        	else if(playLeaveSound)
	        		notification.sound = Uri.parse("android.resource://com.tallalio/"  + TallalioUtils.getResourceId("R.raw.leave"));
        	}
        }
        // Tapping the notification opens HotspotSettings.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HotspotSettings.class), 0);
        notification.setLatestEventInfo(this, txt, txt2, contentIntent);
        startForeground(1, notification);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each is*Active check needs a live instance and the matching mode, because mode is set before
     * the service starts.
     */
    public static boolean isUsbActive() {
        return instance != null && mode == 1;
    }

    public static boolean isBluetoothActive() {
        return instance != null && mode == 2;
    }

    public static boolean isHotspotActive() {
        return instance != null && mode == 3;
    }

    /**
     * Starting posts a PeriodicStatusUpdater after one second and keeps a reference to it so that
     * stopping can remove it; stopping with nothing scheduled does nothing.
     */
    private void scheduleTicks(boolean schedule) {
        if (schedule) {
            tickRunnable = new PeriodicStatusUpdater(this);
            handler.postDelayed(tickRunnable, 1000);
        } else if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }

    /**
     * Posts a ServiceStopper so the stop runs on the handler's thread rather than the caller's.
     */
    public final void stopAsync() {
        handler.post(new ServiceStopper(this));
    }

    // The monitor port closed: the running service, if any, stops itself.
    static void stopRunningService() {
        if (instance != null)
            instance.stopAsync();
    }

    /**
     * The notification is rebuilt, with the matching sound, only when a connection was added or
     * removed; the settings screen refreshes its list on every call.
     */
    public final void onConnectionChanged(int connectionCnt, boolean added, boolean removed) {
    	if(added || removed)
    		updateNotification(connectionCnt, added, removed);
        if (TallalioUtils.settingsActivity != null)
            TallalioUtils.settingsActivity.updateConnections();
        
    }

    /**
     * On start, WiFi mode without the WifiAp API and with a registered monitor first disconnects
     * WiFi clients, and then the notification is shown with no connections. If the settings screen
     * is in front, the one-time server message is shown unless the USB desktop prompt was
     * displayed, and it is then cleared. On false, the service leaves the foreground and removes
     * the notification.
     */
    public final void updateForeground(boolean running) {
        if (running) {
            if(mode == 3 && !HotspotController.useWifiApApi && hotspotMonitor != null) {
            	HotspotController.disconnectWifiClients();
            }
            updateNotification(0, false, false);
            if (TallalioUtils.settingsActivity != null) {
                TallalioUtils.settingsActivity.updateToggle(mode, true);
                if(TallalioUtils.settingsActivity.m_isAtFront) {
                    boolean msgShown = true;
                	if(mode == 1) {
                		if(!TallalioUtils.settingsActivity.promptDesktop()) msgShown = false;
                	}
                	else
                		msgShown = false;
                	if(!msgShown) {
                    	if(successMsg.length() > 0) {
                    		TallalioUtils.settingsActivity.alertWithNotShowAgain(successMsgId, successMsg);
                    		successMsgId = "";
                    		successMsg = "";
                    	}
                	}
                }
            }
        } else
            stopForeground(true);
    }

    /**
     * Registration or removal of the WiFi receiver is posted to the handler's thread.
     */
    public final void setWifiMonitorAsync(boolean enable) {
        handler.post(new WifiReceiverRegistrar(this, enable));
    }

    /**
     * WiFi mode stops the hotspot server, and any other mode disconnects the tether server. Mode
     * then returns to 0 and is persisted, which marks a normal stop for getModeText.
     */
    public void onDestroy() {
    	if(mode == 3) {
    		if(ServerThread.instance != null)
	            ServerThread.stopHotspot();
    	}
    	else {
    		if (TetherServer.instance != null)
	            TetherServer.instance.disconnect("MyService", true);
    	}
        if(monitorThread != null) {
        	monitorThread.closeSockets();
        	monitorThread = null;
        }
        if (TallalioUtils.settingsActivity != null)
            TallalioUtils.settingsActivity.updateToggle(mode, false);
    	instance = null;    	
    	mode = 0;
    	TallalioUtils.putIntPref("MyServiceRunningMode", mode);
    }

    /**
     * Running starts the ticks and shows one connection with the enter sound. Stopping cancels the
     * ticks and pushes a final zero traffic update that resets the counters. The summary is
     * refreshed in both cases.
     */
    public final void setRunning(boolean running) {
        if (running) {
            scheduleTicks(true);
            updateNotification(1, true, false);
        }
        else {
            scheduleTicks(false);
            onTrafficUpdate(false, 0, 0);
            updateNotification(0, false, true);
        }
        TallalioUtils.setPrefSummary(mode, getModeText(mode, "on"));
    }

    /**
     * The cap applies only below license level 40 with a server cap set, and currentKb still holds
     * the previous update here. USB sends the upgrade text once above 40% of the cap; at the cap,
     * a stop is posted, a limit notification is raised and the rest of the update is skipped. For
     * example, maxDownload 5 warns above 2000 and stops at 5000.
     */
    public final void onTrafficUpdate(boolean running, int sent, int received) {
    	boolean stopped = false;
    	if(running) {
	    	if(TallalioUtils.licenseLevel < 40  && MyService.maxDownload > 0) {
	    		if(MyService.isUsbActive() && !limitWarned) {
	    			if(currentKb > MyService.maxDownload * 400) {
	    				limitWarned = true;
	    				NetUtils.sendText(3, "Click here to upgrade PdaNet+ to full version. Avoid usage interrupt.");
	    			}
	    		}
	    		if(currentKb >= MyService.maxDownload * 1000) {
    				stopped = true;
	    			if(instance != null)
	    				instance.handler.post(new HotspotStopChecker());

	    			int icon = TallalioUtils.getResourceId("R.drawable.icon");
	    			CharSequence tickerText = "" + TallalioUtils.appLabel + " has turned off";
	    			long when = System.currentTimeMillis();
	    			Notification notification = new Notification(icon, tickerText, when);
	    			notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    			if(!TallalioUtils.getStringPref("pref_user_hash_code", false).equals("NOSOUND")) 
	    	    		notification.sound = Uri.parse("android.resource://com.tallalio/"  + TallalioUtils.getResourceId("R.raw.enter"));
	    			Context context = TallalioUtils.getContext();
	    			CharSequence contentTitle = "" + TallalioUtils.appLabel + " limit reached";
	    			CharSequence contentText = "Touch to restart free mode or purchase.";
	    			Intent notificationIntent = new Intent(context, HotspotSettings.class);
	    			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(18345, notification);				
	    			// With no settings screen open, a pref flag is set so the timeout message can
	    			// be shown later.
	    			if(TallalioUtils.settingsActivity != null)
	    				TallalioUtils.settingsActivity.showTimeoutMsg();
	    			else
	    				TallalioUtils.putBooleanPref("pref_show_timeout_msg", true, false);
	    		}
	    	}
    	}
    	if(!stopped) {
	        if (TallalioUtils.settingsActivity != null)
	        	TallalioUtils.settingsActivity.updateBytes(running, sent, received);
	        
        	// A zero count keeps the previous value, so the final zero update from
        	// setRunning(false) still adds the session total.
        	if(received != 0)
        		currentKb = received / 1000;
        	
    		if(!running) {
    			peakSpeed = 0;    		
    			byteSamples.clear();
    			limitWarned = false;
    			
    			// Whole megabytes of the session (currentKb / 1000, truncated) are added to the
    			// stored counter. A total above 2000 becomes 100 and 0 becomes 1; for example,
    			// 1990 plus 15 gives 2005, which is stored as 100.
    			int v = 0;
    			int mb = currentKb / 1000;
    			v = TallalioUtils.getIntPref("xia2");
    			v += mb;
    			if(v > 2000) v = 100;
				if(v==0) v=1;
				TallalioUtils.putIntPref("xia2", v);
				
				currentKb = 0;
	    	}
	    	else {
	    		// A peak is computed only once six samples are held and each of the five steps
	    		// grew by more than 12500 bytes.
	    		if(byteSamples.size() == 6)
	    			byteSamples.remove(0);
	    		byteSamples.add(received);
	    		if(byteSamples.size() == 6) {
		    		if( ((Integer)byteSamples.get(1)) - ((Integer)byteSamples.get(0)) > 12500 && 
		    				((Integer)byteSamples.get(2)) - ((Integer)byteSamples.get(1)) > 12500 &&
		    				((Integer)byteSamples.get(3)) - ((Integer)byteSamples.get(2)) > 12500 &&
		    				((Integer)byteSamples.get(4)) - ((Integer)byteSamples.get(3)) > 12500 &&
		    				((Integer)byteSamples.get(5)) - ((Integer)byteSamples.get(4)) > 12500) 
		    		{
		    			// Five steps of byte growth times 8, divided by 5000, give the rate; for
		    			// example, 100000 bytes becomes 160, and a higher value becomes the shown
		    			// peak.
		    			int v = ((Integer)byteSamples.get(5)) - ((Integer)byteSamples.get(0));
		    			v = v * 8/5000;
		    			if(v > peakSpeed) {
		    				peakSpeed = v;
		    				if (TallalioUtils.settingsActivity != null)
		    					TallalioUtils.settingsActivity.updateSpeed(peakSpeed);
		    			}
		    		}
	    		}
	    	}
    	}
    }
}
