// Stand-in for Mobile Vision's Frame: one camera image as its grayscale (luminance) plane, the Y
// plane of an NV21 preview frame, with its size in the metadata.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;

    public ByteBuffer getGrayscaleImageData() {
        return imageData;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int format;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getFormat() {
            return format;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        /** data holds width * height luminance bytes first (NV21 layout). */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
