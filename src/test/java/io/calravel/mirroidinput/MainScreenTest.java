package io.calravel.mirroidinput;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import io.calravel.mirroidinput.activity.WIFIcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void connectPageShowsThisPhonesAddressAndHidesTheAppCenter() {
        WIFIcomeActivity activity = Robolectric.setupActivity(WIFIcomeActivity.class);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_connect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_app).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ctrl).getVisibility());
        assertEquals(MacUtils.getIPAddress(), ((TextView) activity.findViewById(R.id.txt_ip)).getText().toString());
    }
}
