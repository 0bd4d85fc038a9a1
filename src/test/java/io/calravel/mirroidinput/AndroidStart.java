package io.calravel.mirroidinput;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The application as Android starts it: Robolectric leaves the manifest's content providers
 * uncreated until first use, while Android creates them before Application.onCreate (okdownload
 * takes its context from its provider then). Named in robolectric.properties.
 */
public class AndroidStart extends CalravelApplication {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class) Class.forName(info.name)).create(info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
