/*
 * Clears isShowAppCenter, runs the application's onCreate, and waits for the flag to become true
 * from the remote config defaults, because the stub's fetch always fails. It then checks that the
 * "calravel" notification channel exists.
 */
package io.calravel.mirroidinput;

import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startMakesTheNotificationChannelAndTakesTheRemoteConfigDefaults() throws Exception {
        // Clearing the flag first means waitFor can only pass once onCreate has set it again.
        CalravelApplication.isShowAppCenter = false;

        CalravelApplication.getInstance().onCreate();

        TestSupport.waitFor(() -> CalravelApplication.isShowAppCenter);
        assertNotNull(CalravelApplication.getInstance().getSystemService(NotificationManager.class).getNotificationChannel("calravel"));
    }
}
