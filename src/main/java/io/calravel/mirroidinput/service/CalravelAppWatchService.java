/*
 * Tracks which app is in the foreground through accessibility window-state events and reports each
 * change over a local socket. onServiceConnected limits events to window-state changes.
 * onAccessibilityEvent resolves the package, filters system packages, launchers and repeats, then
 * builds a "package|label" string that sendPackageName hands to sendAppName with code 121.
 * sendAppName packs a fixed 260-byte packet and writes it to the socket, opening it lazily through
 * connectServer and retrying once after an I/O error. The socket and its descriptor are shared
 * fields that connectServer replaces together and onDestroy closes.
 */
package io.calravel.mirroidinput.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import io.calravel.mirroidinput.IOUtils;
import io.calravel.mirroidinput.Ln;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class CalravelAppWatchService extends AccessibilityService {

    private LocalSocket appWatchSocket;
    private FileDescriptor appFd;
    /**
     * Last package reported; it starts empty, so the first non-empty package always differs from
     * it and is sent.
     */
    private String currentPackageName = "";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failed close is swallowed so teardown still completes.
        try {
            if (appWatchSocket != null) {
                appWatchSocket.close();
            }
        } catch (IOException e) {
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int type = event.getEventType();
        event.getContentDescription();
        if (type == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            Ln.i("MMMMMMM=======TYPE_VIEW_CLICKED");
        } else if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            Ln.i("MMMMMMMMMM===========   CalravelAppWatchService  ========TYPE_WINDOW_STATE_CHANGED");
            CharSequence packageName = event.getPackageName();
            // Some events carry no package, so the source node is tried next; the event is dropped
            // if neither yields one.
            if (packageName == null) {
                AccessibilityNodeInfo source = event.getSource();
                if (source == null) return;
                packageName = source.getPackageName();
                if (packageName == null) return;
            }

            String currPackageName = packageName.toString();
            Log.d("ListenAppService", "sendPackageName currPackageName:" + currPackageName);

            // These packages return before currentPackageName is updated, so the previously
            // reported app stays current.
            ArrayList setList = new ArrayList();
            setList.add("com.samsung.android.game.gametools");
            setList.add("com.miui.securitycenter");
            setList.add("android");
            if (setList.contains(currPackageName)) {
                return;
            }

            // Launcher packages are also skipped without updating currentPackageName, so going app
            // -> launcher -> same app sends nothing the second time; a repeat of the current
            // package is dropped too.
            if (currPackageName.contains("launcher") || currPackageName == null || currPackageName.equals(currentPackageName)) {
                return;
            }
            // The message is the package and its app label joined by '|', e.g.
            // "com.example.app|Example".
            String sb = currPackageName +
                    "|" +
                    IOUtils.getApplicationNameByPackageName(getApplicationContext(), currPackageName);
            sendPackageName("", sb);
            // Updated after every send attempt, successful or not, because sendAppName only logs
            // failures and returns nothing.
            this.currentPackageName = currPackageName;


        } else if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            Log.d("ListenAppService", "TYPE_WINDOW_CONTENT_CHANGED");
        }
    }

    @Override
    public void onInterrupt() {
        Ln.i("MMMMMMMMMMMMM============onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Ln.i("MMMMMMMMMMMMMM==============onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo configuration = new AccessibilityServiceInfo();
        // Only window-state changes are requested; the 100 ms notificationTimeout limits how often
        // events of one type are delivered.
        configuration.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        configuration.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        configuration.notificationTimeout = 100;
        this.setServiceInfo(configuration);
    }

    private void sendPackageName(String currPackageName, String foreApp) {
        sendAppName(121, foreApp);
    }

    private static final String SOCKET_NAME = "inputscrcpy";

    /**
     * A fresh socket is connected before the current one is touched: on failure only the new
     * socket is closed and the old fields stay as they were; on success the old socket is closed
     * and both appWatchSocket and appFd switch to the new one, so later writes use its descriptor.
     */
    private void connectServer(String socketName) throws IOException {
        LocalSocket localSocket = new LocalSocket();
        try {
            // The single-argument address uses the abstract socket namespace.
            localSocket.connect(new LocalSocketAddress(socketName));
        } catch (IOException e) {
            localSocket.close();
            throw e;
        }
        if (this.appWatchSocket != null) {
            this.appWatchSocket.close();
        }
        this.appWatchSocket = localSocket;
        this.appFd = this.appWatchSocket.getFileDescriptor();
    }

    // Packet layout: 4-byte little-endian code followed by up to 255 bytes of UTF-8 text
    public void sendAppName(int responseCode,String appName){
        Ln.i("MMMMMMMMMMMM    sendFocusStatus ============");
        // 260 bytes is the 4-byte code plus a 256-byte text area; bytes past the copied text stay
        // zero, so the packet size is fixed whatever the name length.
        byte[] output = new byte[260];
        byte[] bCode = intToBytes(responseCode);
        System.arraycopy(bCode, 0, output, 0, 4);
        byte[] textBuf = appName.getBytes(StandardCharsets.UTF_8);
        // Capping the copy at 255 leaves at least one trailing zero byte in the text area.
        int textLength = IOUtils.getUtf8TruncationIndex(textBuf, 255);
        System.arraycopy(textBuf, 0, output, 4, textLength);
        try{
            // The socket is opened lazily on the first send or whenever it no longer reports a
            // connection.
            if(appWatchSocket==null || !appWatchSocket.isConnected() || appWatchSocket.getFileDescriptor()==null){
                connectServer(SOCKET_NAME);
            }
            IOUtils.writeFully(appFd, output, 0, output.length);
        }catch (IOException io){
            try{
                connectServer(SOCKET_NAME);
                IOUtils.writeFully(appFd, output, 0, output.length);
            }catch (Exception e){
                Ln.i("MMMMMMMMMMMM  =======RE  send Failed");
            }
            Ln.i("MMMMMMMMMMMM  =======sendAppName Failed");
        }
    }

    /**
     * Little-endian, lowest byte first: for example, 121 (0x79) becomes {0x79, 0, 0, 0}.
     */
    public byte[] intToBytes(int res) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((res>>24) & 0xFF);
        bytes[2] = (byte) ((res>>16) & 0xFF);
        bytes[1] = (byte) ((res>>8) & 0xFF);
        bytes[0] = (byte) (res & 0xFF);
        return bytes;
    }

    /**
     * Builds the same packet as sendAppName but writes to the current appFd without connecting,
     * returning false on any exception instead of retrying.
     */
    private boolean reSendAppName(int responseCode,String appName){
        boolean success = false;
        try{
            byte[] output = new byte[260];
            byte[] bCode = intToBytes(responseCode);
            System.arraycopy(bCode, 0, output, 0, 4);
            byte[] textBuf = appName.getBytes(StandardCharsets.UTF_8);
            int textLength = IOUtils.getUtf8TruncationIndex(textBuf, 255);
            System.arraycopy(textBuf, 0, output, 4, textLength);
            IOUtils.writeFully(appFd, output, 0, output.length);
            success = true;
        }catch (Exception e){
            success = false;
        }
        return success;
    }
}
