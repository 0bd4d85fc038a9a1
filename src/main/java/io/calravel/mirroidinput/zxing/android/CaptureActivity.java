/*
 * The camera is opened in onResume and released in onPause. The preview starts only once both the
 * camera and the surface exist, from whichever of onResume or surfaceCreated comes second;
 * hasSurface records the surface side. Each frame then reaches onPreviewFrame, which runs the
 * zxing QR reader on it and finishes the activity with the first text found.
 */
package io.calravel.mirroidinput.zxing.android;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.R;

import java.io.IOException;

/**
 * Shows the back camera's preview and decodes a QR code from its frames. The text goes back in
 * "codedContent" with RESULT_OK; back, or no camera, gives RESULT_CANCELED. The caller asks for
 * the camera permission first.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String DECODED_CONTENT_KEY = "codedContent";
    /**
     * One reader is reused for every frame, so it is reset after each attempt, found or not.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface = false;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open with no id opens the first back-facing camera and returns null when
            // there is none. It throws RuntimeException when the camera is busy or not allowed;
            // both cases end in the same cancel path below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Ln.i("MMMMMMM   no camera to scan with");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The callback is set before the preview starts, so frames flow as soon as startPreview
        // runs, from here or from surfaceCreated.
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before the camera is stopped and released, so no frame
            // arrives for a released camera; the next onResume opens a fresh one.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Ln.i("MMMMMMM   camera preview failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        // When the surface comes before the camera has opened, onResume starts the preview
        // instead.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; stopping and releasing the camera is left to onPause.
        hasSurface = false;
    }

    /**
     * Looks for a QR code in one NV21 frame, whose first width * height bytes are its luminance.
     * A frame without one is dropped and the next is tried.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The source covers the whole frame with no crop or mirroring. For a 640x480 preview, it
        // reads the first 307200 bytes, the luminance plane of NV21.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Intent result = new Intent();
            result.putExtra(DECODED_CONTENT_KEY, text);
            setResult(RESULT_OK, result);
            finish();
        } catch (ReaderException e) {
            // ReaderException covers not found, a bad checksum and a bad format. Each is logged
            // and the frame is dropped.
            Ln.i("MMMMMMM   no QR code in this frame");
        } finally {
            reader.reset();
        }
    }
}
