/*
 * Updates the traffic label of HotspotSettings and touches views, so it runs on the UI thread.
 * When disabled it resets the counters and shows the version and title. When enabled it shows sent
 * and received counts, but only if they differ from m_prevSent and m_prevRecv, which carry state
 * between runs.
 */
package com.tallalio;

import android.view.View;

final class TrafficDisplayUpdater implements Runnable {
    final HotspotSettings hotspotSettings;
    final boolean enabled;
    final int sentBytes;
    final int receivedBytes;

    TrafficDisplayUpdater(HotspotSettings hotspotSettings, boolean enabled, int sentBytes, int receivedBytes) {
        this.hotspotSettings = hotspotSettings;
        this.enabled = enabled;
        this.sentBytes = sentBytes;
        this.receivedBytes = receivedBytes;
    }

    @Override
    public final void run() {
        if (!enabled) {
            // Zeroing the previous counts makes the next enabled run with nonzero counts redraw
            // the label.
            hotspotSettings.m_prevSent = 0;
            hotspotSettings.m_prevRecv = 0;
            hotspotSettings.m_txtSpeed.setVisibility(View.GONE);
            try {
                // Only the last digit of versionCode is shown, so name 2.1 with code 47 gives "Ver
                // 2.1.7 ".
                hotspotSettings.m_txtVersion.setText("Ver " + TallalioUtils.versionName + "." + TallalioUtils.versionCode % 10 + " ");
                this.hotspotSettings.m_imgTitle.setImageResource(TallalioUtils.getResourceId("R.drawable.title"));
            } catch (Exception e) {
            }
            return;
        }
        if ((this.hotspotSettings.m_prevSent != this.sentBytes) || (this.hotspotSettings.m_prevRecv != this.receivedBytes)) {
            String text = TallalioUtils.formatCount(sentBytes) + " / " + TallalioUtils.formatCount(receivedBytes) + " ";
            hotspotSettings.m_txtVersion.setText(text);
            this.hotspotSettings.m_prevSent = this.sentBytes;
            this.hotspotSettings.m_prevRecv = this.receivedBytes;
        }
    }
}
