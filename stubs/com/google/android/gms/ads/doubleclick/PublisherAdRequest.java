package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for Google Mobile Ads (Ad Manager): an ad request. It carries nothing; no request ever
 * leaves the device.
 */
public final class PublisherAdRequest
{
    private PublisherAdRequest()
    {
    }

    public static final class Builder
    {
        public PublisherAdRequest build()
        {
            return new PublisherAdRequest();
        }
    }
}
