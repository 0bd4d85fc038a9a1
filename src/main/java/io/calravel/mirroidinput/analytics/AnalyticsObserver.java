/*
 * Base type for the analytics back ends that Analytics forwards each call to. The abstract methods
 * are package-private, so only subclasses in this package can implement them.
 */
package io.calravel.mirroidinput.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class AnalyticsObserver {

    /**
     * Set by the subclass constructor; Sensors assigns it and then attaches itself through it.
     */
    protected Analytics mAnalytics;

    abstract void init(Context context,boolean isDebug);

    abstract void sendLaunchLog(String method,String parament);

    abstract void sendPostionClickLog(AnalyticsPostion postion);

    abstract void sendPageShowLog(AnalyticsPostion postion);

    abstract void sendAlertMessage(String type);

    abstract void sendWakeUpMessage(String type);

    abstract void sendMessageOnPageStart(Context context, String pageName);

    abstract void sendMessageOnPageEnd(Context context, String pageName);

    abstract void setCurrentScreen(Activity activity, String pageName);

    abstract void sendCustomPostionClickLog(String pageName);

    abstract void setCustomMessage(String key, Bundle properties);

    abstract void setPreperties(String key, String value);
}
