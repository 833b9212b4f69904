/*
 * Stand-in for Mobile Vision's Frame (play-services-vision is not served by Maven Central):
 * one camera image (NV21/YV12 luminance first) with its size and rotation.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private ByteBuffer data;

    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int id;
        private long timestampMillis;
        private int rotation;
        private int format;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }

        public int getRotation() {
            return rotation;
        }

        public int getFormat() {
            return format;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /**
         * Neither the format nor the buffer's size is checked here, whereas the real builder
         * rejects formats other than NV16, NV21 and YV12 and buffers too small for width*height.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (frame.data == null) {
                throw new IllegalStateException("Missing image data");
            }
            return frame;
        }
    }
}
