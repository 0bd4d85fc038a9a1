/*
 * Connects to a named local socket when the input method is created and records the outcome in a
 * public static flag that other classes can read. Destroying the service clears the flag and
 * closes the socket.
 */
package io.calravel.mirroidinput.service;

import android.inputmethodservice.InputMethodService;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import io.calravel.mirroidinput.Ln;

import java.io.IOException;

/**
 * This app's input method. isConnect tells whether it reached the PC side's local socket.
 */
public class CalravelInputMethodService extends InputMethodService {

    /**
     * LocalSocketAddress built from a name alone uses the abstract namespace, so this names no
     * file.
     */
    private static final String SOCKET_NAME = "inputscrcpy";
    public static boolean isConnect = false;
    private LocalSocket inputSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            inputSocket = new LocalSocket();
            inputSocket.connect(new LocalSocketAddress(SOCKET_NAME));
            isConnect = true;
        } catch (IOException e) {
            // A failed connect only logs; the service still runs as an input method, with the flag
            // left false.
            isConnect = false;
            Ln.i("MMMMMMMMMMMM  =======connect " + SOCKET_NAME + " Failed");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isConnect = false;
        try {
            inputSocket.close();
        } catch (IOException e) {
            Ln.i("MMMMMMMMMMMM  =======close " + SOCKET_NAME + " Failed");
        }
    }
}
