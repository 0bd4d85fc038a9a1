/*
 * A lazily built singleton passes the application context to the analytics setup. It reads
 * CalravelApplication's instance, so initAnalytics must run only after that application object
 * exists.
 */
package io.calravel.mirroidinput;

import io.calravel.mirroidinput.analytics.Analytics;

/**
 * Sets up the app's analytics once the application has started.
 */
public class GoogleAnalytics {

    private static class GoogleAnalyticsHolder {
        private static final GoogleAnalytics instance = new GoogleAnalytics();
    }

    public static GoogleAnalytics getInstance() {
        return GoogleAnalyticsHolder.instance;
    }

    public void initAnalytics() {
        Analytics.getInstance().init(CalravelApplication.getInstance().getApplicationContext(), false);
    }
}
