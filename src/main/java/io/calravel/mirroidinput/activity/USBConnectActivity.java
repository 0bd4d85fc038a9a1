/*
 * Guides the user through enabling developer options and USB debugging, showing a tick for each
 * and revealing the next button only when both are on. isEnableDevelop and isEnableUSB read both
 * states from system settings, and refreshStatus repaints the three indicators from them in
 * onCreate and again in every onResume, so changes made in the screens this one launches show up
 * on return. The icon and the text of each row open DevelopActivity or USBDebugActivity, next
 * opens PCActivity, and all three launches share one request code.
 */
package io.calravel.mirroidinput.activity;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import io.calravel.mirroidinput.R;

/**
 * 创建android连接USB页面
 */
public class USBConnectActivity extends AppCompatActivity {
    /**
     * Shared request code for every screen launched from here; since onActivityResult only calls
     * super, the launched screens are not told apart.
     */
    private static int DEVELOP_ACTIVITY_RESULT = 484;
    private ImageView btn_goback, btn_usb, btn_dev;
    private TextView txt_usb, txt_dev, btn_contactus;
    private Button btn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_usbconnect);
        initView();
        // Paints the initial state as soon as the views exist; onResume repeats this, so the first
        // resume paints it again with the same values.
        refreshStatus();
    }

    public void initView(){
        btn_goback = findViewById(R.id.btn_goback);
        btn_next = findViewById(R.id.btn_next);
        btn_goback.setOnClickListener(onClickListener);
        btn_next.setOnClickListener(onClickListener);
        btn_contactus=findViewById(R.id.btn_contactus);
        btn_contactus.setOnClickListener(onClickListener);
        btn_dev = findViewById(R.id.btn_dev);
        btn_dev.setOnClickListener(onClickListener);
        txt_dev = findViewById(R.id.txt_dev);
        txt_dev.setOnClickListener(onClickListener);
        btn_usb = findViewById(R.id.btn_usb);
        btn_usb.setOnClickListener(onClickListener);
        txt_usb = findViewById(R.id.txt_usb);
        txt_usb.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btn_goback){
                setResult(RESULT_OK, null);
                finish();
            }else if(view.getId() == R.id.btn_dev || view.getId() == R.id.txt_dev){
                startDevelopActivity();
            }else if(view.getId() == R.id.btn_usb || view.getId() == R.id.txt_usb){
                sartUSBActivity();
            }else if(view.getId() == R.id.btn_next){
                startPCActivity();
            }else if(view.getId() == R.id.btn_contactus){
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://support.example/faq#contactus"));
                startActivity(intent);
            }
        }
    };


    public void startDevelopActivity(){
        Intent intent = new Intent(this, DevelopActivity.class);
        this.startActivityForResult(intent, DEVELOP_ACTIVITY_RESULT);
    }

    public void sartUSBActivity(){
        Intent intent = new Intent(this, USBDebugActivity.class);
        this.startActivityForResult(intent, DEVELOP_ACTIVITY_RESULT);
    }

    public void startPCActivity(){
        Intent intent = new Intent(this, PCActivity.class);
        this.startActivityForResult(intent, DEVELOP_ACTIVITY_RESULT);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void refreshStatus(){
        // Next is shown only when both settings read 1; for example, developer options on but USB
        // debugging off gives false and hides it.
        setBtnStatus(isEnableDevelop(getApplicationContext()) && isEnableUSB(getApplicationContext()));
        setDevelopStatus(isEnableDevelop(getApplicationContext()));
        setUSBStatus(isEnableUSB(getApplicationContext()));
    }
    private void setBtnStatus(boolean isOK){
        Button btn = (Button) findViewById(R.id.btn_next);
        if(isOK){
            btn.setVisibility(View.VISIBLE);
        }else{
            // GONE rather than INVISIBLE, so the button also gives up its layout space.
            btn.setVisibility(View.GONE);
        }
    }
    private void setDevelopStatus(boolean isOK){
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_dev);
        ImageView img = (ImageView) findViewById(R.id.img_dev);
        if(isOK){
            // An enabled row gets the highlighted background and the pressed tick; the other
            // branch clears the background entirely and shows the plain tick.
            layout.setBackgroundResource(R.drawable.imageshape);
            img.setImageResource(R.drawable.icon24tickpress);
        }else{
            layout.setBackground(null);
            img.setImageResource(R.drawable.icon40ticknor);
        }
    }

    private void setUSBStatus(boolean isOK){
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_usb);
        ImageView img = (ImageView) findViewById(R.id.img_usb);
        if(isOK){
            layout.setBackgroundResource(R.drawable.imageshape);
            img.setImageResource(R.drawable.icon24tickpress);
        }else{
            layout.setBackground(null);
            img.setImageResource(R.drawable.icon40ticknor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings may have been changed in the system screens opened from USBDebugActivity, so
        // the indicators are read again each time this screen returns to the front.
        refreshStatus();
    }

    public boolean isEnableDevelop(Context context){
        // A missing setting reads as the default 0, so only a stored value of exactly 1 counts as
        // enabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) == 1;
    }

    public boolean isEnableUSB(Context context){
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED , 0) == 1;
    }
}
