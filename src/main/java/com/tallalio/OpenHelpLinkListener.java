package com.tallalio;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenHelpLinkListener implements View.OnClickListener {
    final RegisterActivity activity;

    OpenHelpLinkListener(RegisterActivity registeractivity) {
        activity = registeractivity;
    }

    @Override
    public final void onClick(View view) {
        Uri uri = Uri.parse(ServerThread.getPurchaseUrl());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        activity.startActivity(intent);
    }
}
