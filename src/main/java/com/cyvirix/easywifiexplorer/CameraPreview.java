package com.cyvirix.easywifiexplorer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;

public class CameraPreview implements SurfaceHolder.Callback {

    class CustomJPEGCallback implements Camera.PictureCallback {

        private File file = null;

        public CustomJPEGCallback(File file) {
            this.file = file;
        }

        public void onPictureTaken(final byte[] data, final Camera camera) {

            Thread t = new Thread() {

                public void run() {

                    Bitmap bm = null;

                    try {

                        long start = System.currentTimeMillis();
                        bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } finally {
                            fos.close();
                        }
                        long end = System.currentTimeMillis();
                        Log.d("CustomJPEGCallback", "saved snapshot in " + (end - start) + " ms");
                    } catch (Exception ex) {
                        Log.e("CustomJPEGCallback", "error saving snapshot: " + ex.getMessage());
                        ex.printStackTrace(System.err);
                    }

                    try {
                        camera.startPreview();
                    } catch (Exception ex) {
                        Log.e("CustomJPEGCallback", "error restarting camera preview: " + ex.getMessage());
                        ex.printStackTrace(System.err);
                    }

                }

            };

            t.start();

        }

    }

    class CustomPreviewCallback implements Camera.PreviewCallback {

        @SuppressLint("NewApi")
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                YuvImage image = new YuvImage(data, format, size.width, size.height, null);
                ImageQueue.getQueue().setPreview(image);
            } catch (Exception ex) {
                Log.e("CameraPreview", "error setting preview to image queue: " + ex.getMessage());
                ex.printStackTrace(System.err);
            }
        }

    }

    private static final int HEIGHT = 256;
    private static final int WIDTH = 256;
    private Camera camera = null;
    private int format;
    private Camera.Size size;
    private int index = 0;

    public CameraPreview(int index) {
        this.index = index;
    }

    public void snapshot(File file) {
        camera.takePicture(null, null, new CustomJPEGCallback(file));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("CameraPreview", "surfaceChanged");
        try {
            Camera.Parameters parameters = camera.getParameters();
            this.format = parameters.getPreviewFormat();
            // the camera may refuse or change WIDTH x HEIGHT, so frames have the size that it keeps
            this.size = parameters.getPreviewSize();
            parameters.setPreviewSize(WIDTH, HEIGHT);
            camera.setParameters(parameters);
            this.size = camera.getParameters().getPreviewSize();
            Log.i("CameraPreview", "set camera parameters");
        } catch (Exception ex) {
            Log.e("CameraPreview", "error setting camera parameters: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraPreview", "surfaceCreated");
        try {
            camera = Camera.open(index);
            Log.i("CameraPreview", "opened camera at index " + index);
            camera.setPreviewDisplay(holder);
            Log.i("CameraPreview", "set camera preview display");
            camera.setPreviewCallback(new CustomPreviewCallback());
            Log.i("CameraPreview", "set preview callback");
            camera.startPreview();
        } catch (Exception ex) {
            Log.e("CameraPreview", "error opening camera: " + ex.getMessage());
            ex.printStackTrace(System.err);
            try {
                if (camera != null) {
                    camera.release();
                    Log.i("CameraPreview", "released camera");
                }
            } catch (Exception e2) {
                Log.e("CameraPreview", "error releasing camera: " + e2.getMessage());
                e2.printStackTrace(System.err);
            }
            camera = null;

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraPreview", "surfaceDestroyed");
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                Log.i("CameraPreview", "disabled camera preview callback");
            }
        } catch (Exception ex) {
            Log.e("CameraPreview", "error disabling camera preview callback: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
        try {
            if (camera != null) {
                camera.stopPreview();
                Log.i("CameraPreview", "stopped camera preview");
            }
        } catch (Exception ex) {
            Log.e("CameraPreview", "error stopping camera preview: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
        try {
            if (camera != null) {
                camera.release();
                Log.i("CameraPreview", "released camera");
            }
        } catch (Exception ex) {
            Log.e("CameraPreview", "error releasing camera: " + ex.getMessage());
            ex.printStackTrace(System.err);
        }
        camera = null;
    }

}
