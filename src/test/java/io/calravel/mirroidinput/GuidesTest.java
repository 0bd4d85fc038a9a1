/*
 * Robolectric tests for the connection guides and the welcome screen. They check tab switching and
 * icon spans in the Wi-Fi guide, and the USB guide's button gated on two system settings. The
 * chain of screens from the USB guide to auth is followed through started intents. Further checks
 * cover the pager and its dots, a permission-based USB security check, a failing store link, and
 * the app center WebView's loading, back-key and URL filtering rules.
 */
package io.calravel.mirroidinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import io.calravel.mirroidinput.activity.AuthActivity;
import io.calravel.mirroidinput.activity.DevelopActivity;
import io.calravel.mirroidinput.activity.PCActivity;
import io.calravel.mirroidinput.activity.USBConnectActivity;
import io.calravel.mirroidinput.activity.USBDebugActivity;
import io.calravel.mirroidinput.activity.WIFIConnectActivity;
import io.calravel.mirroidinput.activity.WelcomeActivity;
import io.calravel.mirroidinput.fragment.CalravelPageAdapter;
import io.calravel.mirroidinput.fragment.CalravelViewPager;
import io.calravel.mirroidinput.fragment.USBSecurityFragment;
import io.calravel.mirroidinput.service.CalravelInputMethodService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    /**
     * System settings are written through this resolver; screens read them again after pause and
     * resume.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void wifiGuideSwitchesTabsAndPutsTheIconsIntoItsTexts() {
        WIFIConnectActivity activity = Robolectric.setupActivity(WIFIConnectActivity.class);
        // Only the first tab's layout is visible at launch.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_second).getVisibility());

        activity.findViewById(R.id.btn_seccon).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.layout_first).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_second).getVisibility());
        // The second tab must show the same address that MacUtils.getIPAddress returns.
        assertEquals(MacUtils.getIPAddress(), ((TextView) activity.findViewById(R.id.txt_ip)).getText().toString());
        for (int text : new int[]{R.id.txt_connect, R.id.txt_wifi}) {
            Spanned intro = (Spanned) ((TextView) activity.findViewById(text)).getText();
            // Each of the two intro texts must carry exactly one ImageSpan, the icon put into the
            // text.
            assertEquals(1, intro.getSpans(0, intro.length(), ImageSpan.class).length);
        }
    }

    @Test
    public void usbGuideShowsNextOnlyWithBothSettingsOnAndLeadsThroughThePcStepToAuth() {
        ActivityController<USBConnectActivity> guide = Robolectric.buildActivity(USBConnectActivity.class).setup();
        // Developer settings alone are switched on, then pause and resume make the guide read the
        // settings again; the next button must stay hidden.
        Settings.Secure.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        guide.pause().resume();
        assertEquals(View.GONE, guide.get().findViewById(R.id.btn_next).getVisibility());

        // With ADB also enabled the same pause and resume must reveal the next button.
        Settings.Secure.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        guide.pause().resume();
        assertEquals(View.VISIBLE, guide.get().findViewById(R.id.btn_next).getVisibility());

        PCActivity pc = next(guide.get(), R.id.btn_next, PCActivity.class);
        AuthActivity auth = next(pc, R.id.btn_next, AuthActivity.class);
        // Back on the auth screen must finish it with RESULT_OK.
        auth.findViewById(R.id.btn_goback).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void settingScreensOpenTheSystemSettingsThenCloseOnceTheSettingIsOn() {
        // The developer screen must open the device info settings action, and the USB debugging
        // screen the application development settings action.
        checkSettingScreen(DevelopActivity.class, "android.settings.DEVICE_INFO_SETTINGS", Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
        checkSettingScreen(USBDebugActivity.class, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, Settings.Global.ADB_ENABLED);
    }

    private void checkSettingScreen(Class<? extends Activity> screen, String settingsAction, String setting) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Button goSet = controller.get().findViewById(R.id.btn_goSet);
        // The first click, with the setting still off, must only start the system settings screen.
        goSet.performClick();
        assertEquals(settingsAction, shadowOf(controller.get()).getNextStartedActivity().getAction());

        Settings.Secure.putInt(resolver, setting, 1);
        // After the setting is on, resume relabels the button to goSetAfter, and the same button
        // then closes the screen with RESULT_OK.
        controller.pause().resume();
        assertEquals(controller.get().getString(R.string.goSetAfter), goSet.getText().toString());
        goSet.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void welcomeGuideWalksItsFourPagesWithTheDotsFollowing() throws Exception {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        // The welcome activity must be exported in the manifest, checked through the package
        // manager.
        assertTrue(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).exported);
        CalravelViewPager pager = activity.findViewById(R.id.pager);
        CalravelPageAdapter pages = (CalravelPageAdapter) pager.getAdapter();
        activity.findViewById(R.id.btn_connectStatus).performClick();
        shadowOf(activity.getMainLooper()).idle();

        // btn_goto leaves page 0; the loop then clicks next on pages 1 and 2, idling before each
        // click so the page views exist, which ends on page 3.
        activity.findViewById(R.id.btn_goto).performClick();
        for (int page = 1; page < 3; page++) {
            shadowOf(activity.getMainLooper()).idle();
            pages.getItem(page).getView().findViewById(R.id.btn_next).performClick();
        }
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(4, pages.getCount());
        assertEquals(3, pager.getCurrentItem());
        // Only the dot for the current page takes the color #2EE5A8; dot0 falls back to white.
        assertEquals(Color.parseColor("#2EE5A8"), ((TextView) activity.findViewById(R.id.dot3)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.dot0)).getCurrentTextColor());
    }

    @Test
    public void usbSecurityFollowsTheShellsInjectPermission() {
        USBSecurityFragment security = new USBSecurityFragment();
        // Without the permission granted the check reports false.
        assertFalse(security.isEnableUSBSec(RuntimeEnvironment.getApplication()));

        // INJECT_EVENTS is granted to uid 2000, the Android shell's uid, for this process's pid;
        // the check must then report true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), 2000, Manifest.permission.INJECT_EVENTS);
        assertTrue(security.isEnableUSBSec(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void welcomeStoreLinkThatFailsShowsItsNoticeUntilItTimesOut() throws Exception {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        try (LocalWeb tracker = new LocalWeb()) {
            // The local server answers the tracking path with status 500, so the store link fails.
            tracker.on("/track", LocalWeb.status(500));

            activity.startGooglePlay(tracker.url("/track"));

            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.gp_view) != null);
            Dialog notice = ShadowDialog.getLatestDialog();
            // The looper is advanced 100 ms per poll so the notice's timeout can fire; the test
            // ends only once the dialog has closed and TestSupport reports the store link thread
            // gone.
            TestSupport.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return !notice.isShowing() && !TestSupport.storeLinkThreadAlive();
            });
        }
    }

    @Test
    public void welcomeScreenShowsTheAppCenterWithARedDotAndBackStepsThroughItsHistory() {
        // isConnect is static, so it is reset before setup to make the button show the
        // not-connected drawable.
        CalravelInputMethodService.isConnect = false;
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        WebView page = activity.findViewById(R.id.web_appcenter);
        Button connect = activity.findViewById(R.id.btn_connectStatus);

        // Index 0 of getCompoundDrawables is the left drawable.
        assertEquals(R.drawable.redcircle, shadowOf(connect.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("https://res.appcenter.example/h5/game/index.html#/", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).setCanGoBack(true);
        // With back history available the back key is consumed and turned into exactly one goBack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        // Only the app center's own pages load beside its bridge.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://res.appcenter.example/h5/game/detail.html");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.example/offer");
        // The detail page is still the last loaded URL, so the off-site offer was never loaded
        // after it.
        assertEquals("https://res.appcenter.example/h5/game/detail.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
    }

    /**
     * Robolectric does not launch started activities, so after checking that the intent targets
     * the expected class, a fresh instance is set up and returned.
     */
    private static <T extends Activity> T next(Activity from, int button, Class<T> expected) {
        from.findViewById(button).performClick();
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.setupActivity(expected);
    }
}
