/*
 * Gives a web page device details through its @JavascriptInterface methods: advertising ID, MAC,
 * user agent, OS version, locale, screen size and Android ID. It also lets the page open a store
 * link and fire GET requests. Each getter reads from the CalravelApplication singleton, so that
 * object must exist before the page calls in, and several getters return a fixed placeholder when
 * a value is missing. startGooglePlay resolves a tracking link through HttpsUtils and opens the
 * result in the Play Store app, falling back to a toast. The public methods without the annotation
 * cannot be called from the page on API 17 and later.
 */
package io.calravel.mirroidinput;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class CalravelJSCallBack {

    /**
     * The ID is returned only after the application's background lookup has finished and
     * succeeded; before that, or after a failure, the page gets the placeholder.
     */
    @JavascriptInterface
    public  String getGAID(){

        AdvertisingIdClient.AdInfo adInfo =CalravelApplication.getInstance().getAdInfo();
        if (adInfo != null) {
            return adInfo.getId();
        }
        return "UnknowGAID";
    }

    @JavascriptInterface
    public  String getMac(){

        // Which reader runs depends on the Android version (see MacUtils.getMac), so the page may
        // receive null, an empty string or an address.
        return  MacUtils.getMac(CalravelApplication.getInstance().getApplicationContext());
    }

    @JavascriptInterface
    public  String getUA(){

        return  CalravelApplication.getInstance().getUAString();
    }
    @JavascriptInterface
    public  String getOSVersion(){

        return  Build.VERSION.RELEASE;
    }
    @JavascriptInterface
    public  String getLanguage(){

        // Language code only, such as "en"; getCountry returns the region part of the same locale,
        // such as "US".
        return  CalravelApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
    }

    @JavascriptInterface
    public  String getCountry(){

        return  CalravelApplication.getInstance().getResources().getConfiguration().locale.getCountry();
    }

    @JavascriptInterface
    public  String getScreenSize(){

        WindowManager wm  = (WindowManager)CalravelApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Pixel size of the default display in its current orientation, for example
            // "1080x2340".
            return  "" +metrics.widthPixels+ "x" + metrics.heightPixels;
        }
        return "UnkonwScreenSize";
    }
    @JavascriptInterface
    public  String getAndroidID(){
        String androidID =  Settings.System.getString(CalravelApplication.getInstance().getContentResolver(),
                Settings.System.ANDROID_ID);

        // The setting can be absent, in which case the page gets a placeholder instead of null.
        return  androidID == null ? "UnknowAndoridID" :  androidID;
    }

    @JavascriptInterface
    public  void startGooglePlay(String trackLink){


        try {
            Ln.i("MMMMMMM  longgetracklink:" + trackLink);
            // A null or empty link is dropped, with no request, callback or notice.
            if (trackLink  != null && !TextUtils.isEmpty(trackLink)) {

                HttpsUtils.getInstance().get(trackLink, new HttpsUtils.OnRequestCallBack() {
                    @Override
                    public void onSuccess(String result) {

                        Ln.i("MMMMMMM   https result :" + result);
                        Ln.i("MMMMMMM   packageName :" + result);


                        // The whole response body is used as the link to open; a null or empty
                        // body is treated as not found.
                        if (result != null && !TextUtils.isEmpty(result)){

                            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                            googlePlayIntent.setData(Uri.parse(result));
                            // Pinning the intent to the Play Store app means resolveActivity finds
                            // nothing when that app is missing or cannot take the link, and the
                            // else branch then shows the toast instead.
                            googlePlayIntent.setPackage("com.android.vending");
                            // Needed because the activity is started from the application context,
                            // which has no task of its own.
                            googlePlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (googlePlayIntent.resolveActivity(CalravelApplication.getInstance().getPackageManager()) !=null) {


                                CalravelApplication.getInstance().getApplicationContext().startActivity(googlePlayIntent);
                            }else {

                                Ln.i("MMMMMMM  have not google play and  webview");

                                showPackageNotFound(result);

                            }

                        }else {
                            showPackageNotFound(result);

                        }


                    }

                    @Override
                    public void onFail(Exception e) {

                        Ln.i("MMMMMM    https   onFail :");
                        // On a failed request the toast shows the tracking link itself, since
                        // there is no response to show.
                        showPackageNotFound(trackLink);

                    }
                });

            }
        }catch (ActivityNotFoundException e){
            Ln.i("MMMMMMMMMMMM    activity not found");


            new AlertDialog.Builder(CalravelApplication.getInstance().getApplicationContext())
                    .setTitle("Package not found")
                    .setMessage(" Package :" + trackLink + " has' not found")
                    .setPositiveButton("确定", null).show();


        }

    }

    // The request's callbacks run on its own thread, and an application context holds no window
    // for a dialog, so the notice is a toast on the main thread.
    private void showPackageNotFound(final String result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CalravelApplication.getInstance(), " Package :" + result + " has' not found", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the app center's own https pages load in a view that carries the calravelAppcenter
     * bridge: any other link goes to an outside app, when one takes it, and true is returned.
     */
    public static boolean openOutside(Context context, String url, String appCenterUrl) {
        Uri link = Uri.parse(url);
        // Both the scheme and the host must match, so an http link to the app center's host still
        // goes outside; appCenterUrl must parse to a URL with a host, because that host is
        // dereferenced here.
        if ("https".equals(link.getScheme()) && Uri.parse(appCenterUrl).getHost().equals(link.getHost())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
        // Returns true even when no app resolves the intent, and in that case nothing opens.
        return true;
    }

    @JavascriptInterface
    public	void	doGetRequest(final	String	url)	{
        // The request runs on its own thread and the page gets no result or status back.
        new	Thread(new	Runnable(){
            @Override
            public	void	run()	{
                HttpsURLConnection connect =	getHttpsConnect(url);
                if	(connect	!=	null)	{
                    try	{
                        // Only connect() is called and no response is read before disconnecting.
                        connect.connect();
                        Ln.i("MMMMMMMMMMM   connected");

                        connect.disconnect();
                    } catch	(IOException	e)	{
                        e.printStackTrace();
                        Ln.i("MMMMMMMMMMM  exception ex:" + e.getMessage());

                        if	(connect !=	null)	{
                            connect.disconnect();
                        }
                    }
                }
            }
        }).start();
    }

    private	HttpsURLConnection	getHttpsConnect(String	url)	{
        try	{

            // Returns null for null or empty input and for a malformed URL; it also returns null
            // for a non-https URL, because the cast then throws and the catch below handles it.
            if (url != null && !TextUtils.isEmpty(url)) {
                URL urlSource =	new URL(url);
                HttpsURLConnection urlConnection =	(HttpsURLConnection)urlSource.openConnection();
                //以下设置Https请求相关属性，具体根据具体request而定
                urlConnection.setRequestMethod("GET");
                // Both limits are in milliseconds, so the read and connect timeouts are five
                // seconds each.
                urlConnection.setReadTimeout(5	*	1000);
                urlConnection.setConnectTimeout(5	*	1000);
                return	urlConnection;
            }
        }catch	(Exception	e)	{
            e.printStackTrace();

        }
        return	null;
    }

    /**
     * Takes the text after the first '?' and returns the value of the first "id" parameter:
     * "...?id=com.a.b&hl=en" gives "com.a.b". It returns "" when there is none. With no '?',
     * indexOf gives -1, so the whole string is searched.
     */
    private  String getPackageName(String trackLinkUrl) {
        String packageName = "";

        if (trackLinkUrl != null && !TextUtils.isEmpty(trackLinkUrl)) {
            String testString = trackLinkUrl.substring(trackLinkUrl.indexOf("?") + 1, trackLinkUrl.length());

            String[] strings = testString.split("&");

            for (int i = 0; i < strings.length; i++) {


                // Splits on every '=', so "id=a=b" gives three parts and only "a" is returned.
                String[] s = strings[i].split("=");

                if (s.length > 1 && "id".equals(s[0])) {
                    packageName = s[1];

                    break;
                }
            }


        }

        return packageName;
    }

    /**
     * Returns the names of non-system packages, each followed by a comma (for example
     * "com.a,com.b,"), or "" when there are none; on Android 11 and later only packages visible to
     * this app are listed.
     */
    public  String  getInstallPackage(){

        List<PackageInfo> list;
        PackageManager manager = CalravelApplication.getInstance().getPackageManager();
        list = manager.getInstalledPackages(0);
        StringBuffer packages = new StringBuffer();
        for(PackageInfo temp : list){

            if((temp.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0){
                packages.append(temp.packageName);
                packages.append(",");
            }

        }
        return  packages.toString();

    }

    public String getDeviceName(){


        String deviceName = Settings. Global.getString(CalravelApplication.getInstance().getContentResolver(), Settings.Global.DEVICE_NAME);
        // If the manufacturer contains HUAWEI in any letter case, the name is read from a system
        // property instead of the global device-name setting.
        if (	Build.MANUFACTURER	!=	null	&&	Build.MANUFACTURER.toUpperCase().indexOf("HUAWEI")	>	-1){
            String unknown =	"unknown";
            deviceName =	getProp("ro.config.marketing_name",	unknown);
        }
        // A missing, empty or "unknown" name is replaced by the manufacturer and model joined by
        // two spaces.
        if (deviceName == null || deviceName.isEmpty() || "unknown".equals(deviceName)) {

            deviceName = ""+ Build.MANUFACTURER + "  " + Build.MODEL;

        }


        return deviceName;
    }




    private	String	getProp(String	name,	String	defValue){
        try	{
            // SystemProperties is not in the public SDK, so it is reached by reflection; any
            // failure along the way, including a blocked hidden API, returns defValue.
            Class<?>	clazz =	Class.forName("android.os.SystemProperties");
            Method getter =	clazz.getMethod("get",	String.class,	String.class);
            return	(String)	getter.invoke(clazz,	name,	"unknown");
        }	catch	(Exception	e){
            e.printStackTrace();
        }	catch	(Throwable	e){
        }
        return	defValue;
    }

    public  String	getCPU(){
        // Returns only the primary ABI, for example "arm64-v8a".
        return	Build.CPU_ABI;
    }
}
