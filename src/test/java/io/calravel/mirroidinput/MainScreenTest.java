/*
 * Drives WIFIcomeActivity under Robolectric and checks what its main screen shows. The locale
 * qualifier decides which layouts are visible and whether the privacy dialog appears. Commands
 * reach the activity through an "op" intent extra by way of startWith, and the tests assert
 * whether each command leaves the activity running or finishes it. The decline test swaps in a
 * SecurityManager so that System.exit becomes an exception, and it restores the previous manager
 * afterwards.
 */
package io.calravel.mirroidinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import io.calravel.mirroidinput.activity.FileTransferActivity;
import io.calravel.mirroidinput.activity.WIFIcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void connectPageShowsThisPhonesAddressAndHidesTheAppCenter() {
        WIFIcomeActivity activity = Robolectric.setupActivity(WIFIcomeActivity.class);

        // In the default locale only the connect layout shows, and the app and control layouts are
        // gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_connect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_app).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ctrl).getVisibility());
        assertEquals(MacUtils.getIPAddress(), ((TextView) activity.findViewById(R.id.txt_ip)).getText().toString());
        // A true result means the activity consumed the back key itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    /**
     * Under th-rTH both app-center layouts become visible.
     */
    @Test
    @Config(qualifiers = "th-rTH")
    public void appCenterTabsShowInThailand() {
        WIFIcomeActivity activity = Robolectric.setupActivity(WIFIcomeActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ctrl).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_app).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void acceptingThePrivacyNoticeIsRememberedAndAsksForStorage() {
        WIFIcomeActivity activity = Robolectric.setupActivity(WIFIcomeActivity.class);

        // Setup has already shown the dialog, so the latest dialog is the privacy notice.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_Accept).performClick();

        // The default of true is returned only if nothing has been written, so false proves
        // acceptance was stored.
        assertFalse(activity.getSharedPreferences("CALRAVEL_APP", 0).getBoolean("FirstStart", true));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void decliningThePrivacyNoticeClosesTheApp() {
        WIFIcomeActivity activity = Robolectric.setupActivity(WIFIcomeActivity.class);
        View decline = ShadowDialog.getLatestDialog().findViewById(R.id.txt_notAccept);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is empty so setting the manager back, and every other check, still
        // passes. checkExit throws, so System.exit(0) becomes a SecurityException with the message
        // "exit 0" instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            decline.performClick();
            // fail throws an AssertionError, which the SecurityException catch below does not
            // swallow.
            fail("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restored in finally so that later tests run under the previous manager.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appCenterCommandShowsAtMostOnceADay() {
        // The first start stays open; the second start in the same run finishes at once because of
        // what the first left behind.
        assertFalse(startWith("showAppCenter").isFinishing());
        assertTrue(startWith("showAppCenter").isFinishing());
    }

    @Test
    @Config(qualifiers = "th-rTH")
    public void inputSelectorCommandWaitsForTheAppCenterPage() {
        WIFIcomeActivity activity = startWith("showInputSelector");
        activity.findViewById(R.id.btn_gamestatus).performClick();
        WebView page = activity.findViewById(R.id.web_appcenter);
        // Clicking the tab alone must not finish the activity yet.
        assertFalse(activity.isFinishing());

        // The activity finishes only once the page's WebViewClient reports that the last loaded
        // URL has finished.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        assertTrue(activity.isFinishing());
    }

    @Test
    public void transferCommandScansTheCalravelFolderAndOpensTheFileManagerThere() throws Exception {
        // Storage access is granted, and a file is put under Calravel so there is something to
        // scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(Environment.getExternalStorageDirectory(), "Calravel/photo.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        // Registering the recorder under the "media" authority captures scan requests instead of
        // sending them to a real media store.
        Robolectric.setupContentProvider(TestSupport.MediaStoreScanner.class, "media");

        WIFIcomeActivity activity = startWith("showCalravelTransfer");

        // The file manager must be started for a result, with showPath pointing at the Calravel
        // folder.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileTransferActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Calravel", opened.getStringExtra("showPath"));
        // The scan may arrive after setup returns, so waitFor idles the looper and polls until
        // something is recorded.
        TestSupport.waitFor(() -> !TestSupport.MediaStoreScanner.scanned.isEmpty());
        assertEquals(photo.getCanonicalPath(), TestSupport.MediaStoreScanner.scanned.get(0));
    }

    private static WIFIcomeActivity startWith(String op) {
        // An explicit intent carrying the command; setup runs the full create, start and resume
        // lifecycle.
        Intent command = new Intent(RuntimeEnvironment.getApplication(), WIFIcomeActivity.class).putExtra("op", op);
        return Robolectric.buildActivity(WIFIcomeActivity.class, command).setup().get();
    }
}
