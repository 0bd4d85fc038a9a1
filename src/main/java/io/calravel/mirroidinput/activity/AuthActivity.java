/*
 * A guide screen laid out under translucent system bars, with two buttons. One returns RESULT_OK
 * to the activity that started it and closes. The other opens a support web page in whatever app
 * views web links.
 */
package io.calravel.mirroidinput.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import io.calravel.mirroidinput.R;

/**
 * Last step of the USB guide, opened by PCActivity's Next: allow the USB debugging prompt on the
 * phone.
 */
public class AuthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status and navigation flags exist from KitKat on; older versions skip
        // them and keep opaque bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_auth);
        findViewById(R.id.btn_goback).setOnClickListener(onClickListener);
        findViewById(R.id.btn_contactus).setOnClickListener(onClickListener);
    }

    /**
     * One listener serves both buttons and branches on the clicked view's id; a view with any
     * other id does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btn_goback){
                // RESULT_OK with no data lets the caller tell this button from the back key, which
                // leaves the default RESULT_CANCELED.
                setResult(RESULT_OK, null);
                finish();
            }else if(view.getId() == R.id.btn_contactus){
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://support.example/faq#contactus"));
                startActivity(intent);
            }
        }
    };
}
