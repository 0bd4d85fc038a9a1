package io.calravel.mirroidinput;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What several tests do: wait on the app's threads, play the PC's listener, install other apps,
 * stand in for the media scanner.
 */
final class TestSupport {

    /**
     * Runs the main looper until done holds, then once more for what that posted; 10 s at most.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 400) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All that the first connection to the listener sends.
     */
    static byte[] receive(ServerSocket listener) throws Exception {
        listener.setSoTimeout(10000);
        try (Socket connection = listener.accept(); InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A 260-byte request to the PC: the code in 4 little-endian bytes, then the text in UTF-8.
     */
    static byte[] packet(int code, String text) {
        byte[] packet = new byte[260];
        packet[0] = (byte) code;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, packet, 4, bytes.length);
        return packet;
    }

    /**
     * Whether a thread that HttpsUtils started for a store link is still alive.
     */
    static boolean storeLinkThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(HttpsUtils.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    static void install(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * The media store's scanner, which is not on the test host: it records the files it is asked
     * to scan.
     */
    public static class MediaStoreScanner extends ContentProvider {
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("scan_file".equals(method)) {
                scanned.add(arg);
            }
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            scanned.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
