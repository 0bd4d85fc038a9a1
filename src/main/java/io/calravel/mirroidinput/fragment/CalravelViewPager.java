package io.calravel.mirroidinput.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose touch paging can be switched off; allowSwiping starts false, so swiping is off
 * until enabled.
 */
public class CalravelViewPager extends ViewPager
{

    public CalravelViewPager(@NonNull Context context)
    {
        super(context);
    }

    public CalravelViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private boolean allowSwiping;

    /**
     * Enable/Disable horizontal swiping
     */
    public void allowSwiping(boolean allowSwiping)
    {
        this.allowSwiping = allowSwiping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false leaves the touch with the child views instead of starting a page drag.
        if (!allowSwiping)
        {
            // Don't handle touch events
            return false;
        }

        // Swiping is allowed, handle touch event as normal
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Page changes made through setCurrentItem are not affected by this flag.
        if (!allowSwiping)
        {
            // Don't swipe
            return false;
        }

        // Swiping is allowed, handle touch event as normal
        return super.onTouchEvent(event);
    }

}
