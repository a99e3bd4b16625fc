/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): only the members
 * Banner calls, so that the library builds and runs without it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Loads on the main thread: succeeds when an ad unit id is set, fails when it is null or empty.
 * A click calls the listener's onAdClicked.
 */
public class AdView extends View
{
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context)
    {
        super(context);
        setOnClickListener(view -> adListener.onAdClicked());
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize)
    {
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    /**
     * Fetches nothing: any non-empty id succeeds, and an empty id fails through the listener,
     * whereas the SDK's loadAd throws if the size or id is unset.
     */
    public void loadAd(AdRequest adRequest)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null)
            {
                return;
            }
            if (adUnitId == null || adUnitId.isEmpty())
            {
                adListener.onAdFailedToLoad(new LoadAdError());
            } else
            {
                adListener.onAdLoaded();
            }
        });
    }

    public void destroy()
    {
        adListener = null;
    }
}
