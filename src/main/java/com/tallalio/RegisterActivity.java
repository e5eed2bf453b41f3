/*
 * Upgrade screen that makes itself the shared app context, titles itself with the license level
 * followed by a stored pref value, and wires three buttons to their own listeners. showMessage
 * posts through the handler, so callers on any thread get the message shown on the activity's
 * thread.
 */
package com.tallalio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

public class RegisterActivity extends Activity {
	ProgressDialog progressDialog = null;
    private Handler handler = new Handler();    

    public final void showMessage(String msg) {
        handler.post(new ShowMessageRunnable(this, msg));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TallalioUtils.appContext = this;
        setContentView(TallalioUtils.getResourceId("R.layout.register"));
        String levelTitle = "" + TallalioUtils.licenseLevel + TallalioUtils.getStringPref("pnhash", false);
        setTitle("Upgrade to Full Version " + "(" + levelTitle + ")");
        Button button = (Button) findViewById(TallalioUtils.getResourceId("R.id.btnPurchase"));
        button.setOnClickListener(new OpenHelpLinkListener(this));
        button = (Button) findViewById(TallalioUtils.getResourceId("R.id.btnKeyUnlock"));
        button.setOnClickListener(new OpenPurchaseLinkListener(this));
        button = (Button) findViewById(TallalioUtils.getResourceId("R.id.btnRegister"));
        button.setOnClickListener(new VerifySerialClickListener(this));
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Clears the shared context only if it still points here, so a newer activity that took it
    	// over keeps it.
    	if(TallalioUtils.appContext == this)
    		TallalioUtils.appContext = null;
    }
}
