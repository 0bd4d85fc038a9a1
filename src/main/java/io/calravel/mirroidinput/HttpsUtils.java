package io.calravel.mirroidinput;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Resolves a tracking link to the store link it redirects to.
 */
public class HttpsUtils {

    private static final int MAX_REDIRECTS = 10;

    public interface OnRequestCallBack {
        void onSuccess(String result);

        void onFail(Exception e);
    }

    private static class HttpsUtilsHolder {
        private static final HttpsUtils instance = new HttpsUtils();
    }

    public static HttpsUtils getInstance() {
        return HttpsUtilsHolder.instance;
    }

    /**
     * Runs on a new plain thread with no Looper, since the callbacks prepare one themselves.
     */
    public void get(final String url, final OnRequestCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = resolve(url);
                } catch (Exception e) {
                    callBack.onFail(e);
                    return;
                }
                callBack.onSuccess(result);
            }
        }).start();
    }

    /**
     * Follows the redirects by hand, since they may switch between http, https and a store scheme
     * such as market://, and gives the address where they end.
     */
    private String resolve(String link) throws Exception {
        URI uri = new URI(link);
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                return uri.toString();
            }
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + uri);
            }
            if (code < 300 || location == null) {
                return uri.toString();
            }
            uri = uri.resolve(location);
        }
        throw new IOException("Too many redirects from " + link);
    }
}
