/*
 * Broadcast receiver whose onReceive is empty, so every delivered intent is ignored.
 */
package com.lorrevio.coolcamhbplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMReceiver extends BroadcastReceiver {

    public final void onReceive(Context context, Intent intent) {
    }
}
