package com.ralvelor.nfclib.desfire;

import com.support.cipher.CharBlockCipher;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 *
 * This class provides FCI information of C1 type.
 *
 */
public class IdentityFCIInfoForC1Type
{
    private int mstTokenSize = 0;

    private byte mstAccessKeyVersion = 0;

    private byte offlineTransactionKeyVersion = 0;

    private boolean isSecureMessagingSupported = false;

    private boolean isStaticKeyBasedDynamicEncryptionSupported = false;

    private boolean isMSTStaticallySigned = true;

    private boolean isECCDynamicAuthenticationSupported = false;

    private boolean isOfflineTransactionKeyIsDiversified = false;

    private boolean isMSTAccessKeyIsDiversified = false;

    private String identityType = "";

    private boolean isOfflineTransactionIsAllowed = false;

    private final byte[] fciData;

    /**
     * Constructor
     */
    public IdentityFCIInfoForC1Type(byte fciData[])
    {
        this.fciData = new byte[fciData.length];
        System.arraycopy(fciData, 0, this.fciData, 0, fciData.length);
        if((fciData[2] & 0xFF) != 0xC1) {
            throw new UsageException(decryptString("").intern());
        }
        decodeFCIData();
    }

    private void decodeFCIData()
    {
        this.mstTokenSize = (int) fciData[4];
        this.mstAccessKeyVersion = fciData[5];
        this.offlineTransactionKeyVersion = fciData[6];

        if((fciData[8] & 0x01) == 0x01) {
            isSecureMessagingSupported = true;
        }
        if(((fciData[8] & 0x02) == 0x02)) {
            isStaticKeyBasedDynamicEncryptionSupported = true;
        }
        if(((fciData[8] & 0x10) == 0x10)) {
            isMSTStaticallySigned = true;
        }
        if(((fciData[8] & 0x20) == 0x20)) {
            isECCDynamicAuthenticationSupported = true;
        }
        if((fciData[7] & 0x01) == 0x01) {
            isOfflineTransactionKeyIsDiversified = true;
        }
        if(((this.fciData[7] & 0x02) == 0x02)) {
            isMSTAccessKeyIsDiversified = true;
        }
        if(((this.fciData[7] & 0x3c) == 0x00)) {
            identityType = decryptString("").intern();
        }
        if(((this.fciData[7] & 0x80) == 0x80)) {
            isOfflineTransactionIsAllowed = true;
        }

    }

    /**
     * To get Mst token size.
     *
     * @return Integer value of Token size.
     */
    public int getMstTokenSize()
    {
        return mstTokenSize;
    }

    /**
     * To get Mst access key version.
     *
     * @return Byte value of Mst access key version.
     */
    public byte getMstAccessKeyVersion()
    {
        return mstAccessKeyVersion;
    }

    /**
     * To get Offline transaction key version.
     *
     * @return Byte value of Offline Transaction key version.
     */
    public byte getOfflineTransactionKeyVersion()
    {
        return offlineTransactionKeyVersion;
    }

    /**
     * To get the status of Secure Messaging Support.
     *
     * @return Boolean value of Secure Messaging Support.
     */
    public boolean isSecureMessagingSupported()
    {
        return isSecureMessagingSupported;
    }

    /**
     * To get the status of Static Key Based Dynamic Encryption support.
     *
     * @return Boolean Value Static Key Based Dynamic Encryption support.
     */
    public boolean isStaticKeyBasedDynamicEncryptionSupported()
    {
        return isStaticKeyBasedDynamicEncryptionSupported;
    }

    /**
     * To get the status of Static Signature support.
     *
     * @return Boolean value Static Signature support.
     */
    public boolean isMSTStaticallySigned()
    {
        return isMSTStaticallySigned;
    }

    /**
     * To get the status of ECC Dynamic Authentication support.
     *
     * @return Boolean value of ECC Dynamic Authentication support.
     */
    public boolean isECCDynamicAuthenticationSupported()
    {
        return isECCDynamicAuthenticationSupported;
    }

    /**
     * To get the status of Offline Transaction Key whether it is Diversified or not.
     *
     * @return  Boolean value of Offline Transaction Key.
     */
    public boolean isOfflineTransactionKeyIsDiversified()
    {
        return isOfflineTransactionKeyIsDiversified;
    }

    /**
     * To get the status of MST Access Key whether it is Diversified or not.
     *
     * @return Boolean value of MST Access Key.
     */
    public boolean isMSTAccessKeyIsDiversified()
    {
        return isMSTAccessKeyIsDiversified;
    }

    /**
     * To get Identity Type.
     *
     * @return Type of Identity.
     */
    public String getIdentityType()
    {
        return identityType;
    }

    /**
     * To get the Status of Offline Transaction whether it is allowed or not.
     *
     * @return  Boolean value of Offline Transaction.
     */
    public boolean isOfflineTransactionIsAllowed()
    {
        return isOfflineTransactionIsAllowed;
    }
    private static char cipherSeed = 'A';

    private static char cipherKeyC = '\uc905';

    private static char cipherKeyB = '\u6bcd';

    private static char cipherKeyA = '\ube60';

    private static String decryptString(String str) {
        char[] encryptedString = str.toCharArray();
        char[] decryptedString = new char[encryptedString.length];
        char[] block = new char[2];
        for (int i = 0; i < encryptedString.length; i += 2) {
            block[0] = encryptedString[i];
            block[1] = encryptedString[i + 1];
            CharBlockCipher.decryptBlock(block, cipherSeed, cipherKeyC, cipherKeyB, cipherKeyA);
            decryptedString[i] = block[0];
            decryptedString[i + 1] = block[1];
        }
        // The first decrypted char holds the length of the plain text
        char stringLength = decryptedString[0];
        return new String(decryptedString, 1, stringLength);
    }
}
