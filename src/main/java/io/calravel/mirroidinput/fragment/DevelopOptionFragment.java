/*
 * Shows a button that opens the system developer-options screen while USB debugging (ADB_ENABLED)
 * is off, and hides the button once it is on. initView runs at creation and again on each
 * onResume, so coming back from settings hides the button. Opening settings tries three intents in
 * turn; each one is tried only if the previous startActivity threw. If all three fail, the method
 * stops without any message.
 */
package io.calravel.mirroidinput.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.calravel.mirroidinput.R;

public class DevelopOptionFragment extends BaseFragment
{
    /**
     * Holds the inflated root view, not a method reference; it is null until onCreateView assigns
     * it.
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
        Button btn_developopt = (Button)view.findViewById(R.id.btn_developoption);
        // Runs again on every resume, so the visibility tracks the setting each time the screen
        // returns.
        if(!isEnableUSB(getContext())){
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

    public boolean isEnableUSB(Context context)
    {
        // An absent setting reads as 0, so only a stored 1 hides the button.
        int status = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        return (status == 1);
    }

    private void startUSBActivity()
    {
        try
        {
            // First attempt: the public platform action for developer settings.
            Intent devintent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            startActivity(devintent);
        }
        catch (Exception e)
        {
            try
            {
                ComponentName componetName = new ComponentName(
                        //Settings的包名.
                        "com.android.settings",
                        //Settings下DevelopmentSettings类名.
                        "com.android.settings.DevelopmentSettings");
                // Fallback that addresses the Settings activity directly by component name.
                Intent intent1 = new Intent();
                intent1.setComponent(componetName);
                intent1.setAction("android.intent.action.View");
                startActivity(intent1);
            }
            catch (Exception e2)
            {
                try
                {
                    // Last attempt with a plain action string; if this also throws, the click has
                    // no visible effect.
                    Intent finalintent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    startActivity(finalintent);
                }
                catch (Exception e3)
                {
                }
            }
        }
    }
}
