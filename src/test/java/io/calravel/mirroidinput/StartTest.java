package io.calravel.mirroidinput;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startMakesTheNotificationChannelAndTakesTheRemoteConfigDefaults() throws Exception {
        CalravelApplication.isShowAppCenter = false;

        CalravelApplication.getInstance().onCreate();

        for (int i = 0; i < 100 && !CalravelApplication.isShowAppCenter; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(CalravelApplication.isShowAppCenter);
        assertNotNull(CalravelApplication.getInstance().getSystemService(NotificationManager.class).getNotificationChannel("calravel"));
    }
}
