/*
 * Base for the setup screens: it inflates the layout whose resource id is in the "layout" int
 * argument, so every instance needs arguments that carry it.
 */
package io.calravel.mirroidinput.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();

        int layout = arguments.getInt("layout");
        // attachToRoot is false, so the fragment manager adds the view to the container.
        final View view = inflater.inflate(layout, container, false);
        return view;
    }

}
