package com.tallalio;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

final class NotShowAgainClickListener implements DialogInterface.OnClickListener {
    final ShowAlertRunnable parent;
    final View view;

    NotShowAgainClickListener(ShowAlertRunnable showalertrunnable, View view1) {
        parent = showalertrunnable;
        view = view1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        if (((CheckBox)view.findViewById(TallalioUtils.getResourceId("R.id.chkNotShowAgain"))).isChecked())
            TallalioUtils.putBooleanPref(parent.title, true, false);
        dialoginterface.dismiss();
    }
}
