// Stand-in for Mobile Vision's CameraSource. The camera is a device, so its frames are image files:
// the system property "camera.frames" lists them, joined by the path separator (none set: no
// frames). start() reads them (ImageIO), turns each into its luminance plane (ZXing's
// RGBLuminanceSource) and posts them, in order, to the main looper, which hands each one to the
// detector until stop() or release().
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.zxing.RGBLuminanceSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class CameraSource {

    public static final String FRAMES_PROPERTY = "camera.frames";

    private final Detector<?> detector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * The surface holder is ignored and nothing is drawn to it, while the real source shows the
     * camera preview there.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        final List<Frame> frames = new ArrayList<Frame>();
        String names = System.getProperty(FRAMES_PROPERTY, "");
        for (String name : names.split(File.pathSeparator)) {
            if (name.length() == 0) {
                continue;
            }
            BufferedImage image = ImageIO.read(new File(name));
            if (image == null) {
                throw new IOException("Not an image: " + name);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            byte[] luminance = new RGBLuminanceSource(width, height, pixels).getMatrix();
            frames.add(new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(luminance), width, height, ImageFormat.NV21)
                    .build());
        }
        running = true;
        for (final Frame frame : frames) {
            // Frames reach the detector on the main thread, whereas the real source feeds them
            // from its own processing thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        detector.receiveFrame(frame);
                    }
                }
            });
        }
        return this;
    }

    public void stop() {
        running = false;
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * The flag is ignored, since file frames have no focus, unlike the real builder, which
         * turns on continuous autofocus.
         */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
