/*
 * Builds an ISO 7816 READ BINARY request (CLA 0x00, INS 0xB0) and keeps the bytes the card
 * returns. generateAPDU checks the offset and length and encodes them either as a plain offset or
 * with a short file identifier in P1. The communication-mode getters allow only plain mode and
 * reject an authenticated session. handleResponse checks the status word, marks execution over and
 * stores the data that returnResponse later hands back.
 */
package com.ralvelor.nfclib.desfire;

import java.io.UnsupportedEncodingException;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

class MFPReadBinaryCommand extends AbstractMIFAREPrimeCommand {
    private final int offset;
    private final int length;
    private byte[] fileId;
    private byte[] isoReadResponse;

    /**
     * The arguments are only stored here; offset, length and fileId are checked when generateAPDU
     * runs.
     */
    MFPReadBinaryCommand(byte[] fileId, int offset, int length){
        this.fileId = fileId;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat frmt)   {
        byte first = 0x00;
        // A negative offset is rejected before any APDU is built.
        if(offset < 0)
            throw new UsageException(decodeString(false,"",new int[] {}).intern());
        // A zero or negative length is rejected; lengths above 255 are cut by the byte cast in the
        // return, so 256 becomes Le 0x00.
        if (length <= 0)
            throw new UsageException(decodeString(true,"",new int[] {}).intern());
        // Without a file id, P1 takes bits 8 to 14 of the offset with bit 7 clear; offset 0x0123
        // gives P1 0x01 and P2 0x23, so offsets up to 0x7FFF fit.
        if (fileId == null || fileId.length == 0) {
            first = (byte) ((byte) (offset >> 8) & 0x7F);
        } else {
            // The field is replaced by the reverseBytes result, and P1 gets bit 7 set plus the low
            // five bits of its second byte; P2 then holds only the low byte of offset, so only
            // offsets 0 to 255 are encoded in this form.
            fileId = CustomModules.getUtility().reverseBytes(fileId);
            first = (byte) ((0x80 | (fileId[1] & 0x1F)));
        }
        // P2 is the low byte of offset and Le is the low byte of length.
        return new MIFAREPrimeAPDU((byte) 0x00, (byte) 0xB0, first,(byte) offset, (byte) length);
    }

    @Override
    public boolean isAuthenticationRequired(){
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        // Only plain mode is offered; an authenticated session leads to an exception rather than a
        // mode.
        if(isAuthenticated)
            throw new UsageException(decodeString(false,"",new int[] {}).intern());
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated){
        MFPCard.CommunicationMode communicationMode   ;
        if(isAuthenticated)
            throw new UsageException(decodeString(false,"",new int[] {}).intern());
        communicationMode = MFPCard.CommunicationMode.Plain;
        return communicationMode;
    }

    @Override
    public Object returnResponse(){
        // Null until handleResponse has stored the response data.
        return isoReadResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU response) {
        // The status check runs before execution is marked over, so if it throws, the command
        // stays unfinished and no data is stored.
        Error.checkForISO7816Error(response.getResponseCode());
        setExecutionOver(true);
        isoReadResponse = response.getResponseData();
    }

    // Decodes an obfuscated string constant from encodedChars.
    private static String decodeString(boolean b, Object o, int[] i)   {
        if(o!= null) {
            try {
                o = ((String) o).getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw rethrow(e);
            }
        }
        int _SPECIFICITY = i[0];
        int SEE_ALSO = i[1];
        int RETURNS = i[2];
        int PARAM = i[3];
        char[] chars1 = new char[SEE_ALSO];
        System.arraycopy(encodedChars, _SPECIFICITY, chars1, 0, SEE_ALSO);
        if(o != null){
            char[] chars = new char[SEE_ALSO];
            char p = 0;
            for (int i1= 0; i1 < SEE_ALSO; i1++){
                if(((byte[])o)[i1] == 1)
                    chars[i1] = (char)((char)((chars1[i1]<< 1) + 1) - p);
                else {
                    chars[i1] = (char)((char)(chars1[i1] << 1) - p);
                }
                p = chars[i1];
            }
            chars1 = chars;
        }
        // Rotates the array left by PARAM places; with five chars and PARAM 2, "abcde" becomes
        // "cdeab".
        if(PARAM > 0){
            char[] chars = new char[SEE_ALSO];
            System.arraycopy(chars1,0,chars,0,SEE_ALSO);
            System.arraycopy(chars,0,chars1,(SEE_ALSO - PARAM),PARAM);
            System.arraycopy(chars,PARAM,chars1,0,(SEE_ALSO - PARAM));
        }
        // When b is true the array order is reversed after the rotation.
        if(b){
            char[] chars = new char[SEE_ALSO];
            for (int i1 = 0; i1 < SEE_ALSO; i1++){
                chars[i1] = chars1[SEE_ALSO - i1 - 1];
            }
            chars1 = chars;
        }
        if(RETURNS>0){
            for (int i1 = 0; i1 < SEE_ALSO; i1++){
                chars1[i1] -= i[2];
            }
        }
        return new String(chars1);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static char[] encodedChars = {};
}
