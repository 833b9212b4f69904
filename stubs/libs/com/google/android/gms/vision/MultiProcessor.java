/*
 * Stand-in for Mobile Vision's MultiProcessor: one tracker per detected item id, made by the factory;
 * an item missing from a frame is reported missing, and done once it has been missing for a while.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public class MultiProcessor<T> implements Detector.Processor<T> {
    /**
     * The gap is fixed here; the real builder has setMaxGapFrames to change it.
     */
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> factory;
    private final SparseArray<Tracked> trackers = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracked tracked = trackers.get(id);
            if (tracked == null) {
                Tracker<T> tracker = factory.create(item);
                if (tracker == null) {
                    continue;
                }
                tracked = new Tracked(tracker);
                trackers.put(id, tracked);
                tracker.onNewItem(id, item);
            }
            tracked.gap = 0;
            tracked.tracker.onUpdate(detections, item);
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            int id = trackers.keyAt(i);
            if (items.get(id) != null) {
                continue;
            }
            Tracked tracked = trackers.valueAt(i);
            if (++tracked.gap > MAX_GAP_FRAMES) {
                tracked.tracker.onDone();
                trackers.removeAt(i);
            } else {
                tracked.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < trackers.size(); i++) {
            trackers.valueAt(i).tracker.onDone();
        }
        trackers.clear();
    }

    private class Tracked {
        final Tracker<T> tracker;
        int gap;

        Tracked(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            if (factory == null) {
                throw new IllegalArgumentException("No factory supplied.");
            }
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
