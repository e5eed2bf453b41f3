/*
 * Opens ServerThread's purchase URL with an ACTION_VIEW intent from the register screen, the same
 * URL OpenPurchaseLinkListener opens.
 */
package com.tallalio;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenHelpLinkListener implements View.OnClickListener {
    final RegisterActivity activity;

    OpenHelpLinkListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerThread.getPurchaseUrl())));
    }
}
