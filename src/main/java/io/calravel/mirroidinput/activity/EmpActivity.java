/*
 * Invisible command activity driven by an "op" intent extra. "showCalravelTransfer" starts a
 * background thread that walks the Calravel folder on external storage and hands each media file
 * to a MediaScanner. "showCalravelTemp" deletes a temporary directory under external storage after
 * path checks, then broadcasts a refresh action. Both finish the activity right after starting
 * their work, and any other op leaves it open doing nothing. A Handler can also show the
 * input-method picker when it receives message 1.
 */
package io.calravel.mirroidinput.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.MediaScanner;

import java.io.File;
import java.io.IOException;

public class EmpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        processCmdIntent(intent);
    }

    /**
     * 处理外部指令类型
     */
    private void processCmdIntent(Intent intent) {
        if (intent != null) {
            Ln.i("MMMMMMM    enter into processCmdIntent===== ");
            String opType = intent.getStringExtra("op");
            Ln.i("MMMMMMM    enter into processCmdIntent  opType===== "+opType);

            if ("showCalravelTransfer".equals(opType)) {
                cmdShowCalravelTransfer(true);
                finish();
            } else if ("showCalravelTemp".equals(opType)) {
                String dir = intent.getStringExtra("path");
                Ln.i("MMMMMMMMMM   dir =="+dir+"     process dir="+ Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+dir);
                // The "path" extra is taken relative to the external storage root, so
                // "abc_mirroidtemp" becomes the folder of that name directly under the root.
                cmdShowCalravelTemp(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+dir);
                // The refresh broadcast is sent whether or not anything was deleted.
                sendBroadcast(new Intent("io.calravel.mirroidinput.REFRESH_DELETE"));
                finish();
                Ln.i("MMMMMM  EmpActivity    finished======");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void cmdShowCalravelTemp(String dirName) {

        File file = new File(dirName);
        String canonicalPath;
        try {
            // The canonical form resolves ".." and symbolic links, so a path such as
            // "../x_mirroidtemp" that escapes the storage root fails the prefix test below and
            // nothing is deleted.
            canonicalPath = file.getCanonicalPath();
            String basePath = Environment.getExternalStorageDirectory().getCanonicalPath();
            // Appending the separator also rejects the root itself and sibling folders whose names
            // merely begin with the root's name.
            if (!canonicalPath.startsWith(basePath + File.separator)) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        // Deletion also requires an existing directory whose canonical path contains
        // "_mirroidtemp" anywhere, including in a parent folder's name.
        if (file.exists()&&file.isDirectory()&&canonicalPath.indexOf("_mirroidtemp")>-1) {
            dirDelete(canonicalPath);
        }

    }

    /**
     * Deletes depth-first: files and subdirectories go first so the directory is empty when its
     * own delete runs. Delete results are ignored, so any entry that fails to delete leaves its
     * parent directories in place.
     */
    private void dirDelete(String path) {
        File file = new File(path);
        if (file.exists()&&file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for(File tempfile:files){
                    if(tempfile.isFile()){
                        tempfile.delete();
                    }else if(tempfile.isDirectory()){
                        dirDelete(tempfile.getAbsolutePath());
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * show input selector
     *
     * @param isShowInputSelector flag
     */
    private void cmdShowInputSelector(boolean isShowInputSelector) {
        if (isShowInputSelector) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
            finish();
        }
    }

    /**
     * scan media files in the Calravel folder on a background thread
     *
     * @param isShowCalravelTransfer flag
     */
    private void cmdShowCalravelTransfer(boolean isShowCalravelTransfer) {

        if (isShowCalravelTransfer) {
            // The recursive file walk runs off the main thread so large folders do not block the
            // UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mediaDiscoverFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Calravel"));
                }
            }).start();

        }

    }

    private void mediaDiscoverFile(final File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Only files whose names end with a listed extension are scanned; other files are skipped,
        // and directories are recursed into.
        if (file.isFile() && isMediaFile(file.getName())) {

            new MediaScanner(EmpActivity.this, file, new MediaScanner.MediaScannerListener() {
                @Override
                public void onScanFinish() {

                }
            });

        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                mediaDiscoverFile(files[i]);
            }
        }
    }

    private boolean isMediaFile(String filePath) {
        // The suffix match is case-sensitive, so "photo.JPG" is not treated as media.
        return filePath.endsWith(".jpg")||filePath.endsWith(".gif")||filePath.endsWith(".png")||filePath.endsWith(".jpeg")||filePath.endsWith(".bmp")
                ||filePath.endsWith(".3gp")||filePath.endsWith(".mp4")||filePath.endsWith(".m4a")||filePath.endsWith(".mp3")||filePath.endsWith(".mkv")||filePath.endsWith(".mid")||filePath
                .endsWith(".ogg")||filePath.endsWith(".wav")||filePath.endsWith(".flv");
    }

    /**
     * A message with what == 1 shows the input-method picker and finishes the activity; other
     * messages are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Ln.i("MMMMM   handler start cmdShowInputSelector=======");
                cmdShowInputSelector(true);
            }
        }
    };
}
