package io.calravel.mirroidinput;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    /**
     * A view intent on the file through the FileProvider, typed by its extension; null for a
     * missing file, a path outside the provider's roots, or a type no app opens.
     */
    public static Intent openFile(Context context, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    /**
     * Creates the Calravel folder at the root of external storage.
     */
    public static void makeCalravelRoot() {
        File root = new File(Environment.getExternalStorageDirectory(), "Calravel");
        if (!root.exists()) {
            root.mkdirs();
        }
    }
}
