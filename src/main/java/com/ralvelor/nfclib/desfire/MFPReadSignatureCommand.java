/*
 * Builds a native read-signature request (CLA 0x90, INS 0x3C) and checks the signature the card
 * returns. The communication-mode getters choose encrypted mode when the session is authenticated
 * and plain mode otherwise, and record that choice. handleResponse uses the recorded choice to
 * strip method-2 padding from encrypted replies, then requires exactly 56 bytes before marking
 * execution over.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadSignatureCommand extends AbstractMIFAREPrimeCommand {
    /**
     * Written by both communication-mode getters and read by handleResponse, so one of the getters
     * must run before the response arrives for padding removal to take place.
     */
    private boolean isAuthenticated;
    private byte[] readSignatureResponse;

    /* (non-Javadoc)
     * @see com.ralvelor.nfclib.desfire.AbstractMIFAREPrimeCommand#generateAPDU(com.ralvelor.nfclib.desfire.MFPCard.APDUFormat)
     */
    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU mifarePrimeApdu = new MIFAREPrimeAPDU(
                (byte) (0x90),(byte)0x3C,(byte)0x00,(byte)0x00);
        // The header is a single 0x00 byte.
        mifarePrimeApdu.setCommandHeader(new byte[]{0x00 });
        return mifarePrimeApdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean _isAuthenticated) {
        isAuthenticated = _isAuthenticated;
        boolean isCapable = (isAuthenticated);
        if (isCapable) {
            return MFPCard.CommunicationMode.Encrypted;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean _isAuthenticated) {
        isAuthenticated = _isAuthenticated;
        boolean isCapable = (isAuthenticated);
        if (isCapable) {
            return MFPCard.CommunicationMode.Encrypted;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        // Null until handleResponse has stored the data.
        return readSignatureResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU response) {
        Error.checkForISO7816Error(response.getResponseCode());
        readSignatureResponse = response.getResponseData();
        // Padding is removed only when the exchange was encrypted; plain replies are used as
        // received.
        if (isAuthenticated) {
            readSignatureResponse = CryptoUtil.removeMethod2Padding(readSignatureResponse);
        }
        // A signature of any length other than 56 bytes raises an exception before
        // setExecutionOver, so the command is not marked finished.
        if (readSignatureResponse.length != 56) {
            throw new UsageException(decodeString("").intern());
        }
        setExecutionOver(true);
    }

    // Decodes an obfuscated string constant; the first char is the key.
    private static String decodeString(Object o) {

        if (o != null) {
            o = ((String) o).toCharArray();
        }
        char key = ((char[]) o)[0];
        char[] deCiph = new char[((char[]) o).length - 1];
        for (int i = 1; i < ((char[]) o).length; i++) {
            deCiph[i - 1] = (char) (((char[]) o)[i] ^ (i * key) ^ handlerKey);
        }
        return new String(deCiph);
    }
    private static long handlerKey = 5106161326172237727L;
}
