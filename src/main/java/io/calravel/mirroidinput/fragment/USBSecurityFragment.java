/*
 * Shows a button leading to the developer settings screen until the INJECT_EVENTS permission check
 * passes, then hides the button. The check runs at creation and again on each onResume, so
 * returning from settings updates the button. Settings are opened with three intents in turn, each
 * tried only after the previous one throws. If the last one fails, nothing happens.
 */
package io.calravel.mirroidinput.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.calravel.mirroidinput.R;

public class USBSecurityFragment extends BaseFragment
{
    /**
     * Inflated root, kept for onResume; it is null before onCreateView.
     */
    private View onCreateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        onCreateView = super.onCreateView(inflater, container, savedInstanceState);
        initView(onCreateView);
        return onCreateView;
    }

    public void initView(View view)
    {
        Button btn_developopt = (Button)view.findViewById(R.id.btn_usbsecurity);
        // The button is visible only while the check fails, and its listener is set again each
        // time it is shown.
        if(!isEnableUSBSec(getContext())){
            btn_developopt.setVisibility(View.VISIBLE);
            btn_developopt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startUSBActivity();
                }
            });
        }else{
            btn_developopt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(onCreateView != null){
            initView(onCreateView);
        }
    }

    // Checks INJECT_EVENTS for this pid under the shell uid (2000)
    public boolean isEnableUSBSec(Context context){
        // checkPermission reports PERMISSION_GRANTED or PERMISSION_DENIED for the given pid and
        // uid. Only GRANTED hides the button.
        return context.checkPermission(Manifest.permission.INJECT_EVENTS, Process.myPid(), 2000) == PackageManager.PERMISSION_GRANTED;
    }

    private void startUSBActivity() {
        try {
            // First attempt: the standard developer-settings action.
            Intent devintent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            startActivity(devintent);
        } catch (Exception e) {
            try {
                ComponentName componetName = new ComponentName(
                        //Settings的包名.
                        "com.android.settings",
                        //Settings下DevelopmentSettings类名.
                        "com.android.settings.DevelopmentSettings");
                // Second attempt: an explicit component with the view action.
                Intent intent1 = new Intent();
                intent1.setComponent(componetName);
                intent1.setAction(Intent.ACTION_VIEW);
                startActivity(intent1);
            } catch (Exception e2) {
                try {
                    // Final attempt; the empty catch means a click can end with no screen opened.
                    Intent finalintent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    startActivity(finalintent);
                } catch (Exception exception) {

                }

            }
        }

    }
}
