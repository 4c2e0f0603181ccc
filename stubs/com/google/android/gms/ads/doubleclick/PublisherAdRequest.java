package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads (Ad Manager): an ad request. It only carries the custom targeting
 * set on its Builder; no request ever leaves the device.
 */
public final class PublisherAdRequest
{
    private final Bundle mCustomTargeting;

    private PublisherAdRequest(Builder builder)
    {
        mCustomTargeting = new Bundle(builder.mCustomTargeting);
    }

    public Bundle getCustomTargeting()
    {
        return mCustomTargeting;
    }

    public static final class Builder
    {
        private final Bundle mCustomTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value)
        {
            mCustomTargeting.putString(key, value);
            return this;
        }

        public PublisherAdRequest build()
        {
            return new PublisherAdRequest(this);
        }
    }
}
