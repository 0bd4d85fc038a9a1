/*
 * Runs the main screen, which has a tab bar for a connection page held in a ViewPager, an app
 * center in a WebView and a file-transfer activity. First-run privacy and storage-permission
 * prompts appear only in the zh-CN locale. The app center page calls back through methods exposed
 * to JavaScript as calravelAppcenter. downloadApk queues an APK download keyed by package name,
 * recording its page data in sensors and its task in tasks. The shared download listener pushes
 * progress and end results into the page with evaluateJavascript, retries a failed download once
 * and starts installation on success. onActivityResult finishes the install flow, reports the
 * outcome to analytics and deletes the installed APK.
 */
package io.calravel.mirroidinput.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.liulishuo.okdownload.core.exception.PreAllocateException;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import io.calravel.mirroidinput.AdvertisingIdClient;
import io.calravel.mirroidinput.FileUtils;
import io.calravel.mirroidinput.FutureTheadPool;
import io.calravel.mirroidinput.HttpsUtils;
import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.MacUtils;
import io.calravel.mirroidinput.MediaScanner;
import io.calravel.mirroidinput.CalravelApplication;
import io.calravel.mirroidinput.CalravelJSCallBack;
import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.RequestCallable;
import io.calravel.mirroidinput.activity.listener.PermissionListener;
import io.calravel.mirroidinput.analytics.Analytics;
import io.calravel.mirroidinput.analytics.SensorData;
import io.calravel.mirroidinput.encoder.binary.Base64;
import io.calravel.mirroidinput.fragment.BaseFragment;
import io.calravel.mirroidinput.fragment.CalravelPageAdapter;
import io.calravel.mirroidinput.fragment.CalravelViewPager;
import io.calravel.mirroidinput.fragment.WIFIFragment;
import io.calravel.mirroidinput.widget.NoticeDialog;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class WIFIcomeActivity extends BaseActivity {

    /**
     * Download directory for APKs, written without a leading slash. Every APK path is this prefix
     * plus the package name plus ".apk", and isApkInDownloadDir resolves both canonically, so its
     * check holds however the prefix resolves.
     */
    private static final String DOWN_APP_PATH = "storage/emulated/0/";
    /**
     * Request codes that onActivityResult matches against. That method also handles a literal 1010
     * for a scan result.
     */
    private static final int INSTALL_APK_RESULT = 336;
    private static final int REQUEST_PERMISSION_RESULT = 442;
    private static final int OPEN_FILE_TRANSFER = 448;
    /**
     * Service class name in the form isAccessibilitySettingsOn expects for its serviceName
     * argument.
     */
    private static final String accessibilityServiceName = "io.calravel.mirroidinput.service.CalravelAppWatchService";
    Button btn_connect;
    Button btn_appcenter;
    ImageView btn_transfer;
    LinearLayout layout_connect;
    LinearLayout layout_appcenter;
    WebView web_appcenter;
    LinearLayout layout_ctrl;
    CalravelViewPager viewPager;
    CalravelPageAdapter pageAdapter;
    /**
     * Fallback dialog for the store link. It is created on the store-link callback thread and
     * closed on the main thread by handler message 1.
     */
    Dialog gpDialog;
    Dialog acceptDialog;
    /**
     * The most recent mobile-data download notice. acceptClick reads the stored download arguments
     * back from it.
     */
    NoticeDialog noticeDialog;
    int[] dots = {R.id.dot0, R.id.dot1, R.id.dot2, R.id.dot3};
    String[] PERMISSIONS_WRITESTORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set from the launching intent's "tab" extra in onCreate, so it can become null when that
     * extra is absent.
     */
    String openTab = "";

    /**
     * The tab setButtonStatus last selected: 1 is connect, 2 is app center and 3 is file transfer.
     * setAssistantConnectStatus reads it.
     */
    int btn_connectStatus = 0;

    /**
     * Start pages of the app center: the first for zh-CN and the second elsewhere. appcenter_url
     * is also the reference passed to openOutside.
     */
    private static final String appcenter_cn = "https://appcenter.example/h5-zh/game/index.html";
    private static final String appcenter_url = "https://appcenter.example/h5/game/index.html#/";

    /**
     * Per-package data for the app center, keyed by package name: page, position, JavaScript
     * callback names, URL and retry count. startDownload and installDownloadedApk replace the
     * entry, and the download listener and install result read it.
     */
    private Hashtable<String, SensorData> sensors = new Hashtable<>();
    /**
     * Running download tasks keyed by package name. An entry blocks a second download of the same
     * package until taskEnd removes it.
     */
    private Hashtable<String, DownloadTask> tasks = new Hashtable<>();

    private long firstExitTime = 0L;
    /**
     * Formats a day as yyyyMMdd, so two times on the same calendar day give equal strings.
     * cmdShowAppCenter compares them.
     */
    private DateFormat simpleDF = new SimpleDateFormat("yyyyMMdd");

    /**
     * Maps the three tab controls to setButtonStatus values. Only the app center tab also calls
     * initAppcenter, so the web page loads on that click and not when onCreate selects tab 2.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {


        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btn_connectStatus) {
                setButtonStatus(1);
            } else if (v.getId() == R.id.btn_gamestatus) {

                setButtonStatus(2);
                initAppcenter();
            } else if (v.getId() == R.id.iv_transfer) {
                setButtonStatus(3);
            }
        }
    };

    /**
     * Set from the launch intent by processCmdIntent. showInputSelector is acted on once the app
     * center page finishes loading. showCalravelTransfer is cleared when the transfer activity is
     * launched or permission is denied.
     */
    private boolean hasGooglePlay = false;
    private boolean showInputSelector = false;
    private boolean showCalravelTransfer = false;

    /**
     * Shared click handler for the privacy dialog and the mobile-data download notice. The notice
     * branches record a status on noticeDialog, so its dismiss listener can tell a button choice
     * from a plain dismissal.
     */
    private View.OnClickListener acceptClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.txt_Accept) {
                // close the dialog
                if (acceptDialog != null && acceptDialog.isShowing()) {
                    acceptDialog.dismiss();
                }
                // commit() writes synchronously, so FirstStart is stored as false before the
                // permission request that follows. On later launches requestStoragePermission asks
                // for the permission and the privacy dialog is not shown again.
                getSharedPreferences("CALRAVEL_APP", MODE_PRIVATE).edit().putBoolean("FirstStart", false).commit();
                requestPermission(false, "", "", "", "", "", "", "", false);
            } else if (v.getId() == R.id.txt_notAccept) {

                // Declining closes the activity and then ends the whole process.
                finish();
                System.exit(0);
            } else if (v.getId() == R.id.txt_cancelDownload) {
                if (noticeDialog != null && noticeDialog.isShowing()) {
                    noticeDialog.dismiss();
                }
                // Status 1 means cancelled. It is set after dismiss(), and the dismiss listener
                // still sees it because Dialog delivers that listener through a posted message.
                // The listener then skips its own cancel report, so the page gets exactly one,
                // sent below.
                noticeDialog.setNoticeStatus(1);
                Message msg = mHandler.obtainMessage();
                msg.what = 5;
                msg.obj = noticeDialog.getEndCallback();
                mHandler.sendMessage(msg);
            } else if (v.getId() == R.id.txt_Download) {
                if (noticeDialog != null && noticeDialog.isShowing()) {
                    noticeDialog.dismiss();
                }
                // Status 2 keeps the dismiss listener quiet. The download arguments are read back
                // from the dialog, where showDownloadNotice stored them.
                noticeDialog.setNoticeStatus(2);
                String packageName = noticeDialog.getPackageName();
                String downloadUrl = noticeDialog.getDownloadUrl();
                requestPermission(true, downloadUrl, packageName, noticeDialog.getPage(),
                        noticeDialog.getPos(), noticeDialog.getCallback(), noticeDialog.getEndCallback(), noticeDialog.getDisplayName(), noticeDialog.isNotice());
            }
        }
    };

    // Ends the looper that a store-link callback thread runs for its notice once the notice closes.
    private final DialogInterface.OnDismissListener quitLooper = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Looper.myLooper().quit();
        }
    };

    /**
     * Created while the activity is constructed, so it handles messages on the main thread.
     * Download callbacks and the store-link thread post here to touch dialogs and the WebView.
     * Code 1 closes the store dialog. Code 5 reports a cancelled download, with the end callback
     * name as obj. Code 7 shows a failure notice, with its text as obj.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    closeDialog(gpDialog);
                    break;
                case 5:
                    String endCallback = (String) msg.obj;
                    // An empty package name is sent, so the page receives
                    // endCallback('','false','CANCEL').
                    sendDownloadApkEnd("", false, "CANCEL", endCallback);
                    break;
                case 7:
                    String noticeContent = (String) msg.obj;
                    showContentNotice(noticeContent);
                    break;
            }

        }
    };

    /**
     * Package of the APK last sent to installation. onActivityResult uses it for both the settings
     * return and the installer return, since it reads no package from the returned intent.
     */
    private String currentInstallApk = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showInputSelector = false;
        showCalravelTransfer = false;
        Intent i = getIntent();
        // Runs before the layout is set. A "showAppCenter" op may call finish() here, but the rest
        // of onCreate still runs for this instance.
        processCmdIntent(i);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and later the content draws under translucent status and navigation bars.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (i != null) {
            openTab = i.getStringExtra("tab");
        }
        setContentView(R.layout.wifi);
        initAnalytics();
        btn_connect = (Button) findViewById(R.id.btn_connectStatus);
        btn_appcenter = (Button) findViewById(R.id.btn_gamestatus);
        btn_transfer = (ImageView) findViewById(R.id.iv_transfer);
        btn_connect.setOnClickListener(btnClick);
        btn_appcenter.setOnClickListener(btnClick);
        btn_transfer.setOnClickListener(btnClick);
        layout_connect = (LinearLayout) findViewById(R.id.layout_connect);
        layout_appcenter = (LinearLayout) findViewById(R.id.layout_app);
        web_appcenter = (WebView) findViewById(R.id.web_appcenter);
        layout_ctrl = (LinearLayout) findViewById(R.id.layout_ctrl);
        TextView contactus = (TextView) findViewById(R.id.btn_contactus);
        contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/faq#contactus"));
                startActivity(intent);
            }
        });
        hasGooglePlay = hasGooglePlay();
        viewPager = (CalravelViewPager) findViewById(R.id.pager);

        viewPager.allowSwiping(true);
        pageAdapter = new CalravelPageAdapter(
                WIFIcomeActivity.this);
        //WIFI connect fragment
        WIFIFragment wifiFragment = new WIFIFragment();
        initFragment(wifiFragment, R.layout.wificome);
        pageAdapter.addFragments(wifiFragment);
        pageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(pageAdapter);
        // Selects the app center tab look first. diableCNTab then hides that tab outside TH, VN
        // and ID, so this order decides what shows at start.
        setButtonStatus(2);
        setDrawable(btn_appcenter, R.drawable.icon_appcenter_select);
        setDrawable(btn_connect, R.drawable.icon_connect_active);
        diableCNTab();
        new CalravelJSCallBack();


        // initPracyView and requestStoragePermission split on the stored FirstStart flag, so at
        // most one of them acts per launch, and both act only in the zh-CN locale.
        initPracyView();
        requestStoragePermission();
        // Lets up to four queued downloads run at the same time.
        DownloadDispatcher.setMaxParallelRunningCount(4);
        cmdShowCalravelTransfer(showCalravelTransfer);
    }

    /**
     * Reads the "op" extra; missing or unknown values change nothing. Only "showAppCenter" acts at
     * once. The other two ops set flags that onCreate and onPageFinished use later.
     */
    private void processCmdIntent(Intent i) {
        if (i != null) {
            String op = i.getStringExtra("op");
            if ("showAppCenter".equals(op)) {
                cmdShowAppCenter();
            } else if ("showInputSelector".equals(op)) {
                showInputSelector = true;
            }
                else if ("showCalravelTransfer".equals(op)) {
                showCalravelTransfer = true;
            }
        }
    }

    /**
     * Walks the Calravel folder under external storage on a worker thread. Without waiting for
     * that walk, it switches to the file-transfer tab.
     */
    private void cmdShowCalravelTransfer(boolean show) {
        if (show) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String d = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File calravelFolder = new File(d + File.separator + "Calravel");
                    mediaDiscoverFile(calravelFolder);
                }
            }).start();
            setButtonStatus(3);
        }
    }

    /**
     * Recurses depth-first through directories and hands each regular file that passes isMediaFile
     * to a new MediaScanner, whose finish listener is empty. A missing file is skipped, and so is
     * a directory that listFiles returns null for.
     */
    private void mediaDiscoverFile(File file) {
        if (file != null && file.exists()) {
            if (file.isFile() && isMediaFile(file.getName())) {
                MediaScanner scaner = new MediaScanner(this, file, new MediaScanner.MediaScannerListener() {
                    @Override
                    public void onScanFinish() {
                    }
                });
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    mediaDiscoverFile(files[i]);

                }

            }
        }

    }

    /**
     * The suffix test is case-sensitive, so "clip.mp4" matches and "CLIP.MP4" does not.
     */
    private boolean isMediaFile(String fileNmae) {
        return fileNmae.endsWith(".jpg") || fileNmae.endsWith(".gif") ||
                fileNmae.endsWith(".png") || fileNmae.endsWith(".jpeg") ||
                fileNmae.endsWith(".bmp") || fileNmae.endsWith(".3gp") ||
                fileNmae.endsWith(".mp4") || fileNmae.endsWith(".m4a") ||
                fileNmae.endsWith(".mp3") || fileNmae.endsWith(".mkv") ||
                fileNmae.endsWith(".mid") || fileNmae.endsWith(".ogg") ||
                fileNmae.endsWith(".wav") || fileNmae.endsWith(".flv");
    }

    /**
     * Opens the system input method picker, then finishes this activity. It is reached from
     * onPageFinished, so it runs only after an app center page has loaded.
     */
    private void cmdShowInputSelector(boolean show) {
        if (show) {
            InputMethodManager imeManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imeManager.showInputMethodPicker();
            finish();
        }
    }

    //each day just show ones
    private void cmdShowAppCenter() {
        // Compares today's yyyyMMdd string with the one stored last. On a match the activity
        // finishes; otherwise today's string is stored. So a second "showAppCenter" launch on the
        // same day closes at once.
        SharedPreferences sp = getSharedPreferences("CALRAVEL_APP", MODE_PRIVATE);
        String lastShow = sp.getString("LastShowDate", "");
        String currentDate = simpleDF.format(new Date());
        Ln.i("MMMMMMM     lastShow ===" + lastShow + "    currentDate===" + currentDate);
        if (currentDate.equals(lastShow)) {
            finish();
        } else {
            sp.edit().putString("LastShowDate", currentDate).commit();
            Ln.i("MMMMMMM    put  lastShow ===" + currentDate);
        }

    }

    private void diableCNTab() {
        // The app center layout and its controls stay visible only when the locale country is TH,
        // VN or ID. Elsewhere only the connect layout is shown.
        if (!isShowAppCenter()) {
            layout_appcenter.setVisibility(View.GONE);
            layout_ctrl.setVisibility(View.GONE);
            layout_connect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for language "zh" together with country "CN"; zh-TW or en-CN give false. The
     * result picks the app center URL and gates the privacy and permission prompts.
     */
    private boolean isChinaArea() {
        Locale locale = CalravelApplication.getInstance().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        Ln.i("MMMMMMMMMM    lan:" + locale.getLanguage() + "   country:" + locale.getCountry());
        if ("zh".equals(language) && "CN".equals(country)) {
            return true;
        }
        return false;
    }


    private boolean isShowAppCenter() {
        String country = CalravelApplication.getInstance().getResources().getConfiguration().locale.getCountry();
        if ("TH".equals(country) || "VN".equals(country) || "ID".equals(country)) {
            return true;
        }
        return false;
    }

    /**
     * Shows the privacy dialog, in zh-CN only, while FirstStart is true, which is its default when
     * it was never written. Accepting the dialog writes false.
     */
    private void initPracyView() {
        SharedPreferences sp = getSharedPreferences("CALRAVEL_APP", MODE_PRIVATE);
        boolean showprivacy = sp.getBoolean("FirstStart", true);
        if (showprivacy) {
            if (isChinaArea()) {
                showPrivacy();
            }
        }
    }

    /**
     * On launches after the privacy dialog was accepted, this runs the storage request without a
     * download. Outside zh-CN nothing is asked here.
     */
    private void requestStoragePermission() {
        SharedPreferences sp = getSharedPreferences("CALRAVEL_APP", MODE_PRIVATE);
        boolean showprivacy = sp.getBoolean("FirstStart", true);
        if (!showprivacy) {
            if (isChinaArea()) {
                requestPermission(false, "", "", "", "", "", "", "", false);
            }
        }
    }


    /**
     * Collects, in the package manager's order, the names of packages whose application lacks
     * FLAG_SYSTEM. getInstalledPackage joins them for the page.
     */
    private List<String> getInstallPackages() {
        PackageManager packageManager = getPackageManager();
        // Return a List of all packages that are installed on the device.
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        List<String> names = new ArrayList<String>();
        for (PackageInfo packageInfo : packages) {
            //get third packages
            if (packageInfo != null) {
                // skip system packages
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    names.add(packageInfo.packageName);//third-party packages
                }
            }
        }
        return names;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Rejects empty names and any name that would place the APK outside the download directory,
     * then stores the package for onActivityResult. On API 26+ without install permission, a
     * non-cancellable dialog's button opens the settings screen. The install then resumes in
     * onActivityResult when that screen returns RESULT_OK.
     */
    public void installAPKAndRequestPermission(final String packageName) {

        if (packageName == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        if (!isApkInDownloadDir(packageName)) {
            return;
        }
        currentInstallApk = packageName;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WIFIcomeActivity.this);
                builder.setTitle("权限申请");
                builder.setMessage("安装应用需要打开安装第三方应用的权限");
                builder.setCancelable(false);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestInstallPermissionSetting(packageName);

                    }
                });
                builder.setIcon(R.mipmap.ic_launcher);
                AlertDialog mdialog = builder.create();
                mdialog.show();

            } else {
                installApk(packageName);
            }
        } else {
            installApk(packageName);
        }
    }


    /**
     * Resolves both paths canonically and accepts only when the APK's parent is the download
     * directory itself. "com.game" becomes DOWN_APP_PATH/com.game.apk and passes. "a/b" has parent
     * DOWN_APP_PATH/a and "../x" leaves the directory, so both fail. An IOException while
     * resolving counts as outside.
     */
    private boolean isApkInDownloadDir(String packageName) {
        try {
            File base = new File(DOWN_APP_PATH).getCanonicalFile();
            File target = new File(DOWN_APP_PATH + packageName + ".apk").getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Hands the APK to the system installer, and the result returns under INSTALL_APK_RESULT. On
     * API 24+ the file goes through this app's FileProvider authority, the package name plus
     * ".fileprovider", with a read grant, because file URIs can't be shared there. Older versions
     * use a file URI.
     */
    private void installApk(String packageName) {
        if (!isApkInDownloadDir(packageName)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File appFile = new File(DOWN_APP_PATH + packageName + ".apk");
        Uri apkUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces any earlier flags, so each branch sets exactly the one flag it
            // names.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(WIFIcomeActivity.this, getPackageName() + ".fileprovider", appFile);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            apkUri = Uri.fromFile(appFile);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.putExtra("installpkg", packageName);
        startActivityForResult(intent, INSTALL_APK_RESULT);
    }


    /**
     * Opens this app's page for installing unknown apps. onActivityResult then takes the package
     * from currentInstallApk.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void requestInstallPermissionSetting(final String packageName) {
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.putExtra("pkg", packageName);
        startActivityForResult(intent, REQUEST_PERMISSION_RESULT);
    }

    /**
     * Asks for external-storage write permission through the inherited requestRunPermission. On
     * grant it creates the app's root folder and, if isDownload is true, starts the download with
     * the passed values. With isDownload false the string arguments are ignored. A denial is only
     * logged.
     */
    private void requestPermission(final boolean isDownload, final String downloadurl, final String packageName,
                                   final String page, final String pos, final String callback, final String endCallback, final String displayName, final boolean notice) {
        requestRunPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGrantAll() {
                // creat the io  directory
                FileUtils.makeCalravelRoot();
                if (isDownload) {
                    startDownload(downloadurl, packageName, page, pos, callback, endCallback, displayName, notice);
                }
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {

                Ln.i("MMMMMMMMMM   =======  onDenied========" + deniedPermissions.toArray());
            }
        });
    }


    /*
     * whether the active network is wifi
     */
    private boolean isEnabledWIFI() {
        //get network status

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is false, so the download notice appears in that case
        // too.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /*
     * init the appcenter web view
     */
    public void initAppcenter() {
        // Runs on every app center tab click. Each call reconfigures the same WebView, adds the
        // bridge again and reloads the start page. The default user agent is stored in the
        // application first, so getUA can return it to the page.
        WebSettings webSettings = web_appcenter.getSettings();
        CalravelApplication.getInstance().setUAString(webSettings.getUserAgentString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+, http resources are refused inside the https page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setJavaScriptEnabled(true);
        web_appcenter.setBackgroundColor(Color.parseColor("#1C1B20"));
        web_appcenter.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Methods marked @JavascriptInterface become callable from page script as
        // calravelAppcenter.name(...). They run on a WebView thread, not the main thread.
        web_appcenter.addJavascriptInterface(this, "calravelAppcenter");
        if (isChinaArea()) {
            web_appcenter.loadUrl(appcenter_cn);
        } else {
            web_appcenter.loadUrl(appcenter_url);
        }

        web_appcenter.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that openOutside accepts are left to it. Every other URL is loaded into
                // this same WebView, and true is always returned, so the WebView never follows a
                // link by itself.
                if (CalravelJSCallBack.openOutside(WIFIcomeActivity.this, url, appcenter_url)) {
                    return true;
                }
                web_appcenter.loadUrl(url);
                Ln.i("MMMMMMMMMM   override url:" + url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page. Only when the launch op set showInputSelector does
                // it open the picker and finish.
                cmdShowInputSelector(showInputSelector);
            }

            @Override
            public void onReceivedError(WebView view, int errCode, String description, String failUrl) {
                Ln.i("MMMMMM    errCode ===" + errCode + "       description ==" + description + "   failUrl ==" + failUrl);
                // Only a failed host lookup swaps in the inline message; other errors leave the
                // WebView as it is.
                if (errCode == ERROR_HOST_LOOKUP) {
                    String data = "<div class=\"text\" style=\" text-align:center;\"><font color=\"#fff\" >无网络，请稍候再试</font></div>";
                    view.loadData(data, "text/html", "UTF-8");
                }
            }
        });
    }


    /**
     * Builds and shows a centred spinner dialog that neither Back nor an outside touch can close.
     * The caller has to close it, and startGooglePlay does so on empty input and in both HTTP
     * callbacks.
     */
    private Dialog createLoadingDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.loading, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        // 加载动画
        spaceshipImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_animation));
        Dialog loadingDialog = new Dialog(this, R.style.CalravelDialogStyle);// 创建自定义样式dialog
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
        loadingDialog.setCancelable(false);// 是否可以按“返回键”s
        loadingDialog.setCanceledOnTouchOutside(false);
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lps.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lps.alpha = 1.0f;// 设置透明度
        window.setGravity(Gravity.CENTER);// 设置居中
        window.setAttributes(lps);
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Shown when the store link can't be opened. Unlike the loading dialog it closes on Back or an
     * outside touch, and callers also close it after three seconds through handler message 1.
     */
    private Dialog creategpDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.loadgoogle, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.gp_view);// 加载布局
        Dialog loadingDialog = new Dialog(this, R.style.TransDialogStyle); // 创建自定义样式dialog
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
        loadingDialog.setCancelable(true);// 是否可以按“返回键”s
        loadingDialog.setCanceledOnTouchOutside(true);

        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lps = window.getAttributes();
        lps.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lps.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);// 设置居中
        window.setAttributes(lps);
        loadingDialog.show();
        return loadingDialog;
    }

    private void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Returns true without calling super, so no key press that reaches the activity, Back
     * included, gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // all keys are consumed here
        Ln.i("MMMMMMMMM    super.goBack()");
        return true;
    }

    /**
     * Ignores a package that is already downloading or whose name fails the directory check.
     * Otherwise it enqueues the task and stores its SensorData and task under the package name.
     * The new SensorData replaces any earlier entry for that package, including one written by
     * installDownloadedApk.
     */
    private void startDownload(String url, String packageName, String page, String pos, String clickCallback, String endCallback, String displayName, boolean notice) {

        if (tasks.containsKey(packageName)) {
            return;
        }
        if (!isApkInDownloadDir(packageName)) {
            return;
        }
        DownloadTask task = createDownloadTask(url, packageName);
        task.enqueue(downloadListener);
        SensorData data = new SensorData(packageName, page, pos, clickCallback, endCallback);
        data.setUrl(url);
        data.setNotice(notice);
        data.setDisplayName(displayName);
        sensors.put(packageName, data);
        tasks.put(packageName, task);
    }

    /**
     * Saves to DOWN_APP_PATH as <package>.apk whatever name the server gives.
     * setPassIfAlreadyCompleted(false) makes an earlier finished download run again instead of
     * ending at once. Two connections split the file.
     */
    private DownloadTask createDownloadTask(String url, String packageName) {
        DownloadTask realTask = new DownloadTask.Builder(url, new File(DOWN_APP_PATH))
                .setFilename(packageName + ".apk")
                .setFilenameFromResponse(false)
                .setPassIfAlreadyCompleted(false)
                .setConnectionCount(2)
                // the minimal interval millisecond for callback progress
                .setMinIntervalMillisCallbackProcess(1500)
                .build();
        return realTask;
    }

    /**
     * Applies tab 1, 2 or 3 and stores it in btn_connectStatus; any other value is stored with no
     * visual change.
     */
    public void setButtonStatus(int status) {

        btn_connectStatus = status;
        switch (status) {
            case 1: // connect tab
                // The connect tab is locked to portrait orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setDrawable(btn_appcenter, R.drawable.icon_appcenter_active);
                setDrawable(btn_connect, R.drawable.icon_connect_select);
                btn_appcenter.setBackgroundColor(Color.BLACK);
                LinearLayout.LayoutParams paramsAppcenter = (LinearLayout.LayoutParams) btn_appcenter.getLayoutParams();
                paramsAppcenter.setMargins(0, 0, 0, 0);
                btn_appcenter.setLayoutParams(paramsAppcenter);
                layout_connect.setVisibility(View.VISIBLE);
                layout_appcenter.setVisibility(View.GONE);
                if (!web_appcenter.hasFocus()) {
                    web_appcenter.loadUrl("");
                }

                break;
            case 2:
                setDrawable(btn_appcenter, R.drawable.icon_appcenter_select);
                setDrawable(btn_connect, R.drawable.icon_connect_active);
                btn_connect.setBackgroundColor(Color.BLACK);
                LinearLayout.LayoutParams paramsConnect = (LinearLayout.LayoutParams) btn_connect.getLayoutParams();
                paramsConnect.setMargins(0, 0, 0, 0);
                btn_connect.setLayoutParams(paramsConnect);
                layout_appcenter.setVisibility(View.VISIBLE);
                layout_connect.setVisibility(View.GONE);

                break;
            case 3:
                setDrawable(btn_appcenter, R.drawable.icon_appcenter_active);
                setDrawable(btn_connect, R.drawable.icon_connect_active);
                // Both tab icons show as inactive, then storage permission is requested, and the
                // transfer activity opens only on grant. showCalravelTransfer is cleared on either
                // outcome, so the "Calravel" start path is passed only once.
                requestRunPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
                    @Override
                    public void onGrantAll() {
                        // creat the io  directory
                        FileUtils.makeCalravelRoot();
                        Intent startTransferActivity = new Intent(WIFIcomeActivity.this, FileTransferActivity.class);
                        if (showCalravelTransfer) {
                            startTransferActivity.putExtra("showPath", "Calravel");
                            showCalravelTransfer = false;
                        }
                        startActivityForResult(startTransferActivity, OPEN_FILE_TRANSFER);
                        Ln.i("MMMMMMMM  start initFilelist");
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions) {
                        showCalravelTransfer = false;
                        Ln.i("MMMMMMMMMM   =======  onDenied========" + deniedPermissions.toArray());
                    }
                });

                break;
        }

    }

    public void setDotStatus(final int cmd) {
    }

    /**
     * drawables[1] is the top icon placed by setDrawable. It is kept while a 32x32 circle goes on
     * the left: green when connected, red when not.
     */
    public void setAssistantConnectStatus(boolean isConnected) {
        Drawable[] drawables = btn_connect.getCompoundDrawables();
        if (btn_connectStatus == 1) {
            btn_connect.setCompoundDrawables(null, drawables[1], null, null);

        }

        if (isConnected) {
            Drawable green_circle = getDrawable(R.drawable.greencircle);
            green_circle.setBounds(0, 0, 32, 32);
            btn_connect.setCompoundDrawables(green_circle, drawables[1], null, null);
        } else {
            Drawable red_circle = getDrawable(R.drawable.redcircle);
            red_circle.setBounds(0, 0, 32, 32);
            btn_connect.setCompoundDrawables(red_circle, drawables[1], null, null);

        }
    }

    /**
     * Passes the layout id to the fragment under the "layout" argument key. It is called before
     * the fragment is added to the adapter.
     */
    public void initFragment(Fragment fragment, int layoutID) {
        Bundle b = new Bundle();
        b.putInt("layout", layoutID);
        fragment.setArguments(b);
    }

    /**
     * Adds the fragment only when the adapter has none of the same class yet, then selects that
     * class's index. A second instance of a class already present is dropped and the earlier page
     * is shown instead.
     */
    public void gotoFragment(BaseFragment fragment, int layoutID) {
        if (viewPager == null || pageAdapter == null) {
            return;
        }
        if (pageAdapter.find(fragment.getClass()) < 0) {
            initFragment(fragment, layoutID);
            pageAdapter.addFragments(fragment);
            pageAdapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(pageAdapter.find(fragment.getClass()));
    }

    /**
     * Indexes outside 0 to count-1 are ignored.
     */
    public void gotoFragment(int index) {
        if (index >= 0 && index < pageAdapter.getCount()) {
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * The bounds place a 56x56 icon 16 px below the top of its box, on the top edge of the button.
     * setCompoundDrawables uses those bounds as given.
     */
    public void setDrawable(Button btn, int res) {
        Drawable drawable = getDrawable(res);
        drawable.setBounds(0, 16, 56, 72);
        btn.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1010 with RESULT_OK carries the scanned text in "codedContent", which is processed
        // on a background thread.
        if ((requestCode == 1010) && (resultCode == RESULT_OK)) {
            if (data != null) {
                String host = data.getStringExtra("codedContent");
                sendHostRequest(host);
            }
        } else if (requestCode == REQUEST_PERMISSION_RESULT) {
            if (resultCode == RESULT_OK) {
                installApk(currentInstallApk);
            }
        } else if (requestCode == INSTALL_APK_RESULT) {
            // The installer's result code is not checked; success means the package is now
            // installed. Page and position come from sensors when the package has an entry and
            // otherwise stay empty. The APK is deleted only on success.
            String installpkg = currentInstallApk;
            String page = "";
            String pos = "";
            if (sensors.containsKey(installpkg)) {
                SensorData data1 = sensors.get(installpkg);
                page = data1.getPage();
                pos = data1.getPos();
            }
            Bundle bundle = new Bundle();
            bundle.putString("page", page);
            bundle.putString("pos", pos);
            bundle.putString("packageName", installpkg);
            if (isAppInstalled(installpkg)) {
                bundle.putString("isSuccess", "1");
                deleteFiles(DOWN_APP_PATH + installpkg + ".apk");
            } else {
                bundle.putString("isSuccess", "0");
            }
            Analytics.getInstance().sendCustomMessage("installapk", bundle);
            Ln.i("MMMMMMMM    end  sendSensor Message   installapk   and  isSuccess==" + bundle.get("isSuccess"));
        }
    }

    /**
     * Deletes the file if it exists. Failures, including delete() returning false, are only logged
     * or ignored.
     */
    private void deleteFiles(String strFileName) {
        try {
            File file = new File(strFileName);
            // delete the file if it exists
            if (file.exists()) {
                file.delete();

            }

        } catch (Exception e) {
            Ln.i("MMMMMM   delete " + strFileName + "  failded");

        }

    }

    /**
     * A NameNotFoundException from the package manager means the package is not installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Ln.i("MMMMMM   isAppInstalled   exection =======false ");
            return false;
        }
        return true;
    }

    // decode string
    private String decodeStr(String host) {
        // Decodes Base64 and builds the string with the platform default charset.
        byte[] bs = Base64.decodeBase64(host.getBytes());
        host = new String(bs);
        return host;
    }

    // do QR code Request
    private void doQRCodeRequest(String host) {
        // Sends nothing unless the decoded text contains ':'. The text is split on ';' and each
        // part goes to a RequestCallable in turn, waiting for each result, and the first "OK"
        // stops the loop. For "a:1;b:2", "a:1" is tried first and "b:2" only if that fails.
        // Interrupted or failed tasks move on to the next part.
        String paramStr = decodeStr(host);

        if (paramStr == null || paramStr.indexOf(":") <= -1) {
            return;
        } else {
            String[] strs = paramStr.split(";");
            for (int i = 0; i < strs.length; ++i) {
                FutureTask<String> ft = FutureTheadPool.getInstance().executeTask(new RequestCallable(strs[i]));
                try {
                    String rt = ft.get();
                    if ("OK".equals(rt)) {
                        return;
                    }
                } catch (InterruptedException | ExecutionException e) {
                }
            }
        }
    }

    /**
     * doQRCodeRequest blocks on each task, so it runs on a new thread rather than the main thread.
     */
    private void sendHostRequest(final String host) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doQRCodeRequest(host);
            }
        };
        new Thread(runnable).start();

    }

    /**
     * Initializes analytics on a worker thread. Nothing waits for it, so sendCustomMessage calls
     * elsewhere can run before it finishes.
     */
    private void initAnalytics() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance().init(getApplicationContext(), false);
            }
        }).start();
    }


    /**
     * Frames the IP string as a type byte 0x01, then a length byte, then the text bytes. An
     * 11-character address gives 13 bytes: 0x01, 11, then the 11 characters. The length goes
     * through Byte.parseByte, so it must be at most 127.
     */
    private byte[] genMsgBytes() {
        byte[] ipBytes = MacUtils.getIPAddress().getBytes();
        byte[] result = new byte[ipBytes.length + 2];
        result[0] = 0x01;
        result[1] = Byte.parseByte(String.valueOf(ipBytes.length), 10);

        System.arraycopy(ipBytes, 0, result, 2, ipBytes.length);

        return result;
    }

    /**
     * The dialog is built and shown only while acceptDialog is null, so later calls don't stack
     * another copy. LinkMovementMethod makes links in the content text respond to taps.
     */
    private void showPrivacy() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.privacy, null);// 得到加载view
        TextView txt_accept = (TextView) v.findViewById(R.id.txt_Accept);
        TextView txt_notaccpet = (TextView) v.findViewById(R.id.txt_notAccept);
        TextView txt_content = (TextView) v.findViewById(R.id.txt_content);
        txt_accept.setOnClickListener(acceptClick);
        txt_notaccpet.setOnClickListener(acceptClick);
        txt_content.setMovementMethod(LinkMovementMethod.getInstance());

        if (acceptDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(v);
            acceptDialog = alertDialog.show();  //show the dialog
            acceptDialog.getWindow().setBackgroundDrawableResource(R.drawable.layoutshape);
        }
    }

    /**
     * Stores every download argument on a new NoticeDialog, so the Download button can replay
     * them. The dialog is shown at 80% of screen width. If it closes before either button sets a
     * status, a cancel is reported to the page.
     */
    private void showDownloadNotice(final String packageName, final String downloadUrl, final String page, final String pos, final String callback, final String endCallback, final String displayName, final boolean notice) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.alert_net, null);// 得到加载view
        TextView txt_cancel = (TextView) v.findViewById(R.id.txt_cancelDownload);
        TextView txt_download = (TextView) v.findViewById(R.id.txt_Download);
        txt_cancel.setOnClickListener(acceptClick);
        txt_download.setOnClickListener(acceptClick);
        noticeDialog = new NoticeDialog(this);
        noticeDialog.setPackageName(packageName);
        noticeDialog.setDownloadUrl(downloadUrl);
        noticeDialog.setPage(page);
        noticeDialog.setPos(pos);
        noticeDialog.setContentView(v);
        noticeDialog.setCallback(callback);
        noticeDialog.setEndCallback(endCallback);
        noticeDialog.setDisplayName(displayName);
        noticeDialog.setNotice(notice);

        noticeDialog.show();


        WindowManager.LayoutParams lp = noticeDialog.getWindow().getAttributes();
        lp.width = getDeviceWidth();

        noticeDialog.getWindow().setAttributes(lp);
        noticeDialog.getWindow().setBackgroundDrawableResource(R.drawable.layoutshape);

        noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // dismissed without a choice: report as cancelled
                if (noticeDialog != null && (noticeDialog.getNoticeStatus() == 0)) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 5;
                    msg.obj = noticeDialog.getEndCallback();
                    mHandler.sendMessage(msg);
                }
            }
        });


    }

    /**
     * Shows a one-button message dialog at 80% of screen width, and its confirm area only
     * dismisses it. Download failures reach it on the main thread through handler message 7.
     */
    private void showContentNotice(String content) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.ly_notice, null);// 得到加载view
        TextView notice_Content = (TextView) v.findViewById(R.id.txt_content);
        notice_Content.setText(content);
        LinearLayout confirm = (LinearLayout) v.findViewById(R.id.ly_confirm);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final AlertDialog downloadDialog = alertDialog.setView(v).show();  //show the dialog
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
            }
        });

        downloadDialog.getWindow().setBackgroundDrawableResource(R.drawable.layoutshape);

        WindowManager.LayoutParams lp = downloadDialog.getWindow().getAttributes();
        lp.width = getDeviceWidth();
        downloadDialog.getWindow().setAttributes(lp);
        downloadDialog.getWindow().setBackgroundDrawableResource(R.drawable.layoutshape);
    }

    /**
     * Returns 80% of the display width in pixels, truncated. 1080 gives 864, and 1081 also gives
     * 864 because 864.8 is cut down.
     */
    private int getDeviceWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        double width = dm.widthPixels * 0.8;
        return Double.valueOf(width).intValue();
    }

    /**
     * Puts a comma after every non-system package name, as in "a.b,c.d,". An empty list gives "".
     */
    @JavascriptInterface
    public String getInstalledPackage() {
        List<String> installpackage = getInstallPackages();
        StringBuffer sb = new StringBuffer();
        for (String temp : installpackage) {
            sb.append(temp).append(",");
        }
        String returnStr = sb.toString();
        return returnStr;
    }

    /**
     * On Wi-Fi the download starts after the permission check; otherwise the notice dialog asks
     * first. Both paths pass notice=true, so a failed first attempt shows an error dialog.
     */
    @JavascriptInterface
    public void downloadApk(String downloadUrl, String packageName, String page, String pos, String callback, String endcallback, String displayName) {
        Ln.i("MMMMMMMMMMM   downloadApk    add  callback ==" + callback + "  url ==" + downloadUrl);
        if (isEnabledWIFI()) {
            // download apk to local storage
            requestPermission(true, downloadUrl, packageName, page, pos, callback, endcallback, displayName, true);
        } else {
            // show the dialog to select the next step download/cancel
            showDownloadNotice(packageName, downloadUrl, page, pos, callback, endcallback, displayName, true);
        }
    }

    /**
     * Cancels the running task if there is one. taskEnd then sees CANCELED and sends no end
     * callback. The cancel analytics event is sent even when no task was running.
     */
    @JavascriptInterface
    public void cancelDownloadApk(String downloadUrl, String packageName, String page, String pos) {
        Ln.i("MMMMMMMM    cancelDownloadApk    cancelDownload");
        if (tasks.containsKey(packageName)) {
            DownloadTask task = tasks.get(packageName);
            task.cancel();
        }
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("pos", pos);
        bundle.putString("packageName", packageName);
        Analytics.getInstance().sendCustomMessage("cancelDownload", bundle);
        Ln.i("MMMMMMM    cancelDownload ======= package =" + packageName);
    }


    /**
     * Records the page data first, so the install result in onActivityResult reports this page and
     * position.
     */
    @JavascriptInterface
    public void installDownloadedApk(String packageName, String page, String pos, String callback, String endCallback) {
        SensorData data = new SensorData(packageName, page, pos, callback, endCallback);
        sensors.put(packageName, data);
        installAPKAndRequestPermission(packageName);
    }

    /**
     * Launches the package if it is installed; otherwise it tries to install the APK expected in
     * the download directory.
     */
    @JavascriptInterface
    public void launchApk(String packageName, String page, String pos) {
        if (isAppInstalled(packageName)) {
            //  request start other app
            launchApkByPackageName(packageName);
        } else {
            installAPKAndRequestPermission(packageName);
        }
    }

    /**
     * Falls back to "UnknowGAID" when the application holds no advertising info.
     */
    @JavascriptInterface
    public String getGAID() {
        String gaid = "UnknowGAID";
        AdvertisingIdClient.AdInfo info = CalravelApplication.getInstance().getAdInfo();
        if (info != null) {
            gaid = info.getId();
        }
        return gaid;
    }

    @JavascriptInterface
    public String getMac() {
        String mac = MacUtils.getMac(CalravelApplication.getInstance().getApplicationContext());
        return mac;
    }

    /**
     * Returns the user agent stored by initAppcenter.
     */
    @JavascriptInterface
    public String getUA() {
        return CalravelApplication.getInstance().getUAString();
    }

    @JavascriptInterface
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getLanguage() {
        String language = CalravelApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
        return language;
    }

    @JavascriptInterface
    public String getCountry() {
        String country = CalravelApplication.getInstance().getResources().getConfiguration().locale.getCountry();
        return country;
    }

    /**
     * Returns width by height in pixels, e.g. "1080x2340". Without a WindowManager it returns
     * "UnkonwScreenSize".
     */
    @JavascriptInterface
    public String getScreenSize() {
        WindowManager wm = (WindowManager) CalravelApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display d = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            return width + "x" + height;
        }
        return "UnkonwScreenSize";
    }

    /**
     * Returns "UnknowAndoridID" when the setting reads null.
     */
    @JavascriptInterface
    public String getAndroidID() {
        String androidId = Settings.System.getString(CalravelApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "UnknowAndoridID";
        }
        return androidId;
    }

    @JavascriptInterface
    public void startGooglePlay(final String data) {
        // resolve the store link, open it in google play or show the no-google-play dialog
        try {
            // show loading dialog
            final Dialog dialog = createLoadingDialog();
            if (data == null || TextUtils.isEmpty(data)) {
                closeDialog(dialog);
                return;
            }

            // The HTTPS result string is used directly as a URI and opened in the store package.
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context.
            HttpsUtils.getInstance().get(data, new HttpsUtils.OnRequestCallBack() {
                @Override
                public void onSuccess(String status) {
                    String packageName = status;
                    Ln.i("MMMMMMM   packageName :" + packageName);
                    // close dialog
                    closeDialog(dialog);
                    if (packageName == null || TextUtils.isEmpty(packageName)) {
                        Ln.i("MMMMMMM   no packageName  return");
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(packageName));
                        intent.setPackage("com.android.vending");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(CalravelApplication.getInstance().getPackageManager()) != null) {
                            CalravelApplication.getInstance().getApplicationContext().startActivity(intent);
                        } else {
                            Ln.i("MMMMMMM  have not google play and  webview");
                            // Looper.prepare requires a thread that has no looper yet. Creating
                            // the dialog here ties its dismiss listener to this looper. loop()
                            // blocks until quitLooper ends it, when handler message 1 closes the
                            // dialog after three seconds or the user dismisses it first.
                            Looper.prepare();
                            gpDialog = creategpDialog();
                            gpDialog.setOnDismissListener(quitLooper);
                            mHandler.sendEmptyMessageDelayed(1, 3000);
                            Looper.loop();
                        }
                    }


                }

                @Override
                public void onFail(Exception e) {
                    closeDialog(dialog);
                    Ln.i("MMMMMM    https   onFail :");
                    // A failed request takes the same fallback as a link no store activity
                    // resolves.
                    Looper.prepare();
                    gpDialog = creategpDialog();
                    gpDialog.setOnDismissListener(quitLooper);
                    mHandler.sendEmptyMessageDelayed(1, 3000);
                    Looper.loop();
                }
            });

        } catch (ActivityNotFoundException e) {
            Ln.i("MMMMMMMMMMMM    activity not found");
            Looper.prepare();
            gpDialog = creategpDialog();
            mHandler.sendEmptyMessageDelayed(1, 3000);
            Looper.loop();
        }
    }


    /**
     * One listener serves every task. Tasks are told apart by file name, which is the package name
     * plus ".apk". packageList keeps each file's total length from infoReady for the progress
     * callback.
     */
    DownloadListener4WithSpeed downloadListener = new DownloadListener4WithSpeed() {
        Hashtable<String, Long> packageList = new Hashtable<>();

        @Override
        public void taskStart(@NonNull DownloadTask task) {
        }


        @Override
        public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
            long totalLength = info.getTotalLength();
            String fileName = task.getFilename();
            // Keyed by file name so progress can look up the length. The entry is replaced when
            // the same file starts again.
            packageList.put(fileName, totalLength);
            Ln.i("MMMMMMM    infoReady:  getTotalLength :" + totalLength + "     fileName:" + fileName);
        }

        @Override
        public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

        }

        @Override
        public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

        }

        @Override
        public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {

        }


        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
            long totalLength = packageList.get(task.getFilename());
            if (totalLength <= 0) {
                // No length was given (a chunked reply) or the file is empty: no percentage to report.
                return;
            }
            // The percentage is currentOffset*100/total, rounded down to one decimal place and
            // then cut to an int. 2,500,000 of 10,000,000 bytes gives 25.0 and sends 25; 999 of
            // 1,000 gives 99.9 and sends 99.
            BigDecimal processLength = BigDecimal.valueOf(currentOffset * 100);
            BigDecimal processPer = processLength.divide(BigDecimal.valueOf(totalLength), 1, BigDecimal.ROUND_DOWN);
            int per = processPer.intValue();
            String packageName = getPackageNameFromApk(task.getFilename());
            // Progress reaches the page only if the package has SensorData with a callback name.
            if (sensors.containsKey(packageName)) {
                SensorData tmpData = sensors.get(packageName);
                if (tmpData != null && tmpData.getCallback() != null) {
                    sendDownloadApkStatus(packageName, per, tmpData.getCallback());
                }
            }
        }

        @Override
        public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {

        }

        @Override
        public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
            // Reads the stored SensorData, with empty defaults when the package has none. It then
            // informs the page, sends analytics, frees the package's task slot and may retry.
            String packageName = getPackageNameFromApk(task.getFilename());
            SensorData data;
            String page = "";
            String pos = "";
            String displayName = "";
            String url = "" ;
            String clickCallback = "";
            String endCallback = "";
            int trycount = 0;
            boolean notice = false;
            if (sensors.containsKey(packageName)) {
                data = sensors.get(packageName);
                page = data.getPage();
                pos = data.getPos();
                clickCallback = data.getCallback();
                trycount = data.getTryCount();
                url = data.getUrl();
                endCallback = data.getEndCallback();
                displayName = data.getDisplayName();
                notice = data.isNotice();
                Ln.i("MMMMMMMM    ==========url ==" + data.getUrl() + "  notice ===" + notice);
            }
            // End callbacks go to the page only when a click callback name is stored. COMPLETED
            // sends 'true' only if realCause is null. CANCELED sends nothing. Other causes are
            // sorted by exception type.
            if (!TextUtils.isEmpty(clickCallback)) {
                if (cause == EndCause.COMPLETED) {
                    sendDownloadApkEnd(packageName, realCause == null, "COMPLETED", endCallback);
                } else {
                    if (cause != EndCause.CANCELED) {
                        String errorMessage = "“" + displayName + "”下载失败，";
                        // Timeouts, TLS errors and unknown hosts count as network errors;
                        // PreAllocateException and other IOExceptions count as disk errors. The
                        // network test comes first, so an SSLException, which is also an
                        // IOException, is reported as NETERROR.
                        if (realCause instanceof TimeoutException || realCause instanceof SSLException || realCause instanceof UnknownHostException) {
                            errorMessage = errorMessage + "请检查网络后重试～";
                            sendDownloadApkEnd(packageName, realCause == null, "NETERROR", endCallback);
                        } else if (realCause instanceof PreAllocateException || realCause instanceof IOException) {
                            errorMessage = errorMessage + "请清理磁盘空间后重试～";
                            sendDownloadApkEnd(packageName, realCause == null, "DISKERROR", endCallback);
                        } else {
                            errorMessage = errorMessage + "请稍后重试～";
                            sendDownloadApkEnd(packageName, realCause == null, "OTHERERROR", endCallback);
                        }
                        // Only downloads started with notice=true show the error dialog. The retry
                        // below passes false, so only the first failure can show one.
                        if (notice) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = 7;
                            msg.obj = errorMessage;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("page", page);
            bundle.putString("pos", pos);
            bundle.putString("packageName", packageName);
            Ln.i("MMMMMMM     endcase ==" + cause + "        Exception ==" + realCause);
            // Success starts installation straight away through installAPKAndRequestPermission.
            if (realCause == null && cause == EndCause.COMPLETED) {
                installAPKAndRequestPermission(packageName);
                bundle.putString("isSuccess", "1");
            } else {
                bundle.putString("isSuccess", "0");
            }
            // The task entry must be removed before the retry below, because startDownload returns
            // early for a package still in tasks.
            if (tasks.containsKey(packageName)) {
                tasks.remove(packageName);
            }
            Analytics.getInstance().sendCustomMessage("downloadapk", bundle);
            // retry a failed download once
            if (realCause != null && trycount < 1) {
                // startDownload stores a fresh SensorData with the same values, so the try count
                // is set on that new entry afterwards. A count set before the call would be lost
                // with the replaced entry, and the second failure would retry again.
                startDownload(url, packageName, page, pos, clickCallback, endCallback, displayName, false);
                SensorData sdata = null;
                if (sensors.containsKey(packageName)) {
                    sdata = sensors.get(packageName);
                    sdata.setTryCount(1);
                }
            }
        }
    };

    public void sendDownloadApkStatus(final String packageName, final int status, String callback) {

        // Calls the page function named by callback with the package in single quotes and the
        // percentage as a bare number, e.g. onProgress('com.game',25).
        web_appcenter.evaluateJavascript("javascript:" + callback + "( '" + packageName + "'," + status + ")", null);
    }

    public void sendDownloadApkEnd(final String packageName, final boolean success, String errorCode, String endCallback) {
        // Produces e.g. endCallback('com.game','true','COMPLETED'). All three arguments arrive as
        // quoted strings, success included.
        web_appcenter.evaluateJavascript("javascript:" + endCallback + "( '" + packageName + "'" + "," + "'" + success + "'" + "," + "'" + errorCode + "'" + ")", null);
    }


    /**
     * Prefers the launcher activity found by getIntentByPackageName and falls back to the package
     * manager's launch intent.
     */
    private void launchApkByPackageName(String packageName) {
        Intent launchIntent = getIntentByPackageName(packageName);
        if (launchIntent == null) {
            launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        }
        startActivity(launchIntent);
    }

    /**
     * Queries all launcher activities and takes the first one in the package, returning null when
     * there is none. The NEW_TASK and RESET_TASK_IF_NEEDED flags start the app's own task or bring
     * it forward.
     */
    private Intent getIntentByPackageName(String packageName) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        String className = "";
        List<ResolveInfo> lists = pm.queryIntentActivities(launchIntent, PackageManager.GET_ACTIVITIES);
        for (ResolveInfo resolve : lists) {
            if (resolve.activityInfo.packageName.equals(packageName)) {
                className = resolve.activityInfo.name;
                break;
            }
        }

        if ("".equals(className)) {
            return null;
        }

        launchIntent.setComponent(new ComponentName(packageName, className));
        return launchIntent;
    }


    /**
     * True when the store package can be found on the device.
     */
    public boolean hasGooglePlay() {
        boolean isExist = false;
        try {
            getPackageManager().getPackageInfo("com.android.vending", 0);
            isExist = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isExist;
    }

    private void verifyStoragePermission() {

    }


    @JavascriptInterface
    public void doGetRequest(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection connection = getHttpsConnect(url);
                if (connection != null) {
                    try {
                        connection.connect();
                        int resCode = connection.getResponseCode();
                        connection.disconnect();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Ln.i("MMMMMMMMMMM  exception ex:" + ex.getMessage());
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Returns an unconnected GET with 5 s connect and read timeouts. Null, empty or "undefined"
     * URLs give null. So does any non-https URL, because the cast throws and the catch returns
     * null.
     */
    private HttpsURLConnection getHttpsConnect(String url) {

        HttpsURLConnection urlConnection = null;
        try {
            Ln.i("MMMMMMMM  url :" + url);
            if (url == null || TextUtils.isEmpty(url) || "undefined".equals(url)) {
                return null;
            }
            URL urlNeed = new URL(url);
            urlConnection = (HttpsURLConnection) urlNeed.openConnection();
            urlConnection.setRequestMethod("GET");   //HTTP_REQ_METHOD_GET
            urlConnection.setReadTimeout(5_000);
            urlConnection.setConnectTimeout(5_000);
        } catch (Exception e) {
            e.printStackTrace();
            Ln.i("MMMMMMMMMMMM   tracklink show : failed  as url :" + url);
            return null;
        }
        return urlConnection;
    }


    /**
     * Returns the value of the "id" query parameter: "...?x=1&id=com.game" gives "com.game". With
     * no '?', indexOf gives -1 and the whole string is parsed as the query. Pairs without '=' are
     * skipped, and a missing id gives "".
     */
    private String getPackageName(String url) {
        String result = "";
        if (url != null && !TextUtils.isEmpty(url)) {
            String[] params = url.substring(url.indexOf("?") + 1, url.length()).split("&");
            for (int i = 0; i < params.length; i++) {
                String[] keyVal = params[i].split("=");
                if (keyVal.length > 1) {
                    if ("id".equals(keyVal[0])) {
                        result = keyVal[1];
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Checks whether the given accessibility service of this app is enabled.
     *
     * @param serviceName the service class name
     * @param mContext    the context
     * @return true if the service is enabled
     */
    private boolean isAccessibilitySettingsOn(String serviceName, Context mContext) {
        // Checks the enabled-services list only when the global accessibility switch reads 1; a
        // failed read leaves it 0 and the result is false. The list is colon-separated, and an
        // entry must equal "<package>/<serviceName>", ignoring case.
        int accessibilityEnabled = 0;
        final String service = mContext.getPackageName() + "/" + serviceName;
        try {
            accessibilityEnabled = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        } catch (Exception e) {
            Ln.i("MMMMMMM get accessibility enable failed, the err:" + e.getMessage());
        }
        if (accessibilityEnabled == 1) {
            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
            String settingValue = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            Ln.i("MMMMMMMMMMMM  setingValue :" + settingValue);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    Ln.i("MMMMMMMMMM   accessibilityService:" + accessibilityService);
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
     * Shows the settings prompt only when the service isn't enabled.
     */
    private void openAccessibility(String serviceName, Context context) {
        if (!isAccessibilitySettingsOn(serviceName, context)) {
            openPermissionDialog();
        }

    }

    private void openPermissionDialog() {
        // The positive button opens the system accessibility settings. There is no negative
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setMessage(R.string.AuthorizationNotice);
        builder.setPositiveButton(R.string.AuthorizationButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
            }
        });
        builder.show();
    }


    /**
     * Strips a trailing ".apk", so "com.game.apk" gives "com.game". Any other name, and null,
     * comes back unchanged.
     */
    private String getPackageNameFromApk(String fileName) {
        if (fileName != null && fileName.endsWith(".apk")) {
            int index = fileName.lastIndexOf(".apk");
            return fileName.substring(0, index);
        }
        return fileName;
    }

}
