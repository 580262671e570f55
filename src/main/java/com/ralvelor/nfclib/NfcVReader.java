/*
 * Adapts an Android NfcV handle to the library's IReader interface. connect, close, isConnected
 * and transceive pass straight through, and IOException is rethrown as NxpNfcLibException with the
 * same message. Timeouts are not offered: getTimeout throws NxpNfcLibException and setTimeout
 * throws NotSupportedException. getProtocolDetails builds its ProtocolDetails from the handle on
 * the first call and returns that same instance afterwards. The static block at the end fills
 * keyTable, which decodeString clones.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.strings.cipher.BlockCipher;

import java.io.IOException;

public class NfcVReader implements IReader {

    /**
     * Set only by the constructor, and every method dereferences it.
     */
    private NfcV nfcV = null;
    /**
     * Filled lazily by getProtocolDetails.
     */
    private ProtocolDetails protocolDetails = null;

    public NfcVReader(NfcV nfcv) {
        nfcV = nfcv;
    }

    @Override
    public void connect() {
        try {
            nfcV.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            nfcV.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return nfcV.isConnected();
    }

    @Override
    public long getTimeout() {
        throw new NxpNfcLibException(
                decodeString(new int[]{}, 54).intern());
    }

    @Override
    public void setTimeout(long arg0) {
        throw new NotSupportedException(decodeString(new int[]{}, 54).intern());
    }

    @Override
    public byte[] transceive(byte[] arg0) {
        try {
            return nfcV.transceive(arg0);
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    /******************** NfcV SPECIFIC APIS **************************/

    @Override
    public ProtocolDetails getProtocolDetails() {
        // All fields are read from the handle on the first call only, so later calls return the
        // values captured then.
        if(protocolDetails == null) {
            protocolDetails = new ProtocolDetails();
            protocolDetails.maxTransceiveLength = nfcV.getMaxTransceiveLength();
            protocolDetails.nfcVResponseFlags = nfcV.getResponseFlags();
            protocolDetails.historicalBytes = null;
            protocolDetails.dsfid = nfcV.getDsfId();
            protocolDetails.uid = nfcV.getTag().getId();
        }
        return protocolDetails;
    }

    /**
     * Key for decodeString; it is cloned on each call, so the table itself is never handed to
     * BlockCipher.process.
     */
    private static int[] keyTable;

    /**
     * Deciphers each pair of ints as a block of four chars and keeps
     * the first length_data chars of the result.
     */
    private static String decodeString(int[] data, int length_data) {
        char[] plain_source = new char[4];
        // Two chars come from each int, so length_data must not exceed twice data.length, and data
        // needs an even length for the data[i + 1] reads.
        char[] rslt = new char[data.length << 1];
        int[] key = (int[]) keyTable.clone();

        for (int i = 0; i < data.length; i+=2) {
            // Each int holds two chars, high 16 bits first, and a pair of ints forms one four-char
            // block deciphered in place. For example, data of four ints fills rslt[0..3] and then
            // rslt[4..7], and length_data 5 keeps the first five chars.
            plain_source[0] = (char) (data[i] >> 16);
            plain_source[1] = (char) data[i];
            plain_source[2] = (char) (data[i + 1] >> 16);
            plain_source[3] = (char) data[i + 1];
            BlockCipher.process(plain_source, key, false);
            rslt[i << 1] = plain_source[0];
            rslt[(i << 1) + 1] = plain_source[1];
            rslt[(i << 1) + 2] = plain_source[2];
            rslt[(i << 1) + 3] = plain_source[3];
        }

        return new String(rslt, 0, length_data);
    }


    /**
     * Run by the static initializer below, before any decodeString call can clone the table.
     */
    static void initKeyTable() {
        keyTable = new int[]{
        };
    }

    static {
        initKeyTable();
    }


}
