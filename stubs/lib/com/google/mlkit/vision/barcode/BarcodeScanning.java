/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (the real scanner runs native
 * code on a device): the decoding is handed on to ZXing (com.google.zxing:core). The result comes back
 * as a finished play-services Task, as the caller's listeners expect.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return getClient(new BarcodeScannerOptions.Builder().build());
    }

    public static BarcodeScanner getClient(final BarcodeScannerOptions options) {
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                try {
                    // Decoding runs here on the calling thread, and the Task is already finished
                    // when it is returned, unlike ML Kit, which decodes in the background and
                    // completes the task later.
                    return Tasks.forResult(scan(image.getBitmapInternal(), options.getBarcodeFormats()));
                } catch (RuntimeException e) {
                    return Tasks.forException(e);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    /** ZXing formats and the Barcode.FORMAT_* bit of each. */
    private static final Object[][] FORMATS = {
            {BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128}, {BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39},
            {BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93}, {BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR},
            {BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX}, {BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13},
            {BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8}, {BarcodeFormat.ITF, Barcode.FORMAT_ITF},
            {BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE}, {BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A},
            {BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E}, {BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417},
            {BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC},
    };

    /** Every code ZXing finds in the bitmap (at most one), or an empty list. */
    static List<Barcode> scan(Bitmap bitmap, int wanted) {
        List<Barcode> out = new ArrayList<>();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        LuminanceSource source = new RGBLuminanceSource(w, h, pixels);

        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (Object[] f : FORMATS) {
            if (wanted == Barcode.FORMAT_ALL_FORMATS || (wanted & (Integer) f[1]) != 0) {
                formats.add((BarcodeFormat) f[0]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // ZXing's MultiFormatReader yields at most one code per image, so the list never holds
            // more than one, while ML Kit returns every code it detects.
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            out.add(new Barcode(r.getText(), formatOf(r.getBarcodeFormat())));
        } catch (NotFoundException e) {
            // no code in the image
        }
        return out;
    }

    private static int formatOf(BarcodeFormat f) {
        for (Object[] e : FORMATS) {
            if (e[0] == f) {
                return (Integer) e[1];
            }
        }
        return Barcode.FORMAT_UNKNOWN;
    }
}
