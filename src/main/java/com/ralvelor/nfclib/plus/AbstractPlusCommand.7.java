package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.nio.ByteBuffer;

abstract class AbstractPlusCommand{
    private static long tableKey;
    private static char[] charTable;

    final ICryptoGram altCipher;

    // Unpacks the character table from its byte form and sets the table key.
    static void initTables() {
        try{
            char[] table = new char[5911];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 5911);
            charTable = table;
            tableKey = -2787256527461491782L;
        }catch(Throwable t){
            throw rethrow(t);
        }
    }

    // Throws any Throwable unchecked.
    private static<T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T)t;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
