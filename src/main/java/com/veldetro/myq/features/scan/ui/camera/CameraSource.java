/*
 * Drives android.hardware.Camera for one detector. A CameraSourceBuilder fills in the requested
 * facing, preview size, frame rate, focus mode and flash mode. start opens the matching camera,
 * picks the supported settings closest to the request, starts the preview and registers a callback
 * that turns each frame into a Frame for the detector. stop closes the camera but keeps the
 * detector, and release also releases the detector. Camera access goes through cameraLock, and the
 * preview callback reads the size and rotation that createCamera chose.
 */
package com.veldetro.myq.features.scan.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the camera, shows its preview on a surface and hands each preview frame to a detector.
 */
public class CameraSource {
    /**
     * Guards camera and the state set while opening it; start, stop, release and zoom each hold it
     * for their whole body.
     */
    private final Object cameraLock = new Object();

    private Context context;
    private Detector<?> detector;
    private Camera camera;

    /**
     * Defaults used when the builder's setters are not called: back camera, 1024x768 and 30 fps,
     * with no focus or flash mode.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int rotation;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    /**
     * The preview size actually set by createCamera; the callback uses it to describe each frame's
     * bytes.
     */
    private int previewWidth;
    private int previewHeight;
    private byte[] frameBuffer;
    private int frameId;

    public static class CameraSourceBuilder {
        /**
         * The setters write straight into this one instance and build returns it, so every build
         * call on a builder yields the same object.
         */
        private final CameraSource cameraSource = new CameraSource();

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        public CameraSourceBuilder setFacing(int facing) {
            if (facing != Camera.CameraInfo.CAMERA_FACING_BACK && facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            cameraSource.facing = facing;
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * Not checked here; createCamera ignores a null mode and applies any other only if the
         * camera lists it.
         */
        public CameraSourceBuilder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource() {
    }

    /**
     * Opens the camera and starts the preview on the given surface; each frame then goes to the
     * detector. Does nothing if the camera is already open.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // An open camera is returned as it is, and the surface passed in this time is not
            // used.
            if (camera != null) {
                return this;
            }
            camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // On failure the camera is closed and cleared, so a later start opens it again
                // instead of returning early.
                camera.release();
                camera = null;
                throw e;
            }
        }
        return this;
    }

    /**
     * Stops the preview and closes the camera. The detector is kept, so the source can be started
     * again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            camera.stopPreview();
            // Removing the callback before release stops frame delivery first; frameBuffer is
            // dropped because createCamera allocates a new one on the next start.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
            frameBuffer = null;
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            detector.release();
        }
    }

    /**
     * Scales the camera's zoom by the given factor. Returns false when the camera is not open or
     * cannot zoom.
     */
    public boolean zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return false;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return false;
            }
            int maxZoom = parameters.getMaxZoom();
            // Example with maxZoom 30 and zoom 5: currentZoom is 6. Scale 1.5 gives 6 + 1.5 * 3 =
            // 10.5, rounded to 11, so level 10. Scale 0.5 gives 3, so level 2. Scale 1 takes the
            // multiply path and keeps level 5. The result is then clamped to 0..maxZoom.
            int currentZoom = parameters.getZoom() + 1;
            float newZoom = scale > 1 ? currentZoom + scale * (maxZoom / 10f) : currentZoom * scale;
            int zoom = Math.round(newZoom) - 1;
            zoom = Math.max(0, Math.min(zoom, maxZoom));
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
            return true;
        }
    }

    private Camera createCamera() {
        int cameraId = getIdForFacing(facing);
        // -1 means no camera faces the requested way; the exception is thrown before start assigns
        // camera, which therefore stays null.
        if (cameraId == -1) {
            throw new RuntimeException("Could not find requested camera.");
        }
        Camera newCamera = Camera.open(cameraId);

        Camera.Parameters parameters = newCamera.getParameters();
        Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
        // A null size comes only from a camera that reports no sizes; the requested size is then
        // set unchanged.
        if (size != null) {
            previewWidth = size.width;
            previewHeight = size.height;
        } else {
            previewWidth = requestedPreviewWidth;
            previewHeight = requestedPreviewHeight;
        }
        parameters.setPreviewSize(previewWidth, previewHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);

        int[] fpsRange = selectFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        // Called before setParameters below, so the picture rotation it writes into parameters is
        // applied with the rest.
        setRotation(newCamera, parameters, cameraId);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        newCamera.setParameters(parameters);

        // One buffer: a frame that arrives while the previous one is still being detected is
        // dropped, and the buffer is handed back once detection is done.
        frameBuffer = new byte[previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1];
        // The buffer allocated above holds one NV21 frame at 12 bits per pixel: 1280x960 needs
        // 1280 * 960 * 12 / 8 = 1843200 bytes, and one more byte is added.
        newCamera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        // With a buffered callback the camera delivers a frame only into a buffer it has been
        // given, so registering this buffer is what starts the frames.
        newCamera.addCallbackBuffer(frameBuffer);
        return newCamera;
    }

    private static int getIdForFacing(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    // The supported size closest to the requested one.
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            // Closeness is the sum of the width and height differences, and ties keep the earlier
            // size. For a request of 1280x1024, 1280x960 scores 64, 1280x720 scores 304 and
            // 1600x1200 scores 496, so 1280x960 is chosen.
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < minDiff) {
                best = size;
                minDiff = diff;
            }
        }
        return best;
    }

    // The supported range closest to the requested rate (ranges are in fps * 1000).
    private int[] selectFpsRange(List<int[]> ranges) {
        // For 2 fps the target is 2000. The range 15000-15000 scores 13000 + 13000 = 26000 and
        // 7500-30000 scores 5500 + 28000 = 33500, so the fixed 15 fps range wins. A null or empty
        // list yields null, and the camera's own range stays.
        int desired = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int minDiff = Integer.MAX_VALUE;
        if (ranges == null) {
            return null;
        }
        for (int[] range : ranges) {
            int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                best = range;
                minDiff = diff;
            }
        }
        return best;
    }

    // Turns the preview to the screen's orientation and records the frames' rotation.
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the screen rotation is added and the display angle turned back for the
            // mirrored preview. Orientation 270 at screen rotation 0 gives angle 270 and
            // displayAngle 90.
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // Back camera: the screen rotation is subtracted. Orientation 90 at screen rotation 0
            // gives angle 90, displayAngle 90 and rotation 1.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        // Frame rotations count quarter turns.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                if (data != null) {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewWidth, previewHeight, ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(System.currentTimeMillis())
                            .setRotation(rotation)
                            .build();
                    detector.receiveFrame(frame);
                }
            } finally {
                // Returned in finally, so a detector exception does not leave the camera without
                // its only buffer, which would stop further frames.
                if (data != null) {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
