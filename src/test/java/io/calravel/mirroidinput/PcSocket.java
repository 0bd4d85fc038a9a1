package io.calravel.mirroidinput;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the PC side's local sockets, which cannot be made under Robolectric: a name that a test
 * listens on takes what the app writes into a file; any other name refuses the connection.
 */
@Implements(LocalSocket.class)
public class PcSocket {

    static final Map<String, File> listening = new HashMap<>();
    private FileOutputStream connection;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        File received = listening.get(endpoint.getName());
        if (received == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        connection = new FileOutputStream(received, true);
    }

    @Implementation
    protected boolean isConnected() {
        return connection != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() throws IOException {
        return connection == null ? null : connection.getFD();
    }

    @Implementation
    protected void close() throws IOException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
