/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions: which formats a scanner
 * looks for (Barcode.FORMAT_* bits; 0 means all).
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public int getBarcodeFormats() {
        return formats;
    }

    public static class Builder {
        private int formats = Barcode.FORMAT_ALL_FORMATS;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            int f = format;
            for (int m : moreFormats) {
                f |= m;
            }
            formats = f;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
