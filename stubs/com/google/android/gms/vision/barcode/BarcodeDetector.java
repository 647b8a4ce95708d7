// Stand-in for Mobile Vision's BarcodeDetector: decodes the frame's luminance plane with ZXing core
// (MultiFormatReader), limited to the formats set on the builder (none set: all of them).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    /**
     * Only these four formats are known; other Mobile Vision format bits are ignored when building
     * the hint.
     */
    private static final int[] FORMATS = {Barcode.CODE_128, Barcode.QR_CODE, Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE,
            BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    private BarcodeDetector(int barcodeFormats) {
        if (barcodeFormats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> possible = new ArrayList<BarcodeFormat>();
            for (int i = 0; i < FORMATS.length; i++) {
                if ((barcodeFormats & FORMATS[i]) != 0) {
                    possible.add(ZXING_FORMATS[i]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        buffer.rewind();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // A code in a format outside the table keeps 0, the ALL_FORMATS value, which the real
            // detector never reports as a code's format.
            int format = 0;
            for (int i = 0; i < ZXING_FORMATS.length; i++) {
                if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                    format = FORMATS[i];
                }
            }
            // At most one code per frame, always under key 0, while the real detector can return
            // several codes from one frame.
            barcodes.append(0, new Barcode(format, result.getText(), result.getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return barcodes;
    }

    public static class Builder {
        private int barcodeFormats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int barcodeFormats) {
            this.barcodeFormats = barcodeFormats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }
    }
}
