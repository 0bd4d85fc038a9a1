/*
 * Asks the system media scanner to index one file and reports back when it is done: the
 * constructor connects, onMediaScannerConnected starts the scan, and onScanCompleted disconnects
 * and calls the listener.
 */
package io.calravel.mirroidinput;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mediaScannerConnection;
    private MediaScannerListener mediaScannerListener;
    private File mFile;

    public MediaScanner(Context context, File file, MediaScannerListener mediaScannerListener) {
        this.mediaScannerListener = mediaScannerListener;
        mFile = file;

        // connect is asynchronous and the scan starts only in onMediaScannerConnected, which is
        // why mFile and the listener are set before this call.
        mediaScannerConnection = new MediaScannerConnection(context, this);
        mediaScannerConnection.connect();

    }


    public interface MediaScannerListener {
        public void onScanFinish();

    }


    @Override
    public void onMediaScannerConnected() {

        Ln.i("MMMMMM   startScanner ======" + mFile.getAbsolutePath());
        // With a null MIME type the scanner infers the type from the file extension.
        mediaScannerConnection.scanFile(mFile.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {

        Ln.i("MMMMMM   onScanCompleted ======" + path);
        // The connection is closed before the listener runs, so the listener cannot scan again
        // through it; a null listener throws here, after the disconnect.
        mediaScannerConnection.disconnect();
        mediaScannerListener.onScanFinish();

    }
}
