/*
 * Builds the settings screen from the "Hotspot" shared preferences and shows or removes WiFi and
 * tethering controls depending on TallalioUtils.needsRefresh and TallalioUtils.refreshing. The
 * activity listens to its own toggles and turns each change into calls to MyService,
 * HotspotController or ServerThread. Most toggle handlers return false, so the checkbox does not
 * flip by itself. Checkbox state and summaries can then be set from outside through the public
 * update methods, each of which posts a helper runnable to m_handler. onSharedPreferenceChanged
 * keeps summaries in step with stored values, and onDestroy detaches the listeners.
 */
package com.tallalio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talratec.NetUtils;
import com.tallalio.proxy.ProxyService;

/**
 * Settings screen for the WiFi hotspot and the PdaNet Bluetooth/USB modes. While alive it
 * registers itself in TallalioUtils.settingsActivity, and background code reaches the UI through the
 * post-to-handler methods below, so those updates run on the main thread.
 */
public class HotspotSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener, View.OnLongClickListener {
	/**
	 * The three menu ids are added in onPrepareOptionsMenu and matched in onOptionsItemSelected,
	 * so they must stay distinct.
	 */
	static final int MNU_PROXY_ENABLE = 102;
	static final int MNU_HELP = 100;
    static final int MNU_HASH_CODE = 105;
	
	/**
	 * Created during construction, so the Handler binds to the Looper of the thread that builds
	 * the activity, and every posted runnable runs there.
	 */
	public Handler m_handler = new Handler();
	TextView m_txtVersion = null;
	ImageView m_imgTitle = null;
    private ImageView m_btnMenu = null;
    private LinearLayout m_layoutBlueArea = null;
	TextView m_txtConnected = null;
	TextView m_txtSpeed = null;
	PreferenceCategory m_prefCatTallaLio = null; 
	/**
	 * Set by onNewIntent; onCreate resets it before handling the launch intent and finishes the
	 * activity if it ends up true.
	 */
	private boolean m_closeAfterIntent = false;
	/**
	 * True between onResume and onPause.
	 */
	public boolean m_isAtFront = false;
	int m_prevSent = 0; 
	int m_prevRecv = 0; 
	public static boolean m_obscured = false;
			
	String redPrompt =
			"To enable WiFi hotspot on this system TallaLio needs to install a certificate " +
			"and open a VPN connection for a few seconds. This is only used by the TallaLio app but " +
			"you should only install if you trust TallaLio. \n\n" +
			"Your phone may also require you to set a screen lock.";
	
	/**
	 * A null or empty password gives "(not set)", so the summary is never blank. Any other value,
	 * for example "secret12", is returned unchanged.
	 */
	final String getPasswordText(String pass) {
		return (pass == null || pass.length() == 0) ? "(not set)" : pass;
	}

	/**
	 * Recurses into categories. A ListPreference shows its entry label rather than its stored
	 * value, and an EditTextPreference shows its text, with the password going through
	 * getPasswordText. Checkbox summaries are left alone, so the texts set in onCreate are kept.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		} else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			if (p.getKey().equals("pref_hotspot_password")) {
				p.setSummary(getPasswordText(editTextPref.getText()));
			} else {
				p.setSummary(editTextPref.getText());
			}
		}
	}

	/**
	 * A version code above 0 means the package is installed, because 0 is the default passed to
	 * getPackageVersion. Otherwise an install dialog is shown, with prompt naming the feature
	 * inside the message.
	 */
	final void openPdaNet(String prompt) {
		int vcPdaNet = TallalioUtils.getPackageVersion("com.pdanet", 0);
		if (vcPdaNet > 0) {
			TallalioUtils.launchPackage("com.pdanet");
		} else {
			TallalioUtils.showMessageDialog("The " + prompt + " feature is now available in the stand-alone PdaNet app for independent updates. "
					+ "Please click 'Install' to install PdaNet from Play Store.\n\nYou can also install from\n"
					+ "http://app.example/install",
					"market://details?id=com.pdanet", "Install", "Cancel");
		}
	}
	
	/**
	 * The null check matters because onCreate may already have removed the preference for this key
	 * from its category.
	 */
	private void removePrefItemListener(String key) {
		Preference pref = findPreference(key);
		if (pref != null) {
			pref.setOnPreferenceChangeListener(null);
		}
	}
		
	/**
	 * ADB_ENABLED is read through Settings.Secure with a default of 0. A value of 0 or less opens
	 * a dialog that leads to developer settings and does not start the mode. Any positive value
	 * starts mode 1 directly.
	 */
	private void startUsbMode() {
		int val = Settings.Secure.getInt(this.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		if (val <= 0) {
			new AlertDialog.Builder(this).setMessage(
				"USB mode requires the USB Debugging setting to be enabled on your phone. " +
				"Please select \"Go to Settings\" then check \"USB Debugging\". " +
				"Try to turn on PdaNet again after this is done.")				
				.setPositiveButton("Go to Settings",
					new DevSettingsClickListener(this)).show();
		} else {
			MyService.startMode(1);
		}
	}
	
	/**
	 * Does nothing once the boolean preference under key is true. Posting the dialog lets callers
	 * on other threads use this method.
	 */
	public void alertWithNotShowAgain(final String key, String cnt) {
		if (TallalioUtils.getBooleanPref(key, false)) {
			return;
		}
		m_handler.post(new ShowAlertRunnable(this, cnt, key));
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Request 509 starts mode 3 only on RESULT_OK; any other result is ignored.
		if (requestCode == 509) {
			if (resultCode == RESULT_OK) {
				MyService.startMode(3);
			} 
		} else if (requestCode == 888) {
			// Setup is resumed first, whatever the result code, while TallalioUtils.pendingSetup is
			// still set.
			if (TallalioUtils.pendingSetup) {
				(new SettingsInitThread(this)).start();
			}
			// Both the server thread and its controller can be null, so the VPN outcome is only
			// reported when both exist.
			if (ServerThread.instance != null && ServerThread.instance.controller != null) {
				if (resultCode == RESULT_OK) {
					ServerThread.instance.controller.postVpnStatus("VPN_PREPARE_OK");										
				} else {
					ServerThread.instance.controller.postVpnStatus("VPN_PREPARE_CANCELED");					
				}
			}	
		}
	}

	@SuppressWarnings("deprecation")
	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
	    // Requests a 32-bit RGBA surface for the window.
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@SuppressWarnings("deprecation")
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first so that helper code run by the calls below can already reach this
		// activity.
		TallalioUtils.settingsActivity = this;
		TallalioUtils.initAppInfo();
		TallalioUtils.resetFlags();
		// Must come before addPreferencesFromResource so the preferences read and write the
		// "Hotspot" file instead of the default one.
		getPreferenceManager().setSharedPreferencesName("Hotspot");
		addPreferencesFromResource(TallalioUtils.getResourceId("R.xml.hotspotprefs"));
		setContentView(TallalioUtils.getResourceId("R.layout.main"));
        								
		m_txtVersion = (TextView)findViewById(TallalioUtils.getResourceId("R.id.txtVersion"));
		m_imgTitle = (ImageView)findViewById(TallalioUtils.getResourceId("R.id.imgTitle"));
        m_layoutBlueArea = (LinearLayout)findViewById(TallalioUtils.getResourceId("R.id.layoutBlueArea"));
        m_txtConnected = (TextView)findViewById(TallalioUtils.getResourceId("R.id.txtConnected"));
		m_txtSpeed = (TextView)findViewById(TallalioUtils.getResourceId("R.id.txtSpeed"));
		// A long press on the title image goes to onLongClick.
		m_imgTitle.setOnLongClickListener(this);
        m_btnMenu = (ImageView)findViewById(TallalioUtils.getResourceId("R.id.btnMenu"));
        m_btnMenu.setOnClickListener(new OptionsMenuClickListener(this));

        if (TallalioUtils.isGingerbreadOrLater()) {
        	// The obscured-touch listener is only installed on Gingerbread or later.
        	getListView().setOnTouchListener(new ObscuredTouchListener(this));
        }
		try {
			// The last digit of versionCode is appended. For example, name "5.2" and code 1234
			// give "Ver 5.2.4 ". Any exception is swallowed, and a failure in setText also skips
			// storing verCode.
			m_txtVersion.setText("Ver " + TallalioUtils.versionName + "." +
                    (TallalioUtils.versionCode % 10) + " ");
			TallalioUtils.putIntPref("verCode", TallalioUtils.versionCode);
		} catch (Exception ex) {			
		}
		// One-shot flag: the timeout message is shown once, then the flag is cleared.
		if (TallalioUtils.getBooleanPref("pref_show_timeout_msg", false)) {
			showTimeoutMsg();
			TallalioUtils.putBooleanPref("pref_show_timeout_msg", false, false);
		}
		// On failure onCreate stops here, so no listeners are registered, summaries are not
		// initialised and the launch intent is not handled.
		if (!HotspotController.start()) {
			TallalioUtils.showAlertDialog("Fail to init");
			return;
		}
		
		SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
		m_prefCatTallaLio = (PreferenceCategory) findPreference("wifiCategory");
		PreferenceCategory prefCatPdaNet = (PreferenceCategory) findPreference("pdanetCategory");
		CheckBoxPreference prefOnBt, prefOnUsb, prefOnAp;
		// Without needsRefresh the WiFi toggles and texts are removed and only the link entry
		// stays. With it, the link is removed and the toggle, SSID and password are wired to this
		// listener.
		if (!TallalioUtils.needsRefresh) {
			m_prefCatTallaLio.removePreference(findPreference("pref_hotspot_on")); 
			m_prefCatTallaLio.removePreference(findPreference("pref_hotspot_password"));
			m_prefCatTallaLio.removePreference(findPreference("pref_hotspot_ssid"));
			Preference pref = findPreference("pref_tallalio_link");
			pref.setOnPreferenceClickListener(new OpenPackageClickListener(this));
		} else {
			if (findPreference("pref_tallalio_link") != null) {
				m_prefCatTallaLio.removePreference(findPreference("pref_tallalio_link"));
			}
			prefOnAp = (CheckBoxPreference) findPreference("pref_hotspot_on");
			// The checkbox follows the live hotspot state, not the stored value. While it is off,
			// busy is checked before stopping, so "Turning on..." wins if both are set.
			if (HotspotController.isHotspotRunning()) {
				prefOnAp.setChecked(true);
				prefOnAp.setSummary(MyService.getModeText(3, "on"));
			} else {
				prefOnAp.setChecked(false);
				if (HotspotController.busy) {
					prefOnAp.setSummary("Turning on...");
				} else if (HotspotController.stopping) {
					prefOnAp.setSummary("Turning off...");
				} else {
					prefOnAp.setSummary(MyService.getModeText(3, "off"));
				}
			}
			prefOnAp.setOnPreferenceChangeListener(this);
			
			EditTextPreference prefSSID = (EditTextPreference) findPreference("pref_hotspot_ssid");
			EditTextPreference prefPassword = (EditTextPreference) findPreference("pref_hotspot_password");
			prefSSID.setOnPreferenceChangeListener(this);
			prefPassword.setOnPreferenceChangeListener(this);
			// A default name of "AndroidAP" is replaced with "TallaLio" plus the last two digits of
			// the current millisecond time, e.g. ...1234 becomes "TallaLio34". getText() must be
			// non-null here.
			if (prefSSID.getText().equals("AndroidAP")) {
				long time = System.currentTimeMillis();
				String newName = String.format("TallaLio%02d", time % 100);
				prefSSID.setText(newName);
			}
		}
		
		// The PdaNet category is trimmed the same way, keyed on TallalioUtils.refreshing, which is a
		// separate flag from needsRefresh.
		if (!TallalioUtils.refreshing) {
			prefCatPdaNet.removePreference(findPreference("pref_btdun_on"));			
			prefCatPdaNet.removePreference(findPreference("pref_usb_on"));
			prefCatPdaNet.removePreference(findPreference("pref_hide_tether"));
			Preference pref = findPreference("pref_pdanet_link_widi");
			pref.setOnPreferenceClickListener(new WifiDirectClickListener(this));
			pref = findPreference("pref_pdanet_link_usb");			
			pref.setOnPreferenceClickListener(new UsbTetherClickListener(this));
		} else {
			if (findPreference("pref_pdanet_link") != null) {
				prefCatPdaNet.removePreference(findPreference("pref_pdanet_link"));				
			}
			prefOnBt = (CheckBoxPreference) findPreference("pref_btdun_on");
			// The Bluetooth and USB checkboxes show MyService's actual state; mode 2 is used for
			// Bluetooth and mode 1 for USB in the summaries.
			if (MyService.isBluetoothActive()) {
				prefOnBt.setChecked(true);
				prefOnBt.setSummary(MyService.getModeText(2, "on"));
			} else {
				prefOnBt.setChecked(false);
				prefOnBt.setSummary(MyService.getModeText(2, "off"));
			}
			prefOnBt.setOnPreferenceChangeListener(this);
			
			prefOnUsb = (CheckBoxPreference) findPreference("pref_usb_on");
			if (MyService.isUsbActive()) {
				prefOnUsb.setChecked(true);
				prefOnUsb.setSummary(MyService.getModeText(1, "on"));
			} else {
				prefOnUsb.setChecked(false);
				prefOnUsb.setSummary(MyService.getModeText(1, "off"));
			}
			prefOnUsb.setOnPreferenceChangeListener(this);

			CheckBoxPreference prefHide = (CheckBoxPreference) findPreference("pref_hide_tether");
			prefHide.setOnPreferenceChangeListener(this);
			String requirement = TallalioUtils.getStringPref("pref_need_hidetether", false);
            // Requirement values "1", "2" and "3" mark hide-tether as needed; any other value
            // keeps the summary from the resource. getStringPref must not return null here.
            if (requirement.equals("1") || requirement.equals("2") || requirement.equals("3")) {
                prefHide.setSummary("Needed for this carrier");
            }
		}			
		// The user agent is filled in once and kept while it is non-empty.
		if (NetUtils.userAgent.length() == 0) {
			NetUtils.userAgent = TallalioUtils.getUserAgent();
		}
		// Registered only after the setChecked and setText calls above, so those writes do not
		// trigger onSharedPreferenceChanged. initSummary then fills in the list and text summaries
		// of each top-level preference.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
		// The manual-mode UI is only refreshed when the WiFi preferences were kept.
		if (TallalioUtils.needsRefresh && HotspotController.manualMode) {
			updateManualSettingsUI();
		}

		Preference pref2 = findPreference("pref_purchase");
		pref2.setOnPreferenceClickListener(new UpgradeClickListener(this));
		// Restores state held by a running controller: full-screen mode, the connection list and
		// the peak speed.
		if (ServerThread.instance != null && ServerThread.instance.controller != null) {
			if (ServerThread.instance.controller.fullScreenMode) {
				setFullScreen(true);
			}
			if (ServerThread.instance.controller.connectedClients.size() > 0) {
				updateConnections();
			}
			if (MyService.instance != null && MyService.instance.peakSpeed > 0) {
				updateSpeed(MyService.instance.peakSpeed);				
			}
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Reset before dispatching the launch intent so that only this intent can request a
			// close.
			m_closeAfterIntent = false;
			onNewIntent(intent);
			if (m_closeAfterIntent) {
				finish();
			}
		}
		if (TallalioUtils.pendingSetup) {
			// If setup is still pending, VPN preparation is queued on the handler.
			promptVpn();
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		unregisterListeners();
		// Cleared only if it still points here, because a newer instance may already have replaced
		// it in its own onCreate.
		if (TallalioUtils.settingsActivity == this) {
			TallalioUtils.settingsActivity = null;
		}
	}
	
	@Override public boolean onLongClick(View v) {
		(new HashLookupThread(this)).start();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Ignored when no settings activity is registered or when there is no intent or action.
		if (TallalioUtils.settingsActivity == null || intent == null) {
			return;
		}
		String act = intent.getAction();
		if (act == null) {
			return;
		}
		// An action ending in ".action1" starts mode 1 asynchronously, but only when refreshing is
		// set, which is when the USB controls exist.
		if (act.endsWith(".action1")) { 
			if (TallalioUtils.refreshing) {
				MyService.startModeAsync(1);
			}
		} else if (act.equals(Intent.ACTION_VIEW)) {
			setResult(RESULT_CANCELED);
			String path = intent.getData().getPath();
			// A view intent whose path contains the marker after its first character shows the
			// download notice. Any other path sets m_closeAfterIntent, which onCreate acts on.
			if (path.indexOf("PdaNet") > 0) {
				TallalioUtils.showAlertDialog(
					"PdaNet desktop client has been saved on your phone storage " +
					"under the downloads directory. Please connect your phone in " +
					"Media Device mode or Storage mode and install it from the computer side.");
			} else {
				m_closeAfterIntent = true;
			}
        }
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MNU_PROXY_ENABLE:
        		// The proxy needs a running hotspot. If ProxyService.instance exists, only a
        		// notice is shown. Otherwise the hotspot IP and port 8000 are shown and the
        		// service is started with the application context.
        		if (!HotspotController.isHotspotRunning()) {
        			TallalioUtils.showAlertDialog("Please activate WiFi Hotspot first before enabling Web Proxy");
					break;
				}
				if (ProxyService.instance != null) {
					TallalioUtils.showAlertDialog(
                        "Web Proxy is already running, to stop it please turn off WiFi Hotspot.");
				} else {
					TallalioUtils.showAlertDialog(
	                    "Web Proxy will be running until WiFi Hotspot stops. " +
	                    "Please set the Proxy Server address of your computer browser to \n" +
	                    TallalioUtils.ipToString(HotspotController.findHotspotIp()) +
	                    " port 8000\n\n" +
	                    "For some carriers this may avoid using the Mobile Hotspot quota " +
	                    "(will still use quota from regular data plan).");
	            	Context context = getApplicationContext();
		            Intent tmp = new Intent(context, ProxyService.class);
		            context.startService(tmp);        	
				}
        		break;
            case MNU_HELP:
            	// The help page query carries HotspotController.hashTag and the version code.
            	Uri uri = Uri.parse("http://help.example/help.php?hashTag=" + 
            			HotspotController.hashTag + "&ver=" + TallalioUtils.versionCode);
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);  
            	startActivity(browserIntent);  
            	break;   
            case MNU_HASH_CODE:
            	// "LOG" sends pendingMessage as "routeLog" and "LOG2" sends log as "connLog", each
            	// only when non-empty. The dialog then opens in both cases.
            	String deb = TallalioUtils.getStringPref("pref_user_hash_code", false);
            	if (deb.equals("LOG") && HotspotController.pendingMessage.length() > 0) {
            		TallalioUtils.sendUsageReport("routeLog", HotspotController.pendingMessage);
            	} else if (deb.equals("LOG2") && HotspotController.log.length() > 0) {
            		TallalioUtils.sendUsageReport("connLog", HotspotController.log);
            	}

            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle("Hash Code (Do not change)");
            	builder.setMessage(TallalioUtils.getStringPref("pref_server_hash_tag", false));
            	EditText input = new EditText(this);
            	builder.setPositiveButton("Ok", new SaveUserHashListener(this, input));
            	builder.setNegativeButton("Cancel", new CancelDialogListener(this));
            	AlertDialog dialog = builder.create();
            	// The view is set on the created dialog so that spacing of 20 can be given on each
            	// side. The input is prefilled with the stored user hash, and Ok hands it to
            	// SaveUserHashListener.
            	dialog.setView(input, 20, 20, 20, 20);
            	input.setText(
            			TallalioUtils.getStringPref("pref_user_hash_code", false));
            	dialog.show();
                break;
            default:
                // Unknown ids return false so the framework can handle them.
                return false;
        }
        return true;
    }

    @Override public void onPause() {
		super.onPause();
		m_isAtFront = false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference toggle, Object value) {
		// Returning false leaves the checkbox unchanged and hands the work to the services.
		// Turning on while busy posts "ABORTED" instead of starting again. Turning off is ignored
		// while stopping is set. Any other combination, such as checking while already running,
		// falls through to true.
		if (toggle.getKey().equals("pref_hotspot_on")) {
			boolean check = (Boolean)value;
			boolean running = HotspotController.isHotspotRunning();
			if (check && !running) {
				if (HotspotController.busy) {
	        		if (ServerThread.instance != null) {
	        			ServerThread.instance.controller.postVpnStatus("ABORTED");	        			
	        		}
	        	} else {
					MyService.startMode(3);
				}
				return false;
			} else if (!check && running && !HotspotController.stopping) {
				if (HotspotController.manualToggle) {
					// In manual-toggle mode, if disableWifiAp returns false, the user is sent to
					// the system hotspot settings instead.
					if (!HotspotController.disableWifiAp()) {
						new AlertDialog.Builder(this).setMessage(
						"For this phone please select \"Go to Settings\" from below and turn off " +
						"\"Mobile Hotspot\" using your phone's settings.")
						.setPositiveButton("Go to Settings", new HotspotSettingsConfirmListener(this))
						.setNegativeButton("Cancel", new HotspotSettingsDismissListener(this))
						.show();
					}
				} else {
					ServerThread.stopHotspot();
				}
				return false;
			}
		} else if (toggle.getKey().equals("pref_btdun_on")) {
			boolean check = (Boolean)value;
			// Both directions return false. Switching off stops the whole MyService rather than a
			// single mode.
			if (check && !MyService.isBluetoothActive()) {
				MyService.startMode(2);
				return false;
			} else if (!check && MyService.isBluetoothActive()) {
				stopService(new Intent(this, MyService.class));
				return false;
			}
		} else if (toggle.getKey().equals("pref_usb_on")) {
			boolean check = (Boolean)value;
			if (check && !MyService.isUsbActive()) {
				startUsbMode();
				return false;
			} else if (!check && MyService.isUsbActive()) {
				stopService(new Intent(this, MyService.class));
				return false;
			}
		} else if (toggle.getKey().equals("pref_hide_tether")) {
			boolean check = (Boolean)value;
			String requirement = TallalioUtils.getStringPref("pref_need_hidetether", false);
			
			// Switching off while the requirement is "1" or "2" warns and stores "3", while the
			// local requirement keeps its old value. Switching on while it is "3" sets both the
			// stored and local value to "0". The result is applied only if Bluetooth or USB is
			// active. The method returns true, so the checkbox flips.
			if (!check && (requirement.equals("1") || requirement.equals("2"))) {
				TallalioUtils.showAlertDialog(
					"Your tether usages can be detected or blocked by your carrier " +
					"when Hide Tether Usage is set to Off.");
				TallalioUtils.putStringPref("pref_need_hidetether", "3", false);
			} else if (check && requirement.equals("3")) {
				requirement = "0";
				TallalioUtils.putStringPref("pref_need_hidetether", 
						requirement, false);
			}
			if (MyService.isBluetoothActive() || MyService.isUsbActive()) {
				MyService.applyHideTether(check, requirement);
			}
		} else if (toggle.getKey().equals("pref_hotspot_password")) {
			String s = (String)value;
			// An empty password is accepted. A length of 1 to 7 is rejected; for example "abc" is
			// refused but "" passes.
			if (s.length() != 0 && s.length() < 8) {
				TallalioUtils.showAlertDialog("Please enter at least 8 characters for password");
				return false;
			}
		} else if (toggle.getKey().equals("pref_hotspot_ssid")) {
			// The network name needs at least 6 characters, so unlike the password an empty name
			// is rejected.
			if (((String)value).length() < 6) {
				TallalioUtils.showAlertDialog("Please enter at least 6 characters for network name");
				return false;								
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every showing. The proxy item appears only while the
        // hotspot runs and pref_need_hide_hotspot is "1" or "2".
        menu.clear();
		super.onPrepareOptionsMenu(menu);
		menu.add(0, MNU_HELP, 0, "Help").setIcon(TallalioUtils.getResourceId("R.drawable.help"));
		if (HotspotController.isHotspotRunning()) {
			String s = TallalioUtils.getStringPref("pref_need_hide_hotspot", false);
			if (s.equals("1") || s.equals("2")) {
				menu.add(0, MNU_PROXY_ENABLE, 0, "Run Proxy").setIcon(
					TallalioUtils.getResourceId("R.drawable.proxy"));
			}
		}
		menu.add(0, MNU_HASH_CODE, 0, "Hash Code").setIcon(
			TallalioUtils.getResourceId("R.drawable.tag"));		
		return true;
	}

	@Override public void onResume() {
		super.onResume();
		m_isAtFront = true;
		// The license is checked and the manual-mode UI refreshed on each resume, not only at
		// creation.
		TallalioUtils.checkLicense();
		if (HotspotController.manualMode) {
			updateManualSettingsUI();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref,	String key) {
		// Keys whose preference was removed in onCreate give null and are ignored.
		Preference updatePref = findPreference(key);
		if (updatePref != null) {
			if (key.equals("pref_hotspot_on") || key.equals("pref_btdun_on") || key.equals("pref_usb_on")) {
				// Toggle summaries come from the stored boolean, with modeFromPref mapping the key
				// to its mode number.
				int type = MyService.modeFromPref(key);				
				if (sharedPref.getBoolean(key, false)) {
					updatePref.setSummary(MyService.getModeText(type, "on"));
				} else {
					updatePref.setSummary(MyService.getModeText(type, "off"));
				}
			} else if (key.equals("pref_hide_tether")) {
				// Avoid overwriting summary text
			} else if (key.equals("pref_hotspot_password")) {
				updatePref.setSummary(getPasswordText(sharedPref.getString(key, "")));
			} else if (key.equals("pref_hotspot_step2")) {
				// A change to pref_hotspot_step2 shows TallalioUtils.lastError in a dialog and
				// does not update any summary.
				new AlertDialog.Builder(this).setMessage(TallalioUtils.lastError).setPositiveButton("OK", null).show();
			} else {
				updatePref.setSummary(sharedPref.getString(key, ""));
			}
		}	
	}

	public boolean promptDesktop() {
		// Returns true only when the download dialog was shown. Installs not from the market
		// record clientInstalled5 as true without asking.
		boolean ret = false;
		if (!TallalioUtils.getBooleanPref("clientInstalled5", false)) {
			if (TallalioUtils.fromAndroidMarket) {				
				new AlertDialog.Builder(this).setMessage(
						"USB mode is now activated on your phone! On the computer side you will need PdaNet " +
						"Desktop client 4.0 or above in order to connect Internet. " +
						"Do you want to download it from our website?")
				.setPositiveButton("Yes. Let me download", new OpenWebsiteClickListener(this))
				.setNegativeButton("No. Already installed", new ClientInstalledClickListener(this))
				.show();
				ret = true;
			} else {
				TallalioUtils.putBooleanPref("clientInstalled5", true, false);			
			}
		}
		return ret;
	}

	public void promptRedSetup() {
		// This and the following update methods only queue a runnable on m_handler, so they can be
		// called from any thread and take effect later on the handler's thread.
		m_handler.post(new InstallPromptTask(this));
	}

	public void promptVpn() {
		m_handler.post(new VpnPrepareTask(this));
	}

	public void setFullScreen(boolean isFullScreen) {
		m_handler.post(new SetKeepScreenOnRunnable(this, isFullScreen));
	}

	public void showTimeoutMsg() {
		m_handler.post(new UsageLimitDialogRunnable(this));
	}
	
	public void unregisterListeners() {
		// Called from onDestroy. It detaches the listeners for these keys, and
		// removePrefItemListener skips keys that are no longer on the screen.
		removePrefItemListener("pref_btdun_on");
		removePrefItemListener("pref_usb_on");
		removePrefItemListener("pref_hotspot_on");
		removePrefItemListener("pref_hotspot_password");
		SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void updateBytes(boolean enabled, int sentBytes, int receivedBytes) {
		m_handler.post(new TrafficDisplayUpdater(this, enabled, sentBytes, receivedBytes));
	}

	public void updateConnections() {
		m_handler.post(new HotspotSettingsUpdater(this));
	}
	
	public void updateManualSettingsUI() {
		m_handler.post(new UpdateHotspotPrefsRunnable(this));
    }

	public void updatePrefToggle(String key, boolean isOn) {
		m_handler.post(new SetCheckBoxRunnable(this, key, isOn));
	}

	public void updatePurchaseLabel() {
		m_handler.post(new UpdatePurchaseStatusRunnable(this));
	}

	public void updateSpeed(int peak_kB) {
		m_handler.post(new ShowSpeedRunnable(this, peak_kB));
	}	

	public void updateStringPref(String key, String text) {
		m_handler.post(new SetPreferenceTextRunnable(this, key, text));
	}
	
	public void updateSummary(String key, String str) {
		m_handler.post(new SetPreferenceSummaryRunnable(this, key, str));
	}	
	
	public void updateToggle(int type, boolean isOn) {
		// The mode number is turned into its preference key through getModeText(type, "pref")
		// before the toggle update is posted.
		updatePrefToggle(MyService.getModeText(type, "pref"), isOn);
    }
}
