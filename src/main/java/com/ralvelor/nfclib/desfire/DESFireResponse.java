package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

/**
 * A DESFire reply, collected frame by frame. Native frames are status || data; ISO-wrapped frames
 * are data || SW1 || SW2. The status 0xAF asks for the next frame. Native replies are held with
 * SW1 = 0x91 and the native status as SW2, as the ISO wrapping returns them.
 */
class DESFireResponse {
    static CustomModules modules;

    byte[] mData = new byte[0];
    byte mSW1;
    byte mSW2;
    int mExpectedDataLength = -1;
    ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
    final IDESFireEV1.CommunicationType mComType;
    final IDESFireEV1.CommandSet mCmdSet;
    private boolean mFrameReceived;

    DESFireResponse(IDESFireEV1.CommunicationType comType, IDESFireEV1.CommandSet cmdSet) {
        mComType = comType;
        mCmdSet = cmdSet;
    }

    /** Appends one received frame; its status replaces the last one. */
    void addFrame(byte[] frame) {
        mFrameReceived = true;
        if (mCmdSet == IDESFireEV1.CommandSet.Native) {
            mSW1 = (byte) 0x91;
            mSW2 = frame[0];
            mData = append(mData, Arrays.copyOfRange(frame, 1, frame.length));
        } else {
            mSW1 = frame[frame.length - 2];
            mSW2 = frame[frame.length - 1];
            mData = append(mData, Arrays.copyOfRange(frame, 0, frame.length - 2));
        }
    }

    boolean hasAdditionalFrame() {
        return mFrameReceived && mSW2 == (byte) 0xAF;
    }

    /** The command that fetches the next frame: 0xAF, ISO-wrapped when the command set is ISO. */
    byte[] additionalFrame() {
        if (mCmdSet == IDESFireEV1.CommandSet.Native) {
            return new byte[]{(byte) 0xAF};
        }
        return new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x00};
    }

    byte[] getData() {
        return mData;
    }

    byte[] getSW1SW2() {
        return new byte[]{mSW1, mSW2};
    }

    void setExpectedDataLength(int expectedDataLength) {
        mExpectedDataLength = expectedDataLength;
    }

    /** Throws the library's exception for an error status; success and 0xAF pass. */
    void invalidResponse() {
        DESFireUtil.invalidResponse(this);
    }

    private static byte[] append(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
