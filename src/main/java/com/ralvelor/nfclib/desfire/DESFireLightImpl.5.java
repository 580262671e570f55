package com.ralvelor.nfclib.desfire;

import java.nio.ByteBuffer;

class DESFireLightImpl implements IDESFireLight {
    private static long BuildConfig;
    private static char[] apduExchange;

    // Decodes the packed string table into the char array and sets its key.
    static void apduExchange() {
        try {
            char[] chars = new char[5330];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 5330);
            DESFireLightImpl.apduExchange = chars;
            DESFireLightImpl.BuildConfig = 1311161831441797536L;
        }
        catch(Throwable thrown) {
            throw DESFireLightImpl.rethrow$(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private int super$hashCode() {
        return super.hashCode();
    }

}
