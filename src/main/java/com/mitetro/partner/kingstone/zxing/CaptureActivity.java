/*
 * Shows a full-screen camera preview and decodes preview frames with ZXing until one yields a
 * code, then returns its text under SCAN_RESULT with result code 100 and finishes. The camera
 * lives from onResume to onPause, while the surface comes and goes through the holder callbacks.
 * The preview starts from whichever of the two arrives second, since it needs both a camera and a
 * surface.
 */
package com.mitetro.partner.kingstone.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

// Answers com.mitetro.partner.kingstone.zxing.SCAN: shows the back camera and returns the first code it reads
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final int RESULT_SCANNED = 100;

    public Camera camera;
    public SurfaceView preview;
    /**
     * Needed because onResume can reopen the camera while the surface still exists, and
     * surfaceCreated won't fire again to start the preview.
     */
    public boolean hasSurface = false;
    public final MultiFormatReader reader = new MultiFormatReader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preview = new SurfaceView(this);
        setContentView(this.preview);
        this.preview.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.camera = Camera.open();
        this.camera.setPreviewCallback(this);
        if (hasSurface) startPreview(this.preview.getHolder());
    }

    @Override
    public void onPause() {
        super.onPause();
        this.camera.setPreviewCallback(null);
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
    }

    public void startPreview(SurfaceHolder holder) {
        try {
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        } catch (IOException e) {
            // Without a display the preview can't run, so the activity ends with no scan result
            // set.
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (this.camera != null) startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the leading width×height bytes are read, which in an NV21 frame are the luminance
        // plane, from offset 0,0 and not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_SCANNED, new Intent().putExtra("SCAN_RESULT", result.getText()));
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one
        } finally {
            // Reset after every attempt, hit or miss, so each frame is decoded on its own.
            reader.reset();
        }
    }
}
