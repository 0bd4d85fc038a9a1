/*
 * Inflates the layout given in its arguments; initView has no body, so no view gets data or
 * listeners.
 */
package io.calravel.mirroidinput.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FileFragment extends BaseFragment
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


}
