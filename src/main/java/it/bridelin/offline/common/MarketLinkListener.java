/*
 * On click, opens the store details page for a fixed package id through an ACTION_VIEW intent on a
 * market: URI. If no app can handle it, the exception is logged and nothing else happens.
 */
package it.bridelin.offline.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

final class MarketLinkListener implements View.OnClickListener {
    private final Activity activity;

    MarketLinkListener(final Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=it.bridelin.offlinepro")));
        } catch (final Exception e) {
            Log.e("OffLine", "No intent to handle market");
        }
    }
}
