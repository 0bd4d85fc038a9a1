/*
 * First welcome page. Its goto button asks the host WelcomeActivity to replace this screen with
 * AboutFragment using the about layout, which starts the setup steps.
 */
package io.calravel.mirroidinput.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.activity.WelcomeActivity;

public class WelcomeFragment extends BaseFragment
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
        Button btn_goto = (Button) view.findViewById(R.id.btn_goto);
        btn_goto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cast needs a WelcomeActivity host; any other host throws ClassCastException.
                // A click after detach is skipped.
                if(getActivity() !=null){
                    ((WelcomeActivity) getActivity()).gotoFragment(new AboutFragment(), R.layout.about);
                }
            }
        });
    }

    private WelcomeFragment getWelcomeFragment()
    {
        return this;
    }

}
