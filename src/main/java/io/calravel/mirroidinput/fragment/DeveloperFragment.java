/*
 * Inflates the layout named in its arguments and holds helpers for the developer-options setting.
 * One helper reads the DEVELOPMENT_SETTINGS_ENABLED secure value. The other opens the developer
 * settings screen, trying three intents in turn. initView has no body, so the screen is only the
 * inflated layout.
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

public class DeveloperFragment extends BaseFragment
{

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class picks the layout from the "layout" argument.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initView(v);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (rootView != null)
        {
            initView(rootView);
        }
    }

    public void initView(View view)
    {
    }

    /**
     * True only when the stored value is exactly 1; a missing value counts as 0.
     */
    public boolean isEnableDevelop(Context context)
    {
        int status = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        return (status == 1);
    }

    /**
     * Each later intent is tried only when the one before it throws. A failure of the last one is
     * swallowed.
     */
    private void startDevelopActivity()
    {
        try
        {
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
                Intent intent1 = new Intent();
                intent1.setComponent(componetName);
                intent1.setAction("android.intent.action.View");
                startActivity(intent1);
            }
            catch (Exception e2)
            {
                try
                {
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
