/*
 * Shows a step screen whose three controls share one click listener. Back finishes with RESULT_OK
 * and no data, next opens AuthActivity for a result, and contact us hands the support page to any
 * app that handles a VIEW intent. On KitKat and later onCreate makes the status and navigation
 * bars translucent before inflating the layout, then initView binds the controls.
 */
package io.calravel.mirroidinput.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.calravel.mirroidinput.R;

public class PCActivity extends AppCompatActivity {
    private ImageView btn_goback;
    private Button btn_next;

    private TextView btn_contactus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_pc);
        initView();
    }

    private void initView() {
        btn_goback = findViewById(R.id.btn_goback);
        btn_next = findViewById(R.id.btn_next);
        btn_contactus=findViewById(R.id.btn_contactus);
        btn_contactus.setOnClickListener(onClickListener);
        btn_goback.setOnClickListener(onClickListener);
        btn_next.setOnClickListener(onClickListener);
    }

    /**
     * One listener serves all three controls and branches on the clicked view's id; an id that
     * matches none of the branches does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btn_goback){
                setResult(RESULT_OK, null);
                finish();
            }else if(view.getId() == R.id.btn_next){
                startAuthActivity();
            }else if(view.getId() == R.id.btn_contactus){
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://support.example/faq#contactus"));
                startActivity(intent);
            }
        }
    };

    public void startAuthActivity(){
        Intent intent = new Intent(this, AuthActivity.class);
        // No onActivityResult override in this class handles request code 484, so the result only
        // reaches the default handling.
        this.startActivityForResult(intent, 484);
    }
}
