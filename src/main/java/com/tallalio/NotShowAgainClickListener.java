/*
 * Handles OK in the alert built by ShowAlertRunnable; it reads the dialog's checkbox, then
 * dismisses the dialog.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

final class NotShowAgainClickListener implements DialogInterface.OnClickListener {
    final ShowAlertRunnable parent;
    final View view;

    NotShowAgainClickListener(ShowAlertRunnable parent, View view) {
        this.parent = parent;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // When the "not show again" box is ticked, stores true under the alert's title as the pref
        // key, so the title doubles as the suppression flag.
        if (((CheckBox)view.findViewById(TallalioUtils.getResourceId("R.id.chkNotShowAgain"))).isChecked())
            TallalioUtils.putBooleanPref(parent.title, true, false);
        dialog.dismiss();
    }
}
