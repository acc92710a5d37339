/*
 * Broadcast receiver that asks NetworkUtil for a connectivity status string on each broadcast and
 * discards it; no state changes here.
 */
package br.tv.cdn.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        NetworkUtil.getConnectivityStatusString(context);

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()))
        {
        }
    }
}
