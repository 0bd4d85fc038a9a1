/*
 * Checks whether developer options and USB debugging are switched on in the system secure
 * settings, and shows the result on one setup screen. Each setting gets a row that shows a tick
 * and a highlight when it is on, or a plain icon when it is off. The next button shows only when
 * both settings are on. Tapping a row's icon or label opens DevelopActivity or USBDebugActivity
 * through the host activity. The status is read when the view is created and again in every
 * onResume, so returning from those screens updates the rows and the button.
 */
package io.calravel.mirroidinput.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.activity.DevelopActivity;
import io.calravel.mirroidinput.activity.USBDebugActivity;
import io.calravel.mirroidinput.activity.WIFIcomeActivity;
import io.calravel.mirroidinput.activity.WelcomeActivity;

public class AboutFragment extends BaseFragment
{

    /**
     * Inflated root, kept so onResume can re-run refreshStatus; it stays null until onCreateView
     * has run.
     */
    private View rootView;
    /**
     * Request code for both launches below. They go through the host activity's
     * startActivityForResult, so the result reaches the activity's onActivityResult, not this
     * fragment's.
     */
    private static int DEVELOP_ACTIVITY_RESULT = 484;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initView(rootView);
        // Sets the rows and the next button from the current settings before the view is first
        // shown.
        refreshStatus(rootView);
        return rootView;
    }

    public void initView(View view)
    {

        Button btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click that arrives after the fragment is detached is ignored.
                if (getActivity() != null)
                {
                    // Only these two host types are handled. In any other host the click does
                    // nothing.
                    if (getActivity() instanceof WelcomeActivity)
                    {
                        ((WelcomeActivity) getActivity()).gotoFragment(new VersionFragment(), R.layout.pc);
                    }
                    else if (getActivity() instanceof WIFIcomeActivity)
                    {
                        ((WIFIcomeActivity) getActivity()).gotoFragment(new VersionFragment(), R.layout.pc);
                    }
                }
            }
        });

        // The icon and the text label of each row share one action, so either works as the tap
        // target.
        ImageView btn_dev = (ImageView) view.findViewById(R.id.btn_dev);
        btn_dev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startDevelopActivity();
            }
        });

        TextView txt_dev = (TextView) view.findViewById(R.id.txt_dev);
        txt_dev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startDevelopActivity();
            }
        });

        ImageView btn_usb = (ImageView) view.findViewById(R.id.btn_usb);
        btn_usb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sartUSBActivity();
            }
        });

        TextView txt_usb = (TextView) view.findViewById(R.id.txt_usb);
        txt_usb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sartUSBActivity();
            }
        });
    }

    public void startDevelopActivity()
    {
        Intent intent = new Intent(getActivity(), DevelopActivity.class);
        // The fragment must be attached here; unlike the next-button handler, this method does not
        // check for null.
        getActivity().startActivityForResult(intent, DEVELOP_ACTIVITY_RESULT);

    }

    public void sartUSBActivity()
    {
        Intent intent = new Intent(getActivity(), USBDebugActivity.class);
        // This launch uses the same request code as the developer-options launch.
        getActivity().startActivityForResult(intent, DEVELOP_ACTIVITY_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        // Only delegates to the base class; results from the launches above are delivered to the
        // activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshStatus(View view)
    {
        // The next button needs both settings. For example, developer options at 1 and ADB at 0
        // give false, so the button is hidden.
        setBtnStatus(view, isEnableDevelop(getContext()) && isEnableUSB(getContext()));
        setDevelopStatus(view, isEnableDevelop(getContext()));
        setUSBStatus(view, isEnableUSB(getContext()));

    }

    private void setBtnStatus(View view, boolean enableable)
    {
        Button btn_goto = (Button) view.findViewById(R.id.btn_next);
        if (enableable)
        {
            btn_goto.setVisibility(View.VISIBLE);
        }
        else
        {
            // GONE also removes the button's layout space, not just its drawing.
            btn_goto.setVisibility(View.GONE);
        }
    }

    private void setDevelopStatus(View view, boolean enableable)
    {
        LinearLayout layout_dev = (LinearLayout) view.findViewById(R.id.layout_dev);
        ImageView img_dev = (ImageView) view.findViewById(R.id.img_dev);
        if (enableable)
        {
            layout_dev.setBackgroundResource(R.drawable.imageshape);
            img_dev.setImageResource(R.drawable.icon24tickpress);
        }
        else
        {
            // Clearing the background drops the highlight shape set in the enabled branch.
            layout_dev.setBackground(null);
            img_dev.setImageResource(R.drawable.icon40ticknor);
        }
    }

    private void setUSBStatus(View view, boolean enableable)
    {
        LinearLayout layout_usb = (LinearLayout) view.findViewById(R.id.layout_usb);
        ImageView img_usb = (ImageView) view.findViewById(R.id.img_usb);
        if (enableable)
        {
            layout_usb.setBackgroundResource(R.drawable.imageshape);
            img_usb.setImageResource(R.drawable.icon24tickpress);
        }
        else
        {
            layout_usb.setBackground(null);
            img_usb.setImageResource(R.drawable.icon40ticknor);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The guard skips the refresh when no view has been inflated.
        if (rootView != null)
        {
            refreshStatus(rootView);
        }
    }

    public boolean isEnableDevelop(Context context)
    {
        // A missing setting reads as the default 0. Only exactly 1 counts as enabled.
        int status = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        return (status == 1);
    }

    public boolean isEnableUSB(Context context)
    {
        // Same rule for the ADB setting: absent or any value other than 1 means disabled.
        int status = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        return (status == 1);
    }


}
