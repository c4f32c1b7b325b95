package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the analytics service, which is not served here. It keeps whether collection is
 * enabled and sends nothing.
 */
public class FirebaseAnalytics
{
    public static FirebaseAnalytics instance;
    public boolean collectionEnabled = false;

    public static class Param
    {
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event
    {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Events are discarded here, unlike the real Firebase Analytics, which records and uploads
     * them.
     */
    public void logEvent(String name, Bundle params) {
        // nothing is sent
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
