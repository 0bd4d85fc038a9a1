/*
 * One step of the setup flow. Its next button asks the host, either WelcomeActivity or
 * WIFIcomeActivity, to replace this screen with DeveloperFragment using the auth layout.
 */
package io.calravel.mirroidinput.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.activity.WIFIcomeActivity;
import io.calravel.mirroidinput.activity.WelcomeActivity;

public class VersionFragment extends BaseFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initView(v);
        return v;
    }

    public void initView(View view)
    {
        Button btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click is ignored after the fragment is detached.
                if (getActivity() != null)
                {
                    // Only these two host types are handled; in any other host the click does
                    // nothing.
                    if (getActivity() instanceof WelcomeActivity)
                    {
                        ((WelcomeActivity) getActivity()).gotoFragment(new DeveloperFragment(), R.layout.auth);
                    }
                    else if (getActivity() instanceof WIFIcomeActivity)
                    {
                        ((WIFIcomeActivity) getActivity()).gotoFragment(new DeveloperFragment(), R.layout.auth);
                    }
                }
            }
        });
    }

}
