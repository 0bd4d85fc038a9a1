/*
 * Explains how to turn on USB debugging and offers one button whose text and action follow the
 * current ADB_ENABLED setting. While debugging is off the button opens the system developer
 * settings; once it is on, the button closes this screen with RESULT_OK. The label is set in
 * onCreate and read again in every onResume, so returning from the settings screen updates it.
 */
package io.calravel.mirroidinput.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.calravel.mirroidinput.R;

/**
 * 打开USB调试页面
 */
public class USBDebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.usbdebug);
        TextView btn_contactus = findViewById(R.id.btn_contactus);
        btn_contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://support.example/faq#contactus"));
                startActivity(intent);
            }
        });
        ImageView btn_goback = findViewById(R.id.btn_goback);
        btn_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back takes the same finish path as the settings button once debugging is on,
                // returning RESULT_OK with no data.
                startWelcomeActivity();
            }
        });
        Button btn_goSet=findViewById(R.id.btn_goSet);
        btn_goSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting is read again at click time rather than taken from the label, so the
                // action matches the current state even if the label is stale.
                if (!isEnableUSB(getApplicationContext())) {
                    startDevelopActivity();
                } else {
                    startWelcomeActivity();
                }
            }
        });
        setButtonStatus(isEnableUSB(getApplicationContext()));
    }
    public boolean isEnableUSB(Context context){
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED , 0) == 1;
    }
    private void startWelcomeActivity() {
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        setButtonStatus(isEnableUSB(getApplicationContext()));
    }

    private void setButtonStatus(boolean isOK){
        Button btn = (Button) findViewById(R.id.btn_goSet);
        if(isOK){
            // goSetAfter and goSetBefore label the two states; the label only changes on create
            // and on resume, not while the screen stays in front.
            btn.setText(R.string.goSetAfter);
        }else{
            btn.setText(R.string.goSetBefore);
        }
    }
    /**
     * Tries three ways to open the developer settings, each one only if the previous startActivity
     * threw: the public settings action, then an explicit component in the system settings
     * package, then a plain action string.
     */
    private void startDevelopActivity(){
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            startActivity(intent);
        }catch (Exception e){
            try {
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
                Intent intent = new Intent();
                intent.setComponent(cn);
                intent.setAction("android.intent.action.View");
                startActivity(intent);
            }catch (Exception ee){
                try {
                    // Last attempt; if it also throws, the exception is swallowed and the click
                    // does nothing, with no message shown.
                    Intent intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    startActivity(intent);
                }catch (Exception eee){
                }
            }

        }
    }
}
