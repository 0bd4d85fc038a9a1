package io.calravel.mirroidinput;

import android.content.Context;

/**
 * The advertising id, asked of Google Play services through their own client, which throws where
 * they are absent; the callers then answer "UnknowGAID".
 */
public class AdvertisingIdClient {

    public static class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Blocks on Google Play services, so it must not run on the main thread.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        return new AdInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
    }
}
