/*
 * Fans each analytics call out to every registered observer, passing the same arguments to the
 * matching abstract method. The single instance's constructor creates a Sensors object, which
 * attaches itself, so the first getInstance call registers that observer. Sensors sets up its SDK
 * only inside init, so init is meant to run before the send methods.
 */
package io.calravel.mirroidinput.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    /**
     * Static and unsynchronized; observers are called in the order they were attached.
     */
    private static List<AnalyticsObserver> observers = new ArrayList<>();

    //懒加载模式
    private static class AnalyticsHolder {
        private static final Analytics instance = new Analytics();
    }

    private Analytics() {
        // The Sensors constructor calls attach(this), so the list keeps the reference even though
        // it is not stored here.
        new Sensors(this) ;
    }

    public static Analytics getInstance() {
        return AnalyticsHolder.instance;
    }

    /**
     * No check for duplicates: attaching the same observer twice makes it receive every call
     * twice.
     */
    public void attach(AnalyticsObserver observer){
        observers.add(observer);
    }

    public void init(Context context, boolean deBug) {
        for (AnalyticsObserver observer : observers) {
            observer.init(context,deBug);
        }
    }

    public void sendLaunchLog(String method,String parament){
        for (AnalyticsObserver observer : observers) {
            observer.sendLaunchLog(method,parament);
        }
    }

    public void sendPostionClickLog(AnalyticsPostion postion){
        for (AnalyticsObserver observer : observers) {
            observer.sendPostionClickLog(postion);
        }
    }

    public void sendPageShowLog(AnalyticsPostion postion){
        for (AnalyticsObserver observer : observers) {
            observer.sendPageShowLog(postion);
        }
    }

    public void sendAlertMessage(String type){
        for (AnalyticsObserver observer : observers) {
            observer.sendAlertMessage(type);
        }
    }

    public void sendWakupMessage(String type){
        for (AnalyticsObserver observer : observers) {
            // Forwards to sendWakeUpMessage; the spelling differs between the two classes.
            observer.sendWakeUpMessage(type);
        }
    }

    public void sendMessageOnPageStart(Context context, String pageName){
        for (AnalyticsObserver observer : observers) {
            observer.sendMessageOnPageStart(context,pageName);
        }
    }

    public void sendMessageOnPageEnd(Context context, String pageName){
        for (AnalyticsObserver observer : observers) {
            observer.sendMessageOnPageEnd(context,pageName);
        }
    }

    public void setCurrentScreen(Activity activity, String pageName){
        for (AnalyticsObserver observer : observers) {
            observer.setCurrentScreen(activity,pageName);
        }
    }

    public void sendCustomPostionClickLog(String pageName){
        for (AnalyticsObserver observer : observers) {
            observer.sendCustomPostionClickLog(pageName);
        }
    }

    public void sendCustomMessage(String key, Bundle properties){
        for (AnalyticsObserver observer : observers) {
            // Forwards to setCustomMessage, which in Sensors is the method that tracks an event.
            observer.setCustomMessage(key,properties);
        }
    }

    public void sendSuccessLog(int modelId) {
        // Builds the page name from the model id, e.g. 7 becomes "success7", and passes it through
        // sendCustomPostionClickLog.
        sendCustomPostionClickLog("success" + String.valueOf(modelId));
    }

    public void setProperties(String key, String value) {
        for (AnalyticsObserver observer : observers) {
            // Forwards to setPreperties, spelled that way in the observer.
            observer.setPreperties(key,value);
        }
    }
}
