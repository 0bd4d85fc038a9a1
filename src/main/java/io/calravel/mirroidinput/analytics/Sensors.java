/*
 * Sensors Analytics back end for Analytics. Constructing it registers it with the given Analytics.
 * init sets up the SDK, identifies the device by its normalised MAC address and registers common
 * properties. setCustomMessage is the one method here that hands an event to the SDK, and it does
 * so on a separate thread.
 */
package io.calravel.mirroidinput.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.calravel.mirroidinput.CalravelJSCallBack;

import org.json.JSONObject;

public class Sensors extends AnalyticsObserver {

    /**
     * Creating another Sensors with the same Analytics registers a second observer, which then
     * receives every call as well.
     */
    public Sensors(Analytics analysics) {
        mAnalytics = analysics;
        mAnalytics.attach(this);
    }


    /**
     * Public and non-final, so another value can be set before init, the only method here that
     * reads it.
     */
    public static String SA_SERVER_URL = "https://bi.sample-analytics.example/sa";
    public static String SA_CONFIGURE_URL = "https://bi.sample-config.example/config";
    /**
     * Stored by init.
     */
    private  Context context;

    @Override
    public void init(Context context, boolean deBug) {
        try {
            // Any failure inside this block, such as a JSON or SDK error, is printed and the
            // remaining steps are skipped. For example, if identify throws, the common properties
            // are never registered.
            this.context = context;
            //初始化SDK
            SensorsDataAPI.DebugMode debugMode = deBug ? SensorsDataAPI.DebugMode.DEBUG_ONLY: SensorsDataAPI.DebugMode.DEBUG_OFF;
            // The call with a server URL sets up the SDK singleton. The later sharedInstance calls
            // return that same instance.
            SensorsDataAPI sensorsDataAPI = SensorsDataAPI.sharedInstance(context, SA_SERVER_URL, debugMode);

            CalravelJSCallBack calravelJSCallBack = new CalravelJSCallBack();
            // TextUtils.isEmpty covers both null and "", and either gives twelve zeros. Otherwise
            // colons are removed and letters lower-cased, so "AA:BB:CC:DD:EE:FF" becomes
            // "aabbccddeeff".
            String currentMac = TextUtils.isEmpty(calravelJSCallBack.getMac()) ? "000000000000" : calravelJSCallBack.getMac().replaceAll(":", "").toLowerCase();

            // The normalised MAC address serves as this device's distinct id.
            sensorsDataAPI.identify(currentMac);

            //预置属性
            JSONObject properties = new JSONObject();
            properties.put("calravel_mac",currentMac);
            // The version is a fixed string, not read from the package.
            properties.put("calravel_version", "1.13.0");
            properties.put("calravel_lan", calravelJSCallBack.getLanguage());
            properties.put("calravel_channel","Calravel");
            properties.put("product","Calravel");
            properties.put("type","app");
            // Registered as super properties, so the SDK adds them to the events tracked after
            // this point.
            SensorsDataAPI.sharedInstance(context).registerSuperProperties(properties);

        } catch (Exception ignored) {
            // The exception is printed, not rethrown, so Analytics.init goes on to the next
            // observer.
            ignored.printStackTrace();
        }

    }

    @Override
    public void sendLaunchLog(String method,String parament) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("launch_method", method);
            properties.put("launch_parameter", parament);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void sendPostionClickLog(AnalyticsPostion postion) {
        try {
            JSONObject properties = new JSONObject();
            // A null postion throws here; the catch below prints it.
            properties.put("position", postion.getPostion());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    void sendPageShowLog(AnalyticsPostion postion) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("position", postion.getPostion());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    void sendAlertMessage(String type) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("alert_type", type);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    void sendWakeUpMessage(String type) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("alert_type", type);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    void sendMessageOnPageStart(Context context, String pageName) {
    }

    @Override
    void sendMessageOnPageEnd(Context context, String pageName) {
    }

    @Override
    void setCurrentScreen(Activity activity, String pageName) {
    }

    @Override
    void sendCustomPostionClickLog(String pageName) {
    }

    @Override
    void setCustomMessage(String key, Bundle properties) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Bundle.getString returns null for values that are not Strings, and JSONObject.put
            // with a null value removes the key, so only String entries reach the event. A null
            // Bundle throws and lands in the catch.
            for (String jsonKey : properties.keySet()) {
                jsonObject.put(jsonKey, properties.getString(jsonKey));
            }
            // Each call starts a new thread so that tracking does not block the caller. An
            // exception thrown inside run is not caught by the catch below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The no-argument sharedInstance depends on init having already created the
                    // SDK instance with a server URL.
                    SensorsDataAPI.sharedInstance().track(key, jsonObject);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void setPreperties(String key, String value) {
    }
}
