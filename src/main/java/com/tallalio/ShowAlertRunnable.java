package com.tallalio;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

final class ShowAlertRunnable implements Runnable {
    final String message;
    final HotspotSettings settings;
    final String title;

    ShowAlertRunnable(HotspotSettings hotspotsettings, String s, String s1) {
        settings = hotspotsettings;
        message = s;
        title = s1;
    }

    @Override
    public final void run() {
        LayoutInflater layoutinflater = settings.getLayoutInflater();
        int i = TallalioUtils.getResourceId("R.layout.alert");
        View view = layoutinflater.inflate(i, null);
        TextView textview = (TextView)view.findViewById(TallalioUtils.getResourceId("R.id.txtMessage"));
        textview.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(settings);
        builder.setView(view);
        NotShowAgainClickListener notshowagainclicklistener = new NotShowAgainClickListener(this, view);
        builder.setPositiveButton("Ok", notshowagainclicklistener).show();
    }
}
