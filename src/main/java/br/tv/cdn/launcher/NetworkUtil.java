/*
 * Turns the device's active network into a status code and a user-facing message;
 * getConnectivityStatusString is built on getConnectivityStatus, so the code and the message
 * always agree.
 */
package br.tv.cdn.launcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network: 1 for connected Wi-Fi, 2 for connected Ethernet, 0 for anything else.
 */
public class NetworkUtil
{
    public static int getConnectivityStatus(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network at all, and a network that is still connecting or has disconnected,
        // both give 0 before the type is ever checked.
        if (activeNetwork == null || !activeNetwork.isConnected())
        {
            return 0;
        }

        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return 1;
        }

        if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
        {
            return 2;
        }

        // Any other connected type, such as mobile data, also gives 0.
        return 0;
    }

    public static String getConnectivityStatusString(Context context)
    {
        switch (getConnectivityStatus(context))
        {
            case 1:
                return "Conectado via Wi-Fi";
            case 2:
                return "Conectado via Ethernet";
            default:
                return "Sem conexao com a internet";
        }
    }
}
