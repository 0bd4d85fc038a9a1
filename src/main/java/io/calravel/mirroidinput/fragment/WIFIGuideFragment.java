/*
 * Inflates the layout given in its arguments with no further setup: initView has no body, and
 * getWelcomeFragment only returns this same instance.
 */
package io.calravel.mirroidinput.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WIFIGuideFragment extends BaseFragment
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
    }
    private WIFIGuideFragment getWelcomeFragment(){
        return this;
    }
}
