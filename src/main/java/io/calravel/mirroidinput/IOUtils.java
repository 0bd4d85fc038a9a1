package io.calravel.mirroidinput;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtils {

    /**
     * Writes all length bytes from offset, or throws IOException.
     */
    public static void writeFully(FileDescriptor fd, byte[] buffer, int offset, int length) throws IOException {
        new FileOutputStream(fd).write(buffer, offset, length);
    }

    /**
     * The label the app shows to the user, or "" for a package that is not installed.
     */
    public static String getApplicationNameByPackageName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * How many leading bytes of utf8 fit in max without splitting a character: the whole array when
     * it fits, else the last character start at or below index max.
     */
    public static int getUtf8TruncationIndex(byte[] utf8, int max) {
        if (utf8.length <= max) {
            return utf8.length;
        }
        int i = max;
        // A byte of the form 10xxxxxx continues a UTF-8 sequence. Stop on an ASCII byte or a lead
        // byte of the form 11xxxxxx.
        while (((utf8[i] & 0x80) > 0) && ((utf8[i] & 0xc0) != 0xc0)) {
            i--;
        }
        return i;
    }
}
