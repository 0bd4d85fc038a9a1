package io.calravel.mirroidinput.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.calravel.mirroidinput.activity.WIFIcomeActivity;
import io.calravel.mirroidinput.activity.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a host activity's pager. As the pager's page-change listener it tells the host
 * which page shows, so its dots follow.
 */
public class CalravelPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
    private final FragmentActivity activity;
    private final List<Fragment> fragments = new ArrayList<>();

    public CalravelPageAdapter(FragmentActivity activity)
    {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
    }

    public void addFragments(Fragment fragment)
    {
        fragments.add(fragment);
    }

    /**
     * The index of the first page of the given class, or -1 where there is none.
     */
    public int find(Class<?> fragmentClass)
    {
        for (int i = 0; i < fragments.size(); i++)
        {
            if (fragments.get(i).getClass() == fragmentClass)
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        if (activity instanceof WelcomeActivity)
        {
            ((WelcomeActivity) activity).setDotStatus(position);
        }
        else if (activity instanceof WIFIcomeActivity)
        {
            ((WIFIcomeActivity) activity).setDotStatus(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
