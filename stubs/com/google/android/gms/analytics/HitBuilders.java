/*
 * Builds each hit as a map keyed by plain names (the KEY_* constants), where the real builders use
 * Measurement Protocol parameter keys.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders: each builds a plain map of the hit's values, which
 * Tracker.send() keeps. Keys are the KEY_* constants below.
 */
public class HitBuilders
{
    public static final String KEY_HIT_TYPE = "hitType";
    public static final String KEY_SCREEN_NAME = "screenName";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_ACTION = "action";
    public static final String KEY_LABEL = "label";
    public static final String KEY_VALUE = "value";

    public static final String HIT_TYPE_EVENT = "event";
    public static final String HIT_TYPE_SCREEN_VIEW = "screenview";

    protected static class HitBuilder<T extends HitBuilder<T>>
    {
        private final Map<String, String> mValues = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public final T set(String key, String value)
        {
            if (key != null)
            {
                if (value == null)
                {
                    mValues.remove(key);
                }
                else
                {
                    mValues.put(key, value);
                }
            }
            return (T) this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(mValues);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            set(KEY_HIT_TYPE, HIT_TYPE_EVENT);
        }

        public EventBuilder setCategory(String category)
        {
            return set(KEY_CATEGORY, category);
        }

        public EventBuilder setAction(String action)
        {
            return set(KEY_ACTION, action);
        }

        public EventBuilder setLabel(String label)
        {
            return set(KEY_LABEL, label);
        }

        public EventBuilder setValue(long value)
        {
            return set(KEY_VALUE, Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
    {
        public ScreenViewBuilder()
        {
            set(KEY_HIT_TYPE, HIT_TYPE_SCREEN_VIEW);
        }
    }
}
