/*
 * Stand-in for Mobile Vision's Detector: detect() finds items in a frame, receiveFrame() hands
 * them to the processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        synchronized (processorLock) {
            if (processor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor");
            }
            processor.receiveDetections(new Detections<>(items, frame.getMetadata(), isOperational()));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> items;
        private final Frame.Metadata frameMetadata;
        private final boolean operational;

        public Detections(SparseArray<T> items, Frame.Metadata frameMetadata, boolean operational) {
            this.items = items;
            this.frameMetadata = frameMetadata;
            this.operational = operational;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }

        public Frame.Metadata getFrameMetadata() {
            return frameMetadata;
        }

        public boolean detectorIsOperational() {
            return operational;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
