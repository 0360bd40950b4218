/*
 * Hands each non-null broadcast it receives to the BestNetworkSwitcher instance, which does all
 * the handling.
 */
package org.ixtero.WifiManager.best;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BestNetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            BestNetworkSwitcher.getInstance(context).handleIntent(intent);
        }
    }

}
