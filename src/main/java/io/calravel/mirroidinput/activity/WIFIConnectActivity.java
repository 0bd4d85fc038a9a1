/*
 * Drives the Wi-Fi pairing screen. Two tab buttons switch between two instruction panels, the
 * device's IP address is shown and refreshed on resume, and a scan control opens CaptureActivity
 * once the camera permission is held. The scan result comes back through onActivityResult, which
 * hands the text to sendHostRequest. A worker thread then Base64-decodes it into
 * semicolon-separated addresses and tries each through FutureTheadPool until one answers OK. If
 * none does, the worker posts message 3 to mHandler, which shows a failure toast on the main
 * thread.
 */
package io.calravel.mirroidinput.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.calravel.mirroidinput.FutureTheadPool;
import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.MacUtils;
import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.RequestCallable;
import io.calravel.mirroidinput.encoder.binary.Base64;
import io.calravel.mirroidinput.zxing.android.CaptureActivity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 初次连接wifi页面
 */
public class WIFIConnectActivity extends AppCompatActivity {
    private AppCompatButton btn_firstcon,btn_seccon;
    private ImageView btn_goback,btn_scan;
    private LinearLayout layout_first,layout_sec,layout_scan;
    private TextView btn_contactus,txt_ip,txt_connect,txt_wifi;
    /**
     * Intent extra key under which onActivityResult reads the scan result text.
     */
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_wificonnect);
        initView();

    }
    private void initView(){
        btn_firstcon=findViewById(R.id.btn_firstcon);
        btn_seccon=findViewById(R.id.btn_seccon);
        layout_first=findViewById(R.id.layout_first);
        layout_sec=findViewById(R.id.layout_second);
        layout_scan=findViewById(R.id.layout_scan);
        btn_goback=findViewById(R.id.btn_goback);
        btn_scan=findViewById(R.id.btn_scan);
        btn_contactus=findViewById(R.id.btn_contactus);
        txt_ip=findViewById(R.id.txt_ip);
        txt_connect=findViewById(R.id.txt_connect);
        txt_wifi=findViewById(R.id.txt_wifi);
        btn_firstcon.setOnClickListener(onClickListener);
        btn_seccon.setOnClickListener(onClickListener);
        btn_goback.setOnClickListener(onClickListener);
        btn_contactus.setOnClickListener(onClickListener);
        layout_scan.setOnClickListener(onClickListener);
        btn_scan.setOnClickListener(onClickListener);
        // Start on the first tab, so exactly one panel is visible from the outset.
        setConnectStatus(true);
        txt_ip.setText(MacUtils.getIPAddress());
        setSpan(txt_connect,R.string.connectIntroduction,R.drawable.icon24device);
        setSpan(txt_wifi,R.string.wifiIntroduction,R.drawable.icon24wifi);
    }
    //icon
    private void setSpan(TextView textView,int descId,int icId){
        String s=getString(descId);
        Drawable drawable = getDrawable(icId);
        // Sizing the icon to the view's line height keeps it square and level with the text.
        drawable.setBounds(0, 0, textView.getLineHeight(), textView.getLineHeight());//设置宽高
        ImageSpan imageSpan = new ImageSpan(drawable);
        SpannableString spannableString = new SpannableString(s);
        // The string must contain an underscore, and the icon covers the first one, so "Tap _
        // then" shows the icon in place of the underscore with the surrounding text unchanged;
        // without one, indexOf gives -1 and setSpan rejects the range.
        int id=s.indexOf("_");
        spannableString.setSpan(imageSpan, id, id+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//前后开区间
        textView.setText(spannableString);
    }
    private void setConnectStatus(boolean status){
        // true highlights the left tab and shows the first panel; false mirrors every setting for
        // the right tab, so the tab looks and the panel visibilities always change together.
        if(status){
            btn_firstcon.setBackgroundResource(R.drawable.btnleftpress);
            btn_firstcon.setTextColor(Color.parseColor("#FFFFFF"));
            btn_seccon.setBackgroundResource(R.drawable.btnrightunpress);
            btn_seccon.setTextColor(Color.parseColor("#29CD96"));
            layout_first.setVisibility(View.VISIBLE);
            layout_sec.setVisibility(View.GONE);
        } else {
            btn_firstcon.setBackgroundResource(R.drawable.btnleftunpress);
            btn_firstcon.setTextColor(Color.parseColor("#29CD96"));
            btn_seccon.setBackgroundResource(R.drawable.btnrightpress);
            btn_seccon.setTextColor(Color.parseColor("#FFFFFF"));
            layout_first.setVisibility(View.GONE);
            layout_sec.setVisibility(View.VISIBLE);
        }
    }
    private View.OnClickListener onClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.btn_firstcon){
                setConnectStatus(true);
            }
            else if(v.getId()==R.id.btn_seccon){
                setConnectStatus(false);
            }
            else if(v.getId()==R.id.btn_goback){
                setResult(RESULT_OK, null);
                finish();
            }
            else if(v.getId()==R.id.btn_contactus){
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://support.example/faq#contactus"));
                startActivity(intent);
            }else if(v.getId() == R.id.layout_scan || v.getId() == R.id.btn_scan){
                // Without the camera permission, the scan waits for the answer in
                // onRequestPermissionsResult under code 124; with it, the scanner opens at once.
                if (ContextCompat.checkSelfPermission(WIFIConnectActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(WIFIConnectActivity.this, new String[]{Manifest.permission.CAMERA}, 124);
                } else {
                    gotoQRScan();
                }
            }
        }
    };

    private void gotoQRScan(){
        Intent intent = new Intent(this, CaptureActivity.class);
        this.startActivityForResult(intent, 1011);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode==124){
            // An empty result array, as when the request is interrupted, counts as a refusal and
            // shows the unAuth toast.
            if (grantResults.length > 0         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoQRScan();
            } else {
                Toast.makeText(this, getString(R.string.unAuth), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1011){
            // A cancelled scan or a result without data is ignored silently.
            if(resultCode == RESULT_OK && data != null) {
                String decodeRequest = data.getStringExtra(DECODED_CONTENT_KEY);
                Ln.i("MMMMMMMM     send  Request ========"+decodeRequest);
                // The network work goes to a new thread, so this callback returns to the main
                // thread at once.
                sendHostRequest(decodeRequest);
            }
        }
    }

    private String decodeStr(String src) {
        // Decodes the Base64 text and builds a String from the bytes with the platform default
        // charset.
        byte[] retBytes = Base64.decodeBase64(src.getBytes());
        return new String(retBytes);
    }
    private byte[] genMsgBytes() {
        byte[] ipBytes = MacUtils.getIPAddress().getBytes();
        byte[] bytes = new byte[2 + ipBytes.length];
        bytes[0] = (byte) 1;
        bytes[1] = Byte.parseByte(String.valueOf(ipBytes.length), 10);
        System.arraycopy(ipBytes, 0, bytes, 2, ipBytes.length);
        return bytes;
    }
    private boolean isVaildURL(String href){
        if((href.startsWith("192") || href.startsWith("10") || href.startsWith("100")) && href.indexOf(":") > -1){
            return true;
        }
        return false;
    }

    private void doQRCodeRequest(String href){
        String url = decodeStr(href);
        // Nothing is sent and no toast appears unless the decoded text contains a colon.
        if(url != null && url.indexOf(":") > -1){
            // Addresses are tried in order; for a decoded text "a:1;b:2" the first request runs,
            // and b:2 is only tried if a:1 did not return "OK".
            String[] arr = url.split(";");
            for(int i = 0;i < arr.length; i++){
                FutureTask<String> future = FutureTheadPool.getInstance().executeTask(new RequestCallable(arr[i]));
                try {
                    // get blocks this worker thread until the request finishes; an interruption or
                    // a failed task moves on to the next address.
                    String ret = future.get();
                    if("OK".equals(ret)){
                        return;
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            }
            // No address answered OK.
            mHandler.sendEmptyMessage(3);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(txt_ip!=null){
            // Refreshed on each resume, since the address may have changed while the screen was
            // hidden.
            txt_ip.setText(MacUtils.getIPAddress());
        }
    }
    /**
     * Created during activity construction on the main thread, so this Handler runs handleMessage
     * there and can show a toast for messages sent from the worker.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 3 is handled; any other what value is ignored.
            if(msg.what == 3){ // 提示连接失败，请检查网络是否正常
                Toast.makeText(WIFIConnectActivity.this, "连接失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
            }
        }
    };


    private void sendHostRequest(final String href) {
        //QRcode
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doQRCodeRequest(href);
            }
        };
        // A new thread for each scan, so two scans in a row run their address loops in parallel.
        Thread thread = new Thread(runnable);
        thread.start();
    }


}
