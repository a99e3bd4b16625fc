/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): only the members
 * Banner calls, so that the library builds and runs without it.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
    }

    public void onAdClicked()
    {
    }
}
