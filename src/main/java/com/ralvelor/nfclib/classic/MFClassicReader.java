package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * Class is an implementation of {@link IReader}. Uses the instance of
 * {@link android.nfc.tech.MifareClassic} set from outside to operate on the
 * Tag. Also has the information of maximum transceive length.
 */
public class MFClassicReader implements IReader {

    private MifareClassic mfcClassic;

    /**
     * Creates an instance of {@link IReader}
     * 
     * @param classic
     *            instance of android {@link MifareClassic}
     */
    public MFClassicReader(MifareClassic classic) {
        mfcClassic = classic;
    }

    @Override
    public void close() {
        try {
            mfcClassic.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public void connect() {
        try {
            mfcClassic.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }

    }

    @Override
    public long getTimeout() {
        return mfcClassic.getTimeout();
    }

    @Override
    public void setTimeout(long defaultTimeout) {
        mfcClassic.setTimeout((int) defaultTimeout);
    }

    @Override
    public boolean isConnected() {
        return mfcClassic.isConnected();
    }

    @Override
    public byte[] transceive(byte[] command) {
        try {
            return mfcClassic.transceive(command);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        ProtocolDetails protoDetails = new ProtocolDetails();
        protoDetails.maxTransceiveLength = mfcClassic.getMaxTransceiveLength();
        protoDetails.historicalBytes = null;
        protoDetails.uid = mfcClassic.getTag().getId();
        return protoDetails;
    }
}
