// Stand-in for Mobile Vision's Detector: detect() finds the items in one frame; receiveFrame()
// detects and hands the result to the processor set with setProcessor().
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    /** Receives the items found in each frame. */
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** The items found in one frame. */
    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current;
        synchronized (this) {
            current = processor;
        }
        // With no processor set, the results are dropped here, whereas the real Detector throws
        // IllegalStateException.
        if (current != null) {
            current.receiveDetections(new Detections<T>(items));
        }
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }
}
