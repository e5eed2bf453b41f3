/*
 * Waits for the Bluetooth adapter to come on and then starts the tether server. An off state shows
 * a status summary and enables the adapter, and the on broadcast that follows starts a new
 * TetherServer. All other states are ignored.
 */
package com.tallalio;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.talratec.TetherServer;

final class BluetoothStateReceiver
        extends BroadcastReceiver {
    final MyService service;

    BluetoothStateReceiver(MyService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The default of STATE_OFF makes an intent without a state extra try to turn the adapter
        // on.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        if (state == BluetoothAdapter.STATE_ON) {
            // The receiver is unregistered before the server starts, so a later on broadcast
            // cannot start a second server.
            context.unregisterReceiver(this);
            TetherServer.instance = new TetherServer();
            TetherServer.instance.start();
            return;
        }
        if (state == BluetoothAdapter.STATE_OFF) {
            TallalioUtils.setPrefSummary(2, "Starting Bluetooth ...turning on");
            BluetoothAdapter.getDefaultAdapter().enable();
            return;
        }
    }
}
