/*
 * Hosts a two-tab screen: a connect panel with a one-page pager, and an app center page shown in a
 * WebView. onCreate inflates the layout, wires both tab buttons to one listener, builds the pager,
 * selects the app-center tab, and then either hides the app center or loads it, depending on the
 * locale. setButtonStatus records the selected tab in btn_connectStatus, and
 * setAssistantConnectStatus reads that value to decide whether a status dot appears on the connect
 * button. The web page calls back through methods exposed as "calravelAppcenter" to read device
 * details, open store links and send tracking GET requests on background threads.
 */
package io.calravel.mirroidinput.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.calravel.mirroidinput.AdvertisingIdClient;
import io.calravel.mirroidinput.HttpsUtils;
import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.MacUtils;
import io.calravel.mirroidinput.CalravelApplication;
import io.calravel.mirroidinput.CalravelJSCallBack;
import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.fragment.BaseFragment;
import io.calravel.mirroidinput.fragment.CalravelPageAdapter;
import io.calravel.mirroidinput.fragment.CalravelViewPager;
import io.calravel.mirroidinput.fragment.WelcomeFragment;
import io.calravel.mirroidinput.service.CalravelInputMethodService;

import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class WelcomeActivity extends AppCompatActivity {
    CalravelViewPager viewPager;
    CalravelPageAdapter pageAdapter;
    /**
     * Ids of the indicator TextViews; setDotStatus recolors every entry, so the array length sets
     * how many dots take part.
     */
    int[] dots = new int[] {R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3};
    /**
     * Filled from the launching intent's "tab" extra; getStringExtra yields null when that extra
     * is absent, which replaces this empty default.
     */
    String openTab = "";
    Button btn_connect;
    Button btn_appcenter;
    LinearLayout layout_connect;
    LinearLayout layout_appcenter;
    LinearLayout layout_ctrl;
    WebView web_appcenter;
    /**
     * Selected tab: 1 means connect is shown, 2 means app center is shown, 0 only until onCreate
     * calls setButtonStatus(2).
     */
    int btn_connectStatus = 0;
    private static final String appcenter_url = "https://res.appcenter.example/h5/game/index.html#/";
    private static final String accessibilityServiceName = "io.calravel.mirroidinput.service.CalravelAppWatchService";

    /**
     * Store notice shared between the callback that creates it and mHandler, which closes it after
     * its delay.
     */
    Dialog gpDialog;
    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // From KitKat on, translucent status and navigation bars let the layout draw behind the
        // system bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        Intent extras =getIntent();
        if(extras != null) {
            openTab = extras.getStringExtra("tab");
        }
        setContentView(R.layout.start);

        btn_connect = (Button)findViewById(R.id.btn_connectStatus);
        btn_appcenter = (Button)findViewById(R.id.btn_gamestatus);
        btn_connect.setOnClickListener(btnClick);
        btn_appcenter.setOnClickListener(btnClick);
        layout_connect =(LinearLayout)findViewById(R.id.layout_connect);
        layout_appcenter =(LinearLayout)findViewById(R.id.layout_app);
        web_appcenter =(WebView)findViewById(R.id.web_appcenter);
        layout_ctrl=(LinearLayout)findViewById(R.id.layout_ctrl);
        TextView tv_contactus= (TextView)findViewById(R.id.btn_contactus);
        tv_contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent("android.intent.action.VIEW", Uri.parse("https://www.appcenter.example/faq#contactus"));
                startActivity(intent);
            }
        });
        // Cached once here in the field declared further down; it is not refreshed later.
        hasGooglePlay=hasGooglePlay();

        viewPager = (CalravelViewPager)findViewById(R.id.pager);
        viewPager.allowSwiping(true);
        // The pager gets a single WelcomeFragment, and initFragment runs before adding it so the
        // fragment carries its layout id argument.
        pageAdapter = new CalravelPageAdapter(this);

        WelcomeFragment fragment;
        fragment = new WelcomeFragment();
        initFragment(fragment, R.layout.welcome);

        pageAdapter.addFragments(fragment);
        pageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(pageAdapter);
        // Index 0 highlights the first dot to match the only page.
        setDotStatus(0);

        // Must run before setAssistantConnectStatus below, because that method branches on the
        // btn_connectStatus value set here.
        setButtonStatus(2);

        // These set the top icons, which setAssistantConnectStatus later keeps by reusing the top
        // compound drawable.
        setDrawable(btn_appcenter, R.drawable.icon_appcenter_active);
        setDrawable(btn_connect, R.drawable.icon_connect_active);


        // This branch only runs when the country is CN, so isShowAppCenter returns false inside
        // diableCNTab and the app center and tab bar are hidden; in every other locale the page is
        // loaded.
        if(isChinaArea()){
            diableCNTab();
        }else{
            initAppcenter();
        }
        // Reads the input service's static connection flag so the dot color matches the current
        // state.
        setAssistantConnectStatus(CalravelInputMethodService.isConnect);

        Ln.i("MMMMMMMMMMMM   DeviceName:"+new CalravelJSCallBack().getDeviceName()+"   Device:"+ Build.DEVICE+"  vendor:"+Build.MANUFACTURER);
    }

    private void diableCNTab() {
        if(!isShowAppCenter()) {
            layout_appcenter.setVisibility(View.GONE);
            layout_ctrl.setVisibility(View.GONE);
            layout_connect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both parts must match: zh-CN gives true, while zh-TW or en-CN give false. It reads the
     * application's configuration, not the activity's.
     */
    private boolean isChinaArea(){
        Configuration conf = CalravelApplication.getInstance().getResources().getConfiguration();
        Locale locale = conf.locale;
        Ln.i("MMMMMMMMMM    lan:"+ locale.getLanguage()+"   country:"+locale.getCountry());
        if(("zh".equals(locale.getLanguage())) && ("CN".equals(locale.getCountry()))){
            return true;
        }
        return false;
    }
    /**
     * Only the country is compared, so any language with TH, VN or ID counts.
     */
    private boolean isShowAppCenter(){
        Configuration conf = CalravelApplication.getInstance().getResources().getConfiguration();
        Locale locale = conf.locale;
        return "TH".equals(locale.getCountry())||"VN".equals(locale.getCountry())||"ID".equals(locale.getCountry());
    }
    /**
     * Called from onCreate and on each app-center tab click, so every click sets up the settings
     * again, registers the bridge again and reloads the start page.
     */
    public void initAppcenter(){
        WebSettings webSettings = web_appcenter.getSettings();
        String ua= webSettings.getUserAgentString();
        // Stores the WebView's default user agent so getUA can hand it back to the page.
        CalravelApplication.getInstance().setUAString(ua);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // On Lollipop and later, http subresources are blocked on the https page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setJavaScriptEnabled(true);
        web_appcenter.setBackgroundColor(Color.parseColor("#1C1B20"));
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposes this activity's @JavascriptInterface methods to page scripts under the name
        // calravelAppcenter.
        web_appcenter.addJavascriptInterface(this, "calravelAppcenter");
        web_appcenter.loadUrl(appcenter_url);
        // Set after loadUrl, so it governs the navigations that follow the first load.
        web_appcenter.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that openOutside claims leave the WebView; all others are loaded in this
                // same view, and returning true marks each one as handled.
                if (CalravelJSCallBack.openOutside(WelcomeActivity.this, url, appcenter_url)) {
                    return true;
                }
                web_appcenter.loadUrl(url);
                Ln.i("MMMMMMMMMM   override url:"+url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
    }
    /**
     * Shows the spinner before returning; it cannot be cancelled by back or an outside touch, so
     * the caller must close it with closeDialog.
     */
    private Dialog createLoadingDialog(){
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.loading, null);
        // The dialog uses the dialog_view child of the inflated tree, inflated with no parent.
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView img_loading=(ImageView)v.findViewById(R.id.img);
        Animation hyperspaceJumpAnimation = AnimationUtils
                .loadAnimation(this, R.anim.rotate_animation);
        // The rotation is started on the image before the dialog is shown.
        img_loading.startAnimation(hyperspaceJumpAnimation);

        Dialog loadingDialog = new Dialog(this, R.style.CalravelDialogStyle);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        loadingDialog.show();
        return loadingDialog;

    }

    /**
     * Unlike the loading dialog, this notice can be dismissed by back or an outside touch; any
     * dismissal fires an attached dismiss listener such as quitLooper.
     */
    private Dialog creategpDialog(){
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.loadgoogle, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.gp_view);

        Dialog loadingDialog = new Dialog(this, R.style.TransDialogStyle);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        loadingDialog.show();
        return loadingDialog;

    }
    /**
     * Null or already hidden dialogs are skipped, so calling it twice is harmless.
     */
    private void closeDialog(Dialog mDialog){
        if(mDialog!=null){
            if(mDialog.isShowing()){
                mDialog.dismiss();
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back first walks the WebView's history, even while the connect tab hides it; with no
        // history left, the default handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&web_appcenter.canGoBack()) {
            Ln.i("MMMMMMMMM     web_appcenter.goBack()");
            web_appcenter.goBack();
            return true;
        }
        Ln.i("MMMMMMMMM    super.goBack()");
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Shared by both tab buttons: the connect button id selects tab 1, and any other view is
     * treated as the app-center button.
     */
    private  View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(view.getId()==R.id.btn_connectStatus)
            {
               setButtonStatus(1);
            }else{
               setButtonStatus(2);
                // Reloads the start page every time the app-center tab is chosen.
                initAppcenter();
            }
            // Refreshed after each switch because the dot depends on the tab just set.
            setAssistantConnectStatus(CalravelInputMethodService.isConnect);
        }

    };
    /**
     * Any status other than 1 takes the app-center branch. The selected button gets its styled
     * background and a -5 top margin; the other gets black and zero margins.
     */
    public void setButtonStatus(int status){
        btn_connectStatus=status;
        if(status==1){
            btn_connect.setBackgroundResource(R.drawable.btnconnectstyle);
            LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)btn_connect.getLayoutParams();
            layoutParams.setMargins(0,-5,0,0);
            btn_connect.setLayoutParams(layoutParams);

            btn_appcenter.setBackgroundColor(Color.BLACK);
            LinearLayout.LayoutParams layoutParams1=(LinearLayout.LayoutParams)btn_appcenter.getLayoutParams();
            layoutParams1.setMargins(0,0,0,0);
            btn_appcenter.setLayoutParams(layoutParams1);
            layout_connect.setVisibility(View.VISIBLE);
            layout_appcenter.setVisibility(View.GONE);
            if(!web_appcenter.hasFocus()) {
                web_appcenter.loadUrl("");

            }

        }else{
            btn_connect.setBackgroundColor(Color.BLACK);
            LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)btn_connect.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            btn_connect.setLayoutParams(layoutParams);

            btn_appcenter.setBackgroundResource(R.drawable.btnappcenterstyle);
            LinearLayout.LayoutParams layoutParams1=(LinearLayout.LayoutParams)btn_appcenter.getLayoutParams();
            layoutParams1.setMargins(0,-5,0,0);
            btn_appcenter.setLayoutParams(layoutParams1);
            layout_appcenter.setVisibility(View.VISIBLE);
            layout_connect.setVisibility(View.GONE);
        }
    }

    public void setAssistantConnectStatus(boolean isConnect){
        // getCompoundDrawables returns left, top, right and bottom; index 1 is the top icon set by
        // setDrawable and is kept in every case.
        Drawable[] drawables = btn_connect.getCompoundDrawables();
        // On the connect tab the left dot is removed; on the app-center tab a 32x32 green
        // (connected) or red dot is placed left; status 0 changes nothing.
        if(btn_connectStatus==1){
            btn_connect.setCompoundDrawables(null, drawables[1], null, null);
        }else if(btn_connectStatus==2){
            if(isConnect){
                Drawable dbGreenCircle = getDrawable(R.drawable.greencircle);
                dbGreenCircle.setBounds(0, 0, 32,32);
                btn_connect.setCompoundDrawables(dbGreenCircle, drawables[1], null, null);
            }else{
                Drawable dbRedCircle = getDrawable(R.drawable.redcircle);
                dbRedCircle.setBounds(0, 0, 32, 32);
                btn_connect.setCompoundDrawables(dbRedCircle, drawables[1], null, null);
            }

        }
    }
    /**
     * Passes the layout id to the fragment under the "layout" key; call it before the fragment is
     * added to a manager.
     */
    public void initFragment(Fragment fragment, int layoutId)
    {
        Bundle args = new Bundle();
        args.putInt("layout",layoutId);
        fragment.setArguments(args);
    }

    /**
     * The lookup is by class, so if a fragment of that class already exists the given instance is
     * dropped and the pager moves to the existing page. The index is looked up again after adding.
     */
    public void gotoFragment(BaseFragment fragment, int layoutId) {
        if (viewPager == null || pageAdapter == null)
        {
            return;
        }
        if (pageAdapter.find(fragment.getClass()) < 0)
        {
            initFragment(fragment, layoutId);
            pageAdapter.addFragments(fragment);
            pageAdapter.notifyDataSetChanged();
        }
        int id = pageAdapter.find(fragment.getClass());
        viewPager.setCurrentItem(id);
    }

    /**
     * Indexes outside 0 to count-1 are ignored.
     */
    public void gotoFragment(int id) {
        if (id >= 0 && id < pageAdapter.getCount())
        {
            viewPager.setCurrentItem(id);
        }
    }
    public void setDrawable(Button btn, int resdrawble_id){
        Drawable drawable2= getDrawable(resdrawble_id);
        // Bounds 0,16,56,72 give a 56x56 icon drawn 16 px below the top.
        drawable2.setBounds(0, 16, 56, 72);
        btn.setCompoundDrawables(null, drawable2, null, null);
    }
    // Highlights the page indicator dot at the given position.
    public void setDotStatus(int current ){
        // A negative index leaves the colors alone; an index of 4 or more turns every dot white.
        if(current>-1){
            for(int i=0;i<dots.length;i++) {
                TextView marker = (TextView)findViewById(dots[i]);
                if(current==i){
                    marker.setTextColor(Color.parseColor("#2EE5A8"));
                }else{
                    marker.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    //********************JavaScript interface************************************
    @JavascriptInterface
    public String getGAID(){
        AdvertisingIdClient.AdInfo adInfo= CalravelApplication.getInstance().getAdInfo();
        if(adInfo!=null){
            return adInfo.getId();
        }
        return "UnknowGAID";
    }
    @JavascriptInterface
    public String getMac(){
        String macStr= MacUtils.getMac(CalravelApplication.getInstance().getApplicationContext());
        return macStr;
    }
    @JavascriptInterface
    public String getUA(){
        // The value cached by initAppcenter from the WebView settings.
        String userAgent=CalravelApplication.getInstance().getUAString();
        return userAgent;
    }
    @JavascriptInterface
    public String getOSVersion(){
        String versionStr= Build.VERSION.RELEASE;
        return versionStr;
    }
    @JavascriptInterface
    public String getLanguage(){
        // Language and country come from the application's configuration locale.
        Configuration conf = CalravelApplication.getInstance().getResources().getConfiguration();
        Locale locale = conf.locale;
        return locale.getLanguage();
    }
    @JavascriptInterface
    public String getCountry(){
        Configuration conf = CalravelApplication.getInstance().getResources().getConfiguration();
        Locale locale = conf.locale;
        return locale.getCountry();
    }

    @JavascriptInterface
    public String getScreenSize(){
        // Width and height from the default display's metrics, joined as for example "1080x2340";
        // a missing window service gives a placeholder.
        WindowManager windowMgr = (WindowManager)CalravelApplication.getInstance().getApplicationContext().getSystemService(WINDOW_SERVICE);
        if(windowMgr!=null){
            Display display=windowMgr.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return ""+metrics.widthPixels+"x"+metrics.heightPixels;
        }
        return "UnkonwScreenSize";
    }
    @JavascriptInterface
    public String getAndroidID(){
        // A null ANDROID_ID lookup is replaced by a placeholder string.
        String androidId= android.provider.Settings.System.getString(  CalravelApplication.getInstance().getContentResolver(),Settings.Secure.ANDROID_ID );
        if(androidId==null){
            return "UnknowAndoridID";
        }
        return androidId;
    }
    /**
     * Shows the loading spinner, asks HttpsUtils to resolve the given URL, then opens the result
     * in the store app, or shows a short notice when that cannot be done.
     */
    @JavascriptInterface
    public void startGooglePlay(String url){
        try {

            final Dialog dialog=createLoadingDialog();
            // A null or empty URL closes the spinner at once and sends no request.
            if(url==null||TextUtils.isEmpty(url)){
                closeDialog(dialog);
                return;
            }
            HttpsUtils.getInstance().get(url, new HttpsUtils.OnRequestCallBack(){
                @Override
                public void onSuccess(String packageName) {
                    Ln.i("MMMMMMM   packageName :"+packageName);
                    closeDialog(dialog);
                    // An empty result only closes the spinner.
                    if(packageName==null||TextUtils.isEmpty(packageName)){
                        Ln.i("MMMMMMM   no packageName  return");
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(packageName));
                    // setPackage limits the view intent to the store app; NEW_TASK is required
                    // because it is started from the application context.
                    intent.setPackage("com.android.vending");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // resolveActivity returns null when no store activity can take the intent.
                    if(intent.resolveActivity(CalravelApplication.getInstance().getPackageManager())!=null){
                        CalravelApplication.getInstance().getApplicationContext().startActivity(intent);
                    }else{
                        Ln.i("MMMMMMM  have not google play and  webview");
                        // The callback thread gets its own looper so the notice can run there;
                        // Looper.loop blocks until the notice is dismissed, by the user or by
                        // mHandler's message 1 after 3000 ms, and quitLooper ends the loop.
                        Looper.prepare();

                         gpDialog=creategpDialog();
                         gpDialog.setOnDismissListener(quitLooper);
                         mHandler.sendEmptyMessageDelayed(1,3000);
                        Looper.loop();
                    }

                }
                @Override
                public void onFail(Exception ex) {
                    closeDialog(dialog);
                    Ln.i("MMMMMM    https   onFail :");
                    // Same notice flow as above when the request fails.
                    Looper.prepare();
                    gpDialog=creategpDialog();
                    gpDialog.setOnDismissListener(quitLooper);
                    mHandler.sendEmptyMessageDelayed(1,3000);
                    Looper.loop();
                }
            });


        }catch (ActivityNotFoundException ex){
            // A failed store launch shows the same notice, which mHandler closes after 3000 ms.
            Ln.i("MMMMMMMMMMMM    activity not found");
            Looper.prepare();
            gpDialog=creategpDialog();
            mHandler.sendEmptyMessageDelayed(1,3000);
            Looper.loop();
        }

    }
    // Ends the looper that a store-link callback thread runs for its notice once the notice closes.
    private final DialogInterface.OnDismissListener quitLooper = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Looper.myLooper().quit();
        }
    };
    /**
     * Created with the activity, so it runs on that thread's looper; message 1 closes whatever
     * gpDialog holds at that moment.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                closeDialog(gpDialog);
            }
        }
    };
    private boolean hasGooglePlay=false;

    /**
     * A missing store package raises NameNotFoundException, which leaves packageInfo null and
     * yields false.
     */
    public boolean hasGooglePlay(){
        PackageInfo packageInfo=null;
        try{
            packageInfo = getPackageManager().getPackageInfo("com.android.vending",0);
        }catch(PackageManager.NameNotFoundException ex){

        }
        if(packageInfo==null){
            return false;
        }
        return true;
    }



    /**
     * Sends a GET in the background and keeps nothing; reading the response code makes the request
     * complete, and IO errors are logged and the connection closed.
     */
    @JavascriptInterface
    public void doGetRequest(final String trackurl) {
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection connection= getHttpsConnect(trackurl);
                if(connection!=null){
                    try {
                        connection.connect();
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Ln.i("MMMMMMMMMMM  exception ex:"+ex.getMessage());
                        if(connection!=null) {
                            connection.disconnect();
                        }
                    }
                }

            }
        });
        thread.start();

    }
    /**
     * Returns an unopened connection with 5000 ms read and connect timeouts. An http URL fails the
     * HttpsURLConnection cast and, like a malformed URL, is caught here, so the method returns
     * null.
     */
    private HttpsURLConnection getHttpsConnect(String url_data) {
        try {
            if(url_data==null||TextUtils.isEmpty(url_data)){
                return null;
            }
            URL url = new URL(url_data);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);

            return connection;

        }catch (Exception ex){
            ex.printStackTrace();
            Ln.i("MMMMMMMMMMMM   tracklink show : failed  as url :"+url_data);
            return null;
        }
    }
    // Returns the value of the "id" query parameter, or "" if absent.
    private String getPackageName(String url){
        if(url==null||TextUtils.isEmpty(url)){
            return "";
        }
        int index=url.indexOf("?");
        String s= url.substring(index+1,url.length());
        String[] data =s.split("&");
        for(int i=0;i<data.length;i++){
            // A pair such as "id=a=b" splits into three parts and returns only "a"; a bare "id"
            // has one part and is skipped.
            String[] tmp=data[i].split("=");
            if(tmp.length>1){
                if("id".equals(tmp[0])){
                    return tmp[1];
                }
            }
        }

        return "";
    }
    /**
     * Builds "package/serviceName" and returns true only when the global accessibility flag is 1
     * and that entry appears, ignoring case, in the colon-separated list of enabled services.
     */
    private boolean isAccessibilitySettingsOn(String serviceName, Context mContext) {
        int accessibilityEnabled = 0;
        final String service = mContext.getPackageName() + "/" + serviceName;
        try {
            accessibilityEnabled = Settings.Secure.getInt(mContext.getContentResolver(),Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        } catch (Exception ex) {
            Ln.i("MMMMMMM get accessibility enable failed, the err:" + ex.getMessage());
        }
        if (accessibilityEnabled == 1) {
            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
            String settingValue = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            Ln.i("MMMMMMMMMMMM  setingValue :"+settingValue);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while(mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    Ln.i("MMMMMMMMMM   accessibilityService:"+accessibilityService);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Ln.i("MMMMM We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Ln.i("MMMMM Accessibility service disable");
        }
        return false;
    }
    /**
     * The prompt is shown only while the service is not enabled.
     */
    private void openAccessibility(String serviceName, Context mContext) {
        if (!this.isAccessibilitySettingsOn(serviceName, mContext)) {
           this.openPermissionDialog();
        }
    }
    private void openPermissionDialog(){
        // Has only a positive button, which opens the system accessibility settings screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
        builder.setMessage(R.string.AuthorizationNotice);
        builder.setPositiveButton(R.string.AuthorizationButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                WelcomeActivity.this.startActivity(intent);
            }
        });
        builder.show();
    }




}
