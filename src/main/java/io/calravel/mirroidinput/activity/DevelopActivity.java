/*
 * Screen that guides the user to turn on developer options. The main button's label and action
 * follow the system developer-options flag. While the flag is off, the button opens the
 * device-info settings page; once it is on, the button finishes the activity with RESULT_OK, as
 * the back icon does. onResume re-reads the flag so the label updates after the user returns from
 * settings. A contact button opens a web page, and on creation the entries of the "development"
 * preferences file are written to the log.
 */
package io.calravel.mirroidinput.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.R;

import java.util.Map;
import java.util.Set;

public class DevelopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bars need API 19 or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.develop);

        TextView btn_contactus = (TextView)findViewById(R.id.btn_contactus);
        btn_contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/faq#contactus"));
                startActivity(intent);
            }
        });


        Button btn_goSet = (Button)findViewById(R.id.btn_goSet);
        btn_goSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read on each click rather than cached, so a change made in settings
                // takes effect without recreating the activity.
                if(!isEnableDevelop(getApplicationContext())){
                    startDevicesInfoActivity();
                }else{
                    startWelcomeActivity();
                }
            }
        });

        ImageView btn_goback = (ImageView)findViewById(R.id.btn_goback);
        btn_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWelcomeActivity();
            }
        });
        setButtonStatus(isEnableDevelop(getApplicationContext()));
        getDevPRF();

    }

    private void setButtonStatus(boolean status){
        Button btn_goSet = (Button)findViewById(R.id.btn_goSet);
        if(status){
            btn_goSet.setText(R.string.goSetAfter);
        }else{
            btn_goSet.setText(R.string.goSetBefore);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setButtonStatus(isEnableDevelop(getApplicationContext()));
    }

    public boolean isEnableDevelop(Context context) {
        // Reads the development-settings value through Settings.Secure with the Global key name; a
        // missing value defaults to 0, and only exactly 1 counts as enabled.
        final int result = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

        return (result == 1);

    }

    private void startWelcomeActivity(){
        // Returns RESULT_OK with no data and closes, handing control back to the activity that
        // started this one for a result.
        setResult(RESULT_OK, null);
        finish();
    }

    private void  getDevPRF(){
        SharedPreferences dev = getSharedPreferences("development", MODE_PRIVATE);
        Map<String, ?> all = dev.getAll();
        Set<String> strings = all.keySet();
        for (Object object : strings) {
            Ln.i("MMMMMMMMMM   ===== key :"+ object+"     === value :"+all.get(object));
        }
    }

    private void startDevicesInfoActivity(){
        try {
            // First tries the public device-info settings action; if no activity handles it,
            // startActivity throws and the explicit Settings component below is tried.
            Intent intent=new Intent("android.settings.DEVICE_INFO_SETTINGS");
            startActivity(intent);

        } catch (Exception e) {
            try {
                ComponentName componentName = new ComponentName(
                        "com.android.settings",
                        "com.android.settings.Settings$DeviceInfoSettingsActivity"
                );
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            } catch (Exception exception) {

            }

        }
    }

}
