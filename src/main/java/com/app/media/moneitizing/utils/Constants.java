/*
 * Holds the server base URL that RetrofitHandler.create() reads, and a check on whether the active
 * network is connected.
 */
package com.app.media.moneitizing.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Constants
{
    /** The promotion server's base URL; the host sets it before a Banner is created. */
    public static String BASE_URL = "http://localhost:8080/";

    /** True when the active network is connected. */
    public static boolean IsNetworkAvailable(Context context)
    {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns null, which the check counts as offline; BannerTest
        // sets exactly that case.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
