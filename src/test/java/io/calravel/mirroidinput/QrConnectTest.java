package io.calravel.mirroidinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.calravel.mirroidinput.activity.WIFIConnectActivity;
import io.calravel.mirroidinput.activity.WIFIcomeActivity;
import io.calravel.mirroidinput.zxing.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrConnectTest {

    /**
     * Granted before every test, since each one opens the scanner.
     */
    @Before
    public void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanFromTheConnectPageReachesThePc() throws Exception {
        WIFIcomeActivity main = Robolectric.setupActivity(WIFIcomeActivity.class);
        try (ServerSocket pc = listen()) {
            // The connect page must ask for the scan with request code 1010.
            scan(main, R.id.layout_qrcode, 1010, "127.0.0.1:" + pc.getLocalPort());

            assertArrayEquals(hello(), TestSupport.receive(pc));
        }
    }

    @Test
    public void scanFromTheWifiGuideTriesEachAddressUntilOneAnswers() throws Exception {
        WIFIConnectActivity guide = Robolectric.setupActivity(WIFIConnectActivity.class);
        int closedPort;
        // The socket is opened only to learn a free port and is closed at once, so the first
        // address in the list refuses the connection and the app has to move on to the second.
        try (ServerSocket closed = listen()) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket pc = listen()) {
            scan(guide, R.id.btn_scan, 1011, "127.0.0.1:" + closedPort + ";127.0.0.1:" + pc.getLocalPort());

            assertArrayEquals(hello(), TestSupport.receive(pc));
        }
    }

    /**
     * Passes only if accept times out, that is, if the app never connects after the cancelled
     * result.
     */
    @Test(expected = SocketTimeoutException.class)
    public void cancelledScanSendsNothing() throws Exception {
        WIFIcomeActivity main = Robolectric.setupActivity(WIFIcomeActivity.class);
        main.findViewById(R.id.layout_qrcode).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();

        capture.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        // The listener is up before the result is delivered, so any connection attempt would be
        // accepted instead of refused.
        try (ServerSocket pc = listen()) {
            shadowOf(main).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
            // Waits one second for a connection that should never come.
            pc.setSoTimeout(1000);
            pc.accept();
        }
    }

    /**
     * Opens the scanner from the given button, shows the camera a QR code of the PC's addresses
     * and hands the scanner's answer back to the screen that asked.
     */
    private static void scan(Activity from, int button, int requestCode, String addresses) throws Exception {
        from.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(requestCode, request.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // The scanner keeps its camera in a private field named "camera", read here by reflection.
        Camera camera = ReflectionHelpers.getField(capture, "camera");

        shadowOf(camera).invokePreviewCallback(frame(camera, Base64.encodeToString(addresses.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

        // An OK result shows the frame was decoded.
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(from).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /**
     * A preview frame in NV21 of the camera's preview size, showing the QR code of text.
     */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is square, so a 640x480 preview gives a 480x480 code in the top-left corner.
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter resolution
        // each, so 640x480 needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 is neutral chroma; the luma bytes are overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0, and light modules and everything beside the code
                // become 255.
                frame[y * size.width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    private static ServerSocket listen() throws Exception {
        // Port 0 picks a free port; the backlog of 1 is enough for the single connection expected.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }


    private static byte[] hello() {
        byte[] ip = MacUtils.getIPAddress().getBytes();
        byte[] hello = new byte[ip.length + 2];
        hello[0] = 1;
        hello[1] = (byte) ip.length;
        System.arraycopy(ip, 0, hello, 2, ip.length);
        return hello;
    }
}
