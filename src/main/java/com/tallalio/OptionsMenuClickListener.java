/*
 * Click handler that opens the options menu of the HotspotSettings screen it holds.
 */
package com.tallalio;

import android.view.View;

final class OptionsMenuClickListener implements View.OnClickListener
{
    final HotspotSettings settings;
    
    OptionsMenuClickListener(HotspotSettings s) {
            settings = s;
    }

    public final void onClick(View v)
    {
            settings.openOptionsMenu();
    }
}
