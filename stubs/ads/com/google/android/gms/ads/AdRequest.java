/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): only the members
 * Banner calls, so that the library builds and runs without it.
 */
package com.google.android.gms.ads;

public class AdRequest
{
    private AdRequest()
    {
    }

    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
