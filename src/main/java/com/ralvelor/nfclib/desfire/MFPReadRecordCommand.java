/*
 * Builds a native read-records request (CLA 0x90, INS 0xAB) and keeps the record data the card
 * returns. The constructor stores the file number, record range, communication mode and the two
 * access-right bytes, and takes a logger from the shared DESFireLightContext. generateAPDU packs
 * the file number and record range into the command header. The access-right bytes decide through
 * isAuthenticationRequired whether the stored mode or plain mode applies. handleResponse logs the
 * response, checks its status and stores the data for returnResponse.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPReadRecordCommand extends AbstractMIFAREPrimeCommand {
    private final int fileNumber;
    private final int recordNumber;
    private final int recordCount;
    private final MFPCard.CommunicationMode commMode;
    private final byte readAccess;
    private final byte readWriteAccess;
    private byte[] responseData = null;

    /*
     * Objects
     */
    private final ILogger mLogger;

    MFPReadRecordCommand(final int fileNumber, final int recordNumber,
                         int recordCount, MFPCard.CommunicationMode commMode, byte readAccess, byte readWriteAccess) {
        this.fileNumber = fileNumber;
        this.recordNumber = recordNumber;
        this.recordCount = recordCount;
        this.commMode = commMode;
        this.readAccess = readAccess;
        this.readWriteAccess = readWriteAccess;
        // The logger comes from the DESFireLightContext instance at construction time, so that
        // context must be available before this command is created.
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat frmt) {
        MIFAREPrimeAPDU apdu;
        apdu = new MIFAREPrimeAPDU((byte) (0x90),
                (byte) (0xAB), (byte) (0),
                (byte) (0));

        // Only the low eight bits of fileNumber are sent; record number and record count take
        // three bytes each, so the header is always seven bytes.
        byte[] fileIdArray = { (byte) fileNumber };
        byte[] recordNoArray = CustomModules.getUtility()
                .intToBytes(recordNumber, 3);
        byte[] recordCountArray = CustomModules.getUtility().intToBytes(
                recordCount, 3);

        apdu.setCommandHeader(CustomModules.getUtility().append(new byte[][]{fileIdArray, recordNoArray,
                recordCountArray}));
        return apdu;
    }

    @Override
    public void handleResponse(ResponseAPDU response) {
        // The response is logged before the status check, so responses with a failing status are
        // logged too.
        logDebug(decodeString("").intern() + response);

        Error.checkForISO7816Error(response.getResponseCode());
        responseData = response.getResponseData();
        setExecutionOver(true);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Authentication is needed unless one of the access rights is 0x0E
        return (readAccess != 0x0E) && (readWriteAccess != 0x0E);
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        // The isAuthenticated argument is ignored; the stored commMode applies only while neither
        // access right is 0x0E, otherwise plain mode.
        if(isAuthenticationRequired())
            return commMode;
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated){
        MFPCard.CommunicationMode communicationMode   ;
        if(isAuthenticationRequired())
            communicationMode = commMode;
        else{
            communicationMode = MFPCard.CommunicationMode.Plain;
        }
        return communicationMode;
    }

    @Override
    public Object returnResponse(){
        // Null until handleResponse has run.
        return responseData ;
    }

    private void logDebug(String message) {
        mLogger.log(ILogger.LogLevel.DEBUG, decodeString("").intern(), message);
    }

    /**
     * Used by decodeString, which XORs each char after the first with this key and with its index
     * times the first char.
     */
    private static long stringKey = -3994309466998304046L;

    // Decodes an obfuscated string constant; the first char is the key.
    private static String decodeString(Object o) {

        int SEE_ALSO = 1;

        if (o != null) {
            o = ((String) o).toCharArray();
        }
        char k = ((char[]) o)[0];
        char[] deCiph = new char[((char[]) o).length - 1];
        for (int i = SEE_ALSO; i < ((char[]) o).length; i++) {
            deCiph[i - 1] = (char) (((char[]) o)[i] ^ (i * k) ^ stringKey);
        }
        return new String(deCiph);
    }
    private static final String TAG = "";
}
