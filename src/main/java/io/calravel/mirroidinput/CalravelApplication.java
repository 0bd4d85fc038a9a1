/*
 * Holds process-wide state for the app. In onCreate it creates a notification channel, then starts
 * two background threads: one loads the advertising ID info into adInfo, the other loads remote
 * config and then starts analytics. Other classes reach this state through getInstance(), so
 * instance is assigned before anything else in onCreate. adInfo stays null until its thread
 * finishes, and stays null if the lookup throws. isShowAppCenter stays false until the remote
 * config value is read.
 */
package io.calravel.mirroidinput;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class CalravelApplication extends Application {

    /**
     * Assigned in onCreate before either thread starts, so the threads and any later caller of
     * getInstance see it set.
     */
    private static CalravelApplication instance;

    private AdvertisingIdClient.AdInfo adInfo;
    private static final String KEY_SHOWAPPCENTER = "showAppCenter";

    /**
     * Written by the config thread and again by the fetch listener, so its value can change after
     * startup.
     */
    public static  boolean isShowAppCenter = false;

    public static CalravelApplication getInstance() {
        return instance;
    }


    public AdvertisingIdClient.AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Empty until setUAString is called; the JavaScript bridge's getUA hands this value to the
     * page as is.
     */
    private String UAString = "";

    public String getUAString() {
        return UAString;
    }

    public void setUAString(String UAString) {
        this.UAString = UAString;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Notification channels exist only from Android 8.0; notifications must name the id
        // "calravel" to post on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel("calravel", "Calravel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        initAdinfo();
        initAnalytics();
    }


    private void initAdinfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lookup blocks, so it runs on its own thread; any exception leaves adInfo
                    // null, which getGAID reports as unknown.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(CalravelApplication.getInstance().getApplicationContext());
                } catch (Exception e) {
                    adInfo = null;
                }
            }
        }).start();
    }


    private void initAnalytics() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Ln.i("MMMMMM    start initRemoteConfig");
                // Runs before the analytics start on the same thread, so analytics begins after
                // the defaults are set and the flag has had a first read; the fetch itself
                // completes later.
                initRemoteConfig();
                Ln.i("MMMMMMM    start initAnalytics=======");
                GoogleAnalytics.getInstance().initAnalytics();

            }
        }).start();


    }


    private void initRemoteConfig(){
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remote_config);

        // Cache lifetime in seconds, so a fetch within an hour of the last one can be served from
        // cache; developer mode is switched off above, so the check below leaves this at 3600.
        long  cacheExpiration = 3600;

        if (firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        if (task.isSuccessful()) {
                            Ln.i("MMMMMMMMM    firebaseRemote  fetch  sucecess");

                            // Fetched values take effect only once activated, which is why the
                            // flag is read again straight after.
                            firebaseRemoteConfig.activateFetched();
                            updateRemoteConfig(firebaseRemoteConfig);

                        } else {
                            Ln.i("MMMMMMMMM    firebaseRemote  fetch  failed");

                        }

                    }
                });
        // Reads the flag at once from the defaults or from values activated earlier, without
        // waiting for the fetch; the listener reads it again on success.
        updateRemoteConfig(firebaseRemoteConfig);



    }

    private void updateRemoteConfig(FirebaseRemoteConfig mFirebaseRemoteConfig){

        isShowAppCenter= mFirebaseRemoteConfig.getBoolean(KEY_SHOWAPPCENTER);
        Ln.i("MMMMMMMMMMMMMM   isShowAppCenter :" + isShowAppCenter);
    }
}
