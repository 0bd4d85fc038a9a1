/*
 * Tests the background services and InputMethodChangeManager under Robolectric. PcSocket replaces
 * LocalSocket, so the PC side is a file registered in PcSocket.listening under a socket name, and
 * the @After step clears that map between tests. The input-method tests write the secure settings
 * directly and read back which component was made the default. The daemon and command tests use a
 * real TCP listener and a real process.
 */
package io.calravel.mirroidinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import io.calravel.mirroidinput.service.CalravelAppWatchService;
import io.calravel.mirroidinput.service.CalravelInputMethodService;
import io.calravel.mirroidinput.service.DaemonService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcSocket.class)
public class ServicesTest {

    /**
     * Component names in package/class form, as stored in the secure settings.
     */
    private static final String OWN_IME = "io.calravel.mirroidinput/.service.CalravelInputMethodService";
    private static final String OTHER_IME = "com.example.keys/.Keyboard";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void closePcSide() {
        PcSocket.listening.clear();
    }

    @Test
    public void eachNewForegroundAppIsSentToThePc() throws Exception {
        File pc = folder.newFile();
        // Whatever the service writes to the "inputscrcpy" socket is appended to this file.
        PcSocket.listening.put("inputscrcpy", pc);
        TestSupport.install(context, "com.example.game", "Game");
        TestSupport.install(context, "com.example.chat", "Chat");
        // Both apps are installed with labels first, because each packet carries the label.
        CalravelAppWatchService service = Robolectric.setupService(CalravelAppWatchService.class);

        // Four events: game twice, then the launcher, then chat.
        for (String app : new String[]{"com.example.game", "com.example.game", "com.android.launcher3", "com.example.chat"}) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(app);
            service.onAccessibilityEvent(event);
        }

        byte[] sent = Files.readAllBytes(pc.toPath());
        // Only two 260-byte packets arrive: the repeated game event and the launcher produce none.
        assertEquals(520, sent.length);
        // Each packet carries code 121 and "package|label".
        assertArrayEquals(TestSupport.packet(121, "com.example.game|Game"), Arrays.copyOfRange(sent, 0, 260));
        assertArrayEquals(TestSupport.packet(121, "com.example.chat|Chat"), Arrays.copyOfRange(sent, 260, 520));
    }

    @Test
    public void inputMethodIsConnectedOnlyWhileThePcListens() throws Exception {
        PcSocket.listening.put("inputscrcpy", folder.newFile());
        // Only create runs, which connects because a listener exists; the static flag then stays
        // true until destroy.
        ServiceController<CalravelInputMethodService> connected = Robolectric.buildService(CalravelInputMethodService.class).create();
        assertTrue(CalravelInputMethodService.isConnect);
        connected.destroy();
        assertFalse(CalravelInputMethodService.isConnect);

        // With nothing listening the connection is refused, so the flag stays false.
        PcSocket.listening.clear();
        Robolectric.buildService(CalravelInputMethodService.class).create();
        assertFalse(CalravelInputMethodService.isConnect);
    }

    @Test
    public void switchMakesThisAppsInputMethodTheDefaultAndBringsThePreviousBack() {
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, OTHER_IME);
        // The enabled list is colon-separated and includes both methods.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, OTHER_IME + ":" + OWN_IME);

        // The name changeToNoxInput stands as the code has it; a true result goes with this app's
        // method becoming the default.
        assertTrue(InputMethodChangeManager.getInstance().changeToNoxInput(context));
        assertEquals(OWN_IME, Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD));

        // Switching back restores the method that was the default before.
        assertTrue(InputMethodChangeManager.getInstance().changeToDefaultInputMethod(context));
        assertEquals(OTHER_IME, Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD));
    }

    @Test
    public void enablingPicksAnotherInputMethodThanThisAppsOwn() {
        // This app's own method comes first in the list, yet the other one is chosen.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, OWN_IME + ":" + OTHER_IME);

        InputMethodChangeManager.getInstance().enableInputMethod(context);

        assertEquals(OTHER_IME, Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD));
    }

    @Test
    public void daemonIsAskedToSwitchToAKnownKeyboardRatherThanThisAppsOwn() throws Exception {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Three enabled methods are given; the expected choice is the latin one, neither this
        // app's nor the Keys one.
        shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(
                new InputMethodInfo("io.calravel.mirroidinput", "io.calravel.mirroidinput.service.CalravelInputMethodService", "Calravel", null),
                new InputMethodInfo("com.google.android.inputmethod.latin", "com.android.inputmethod.latin.LatinIME", "Gboard", null),
                new InputMethodInfo("com.example.keys", "com.example.keys.Keyboard", "Keys", null)));
        // The manager sends to this fixed port on localhost, so the test cannot run while
        // something else holds it.
        try (ServerSocket daemon = new ServerSocket(18017, 1, InetAddress.getByName("localhost"))) {
            InputMethodChangeManager.getInstance().changeDefaultInput(context);

            // The command arrives as "ime set package/class".
            assertEquals("ime set com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME",
                    new String(TestSupport.receive(daemon), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void commandThatWritesMuchToItsErrorStreamStillEnds() throws Exception {
        // Each of the 2000 missing paths makes ls write one error line, which fills a large error
        // stream.
        StringBuilder command = new StringBuilder("ls");
        for (int i = 0; i < 2000; i++) {
            command.append(" /missing/").append(i);
        }
        // Run on its own thread so that a hang shows up as a TimeoutException after 20 seconds
        // instead of blocking the suite.
        FutureTask<String> run = new FutureTask<>(() -> DaemonService.execCmd(command.toString()));
        new Thread(run).start();

        // Expects 2000 lines back, so the returned text includes what went to the error stream.
        assertEquals(2000, run.get(20, TimeUnit.SECONDS).split("\n").length);
    }

    @Test
    public void imeSwitchThroughTheSystemServiceLogsItsFailureWhereThePlatformLacksIt() {
        InputMethodChangeManager.execIme(OTHER_IME);

        // The failure is expected in the log under this tag, with "exec Failed" in the message.
        assertTrue(ShadowLog.getLogsForTag("MMMMMMMMMMM").stream().anyMatch(log -> log.msg.contains("exec Failed")));
    }
}
