package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.support.cipher.CharBlockCipher;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * Factory class to create instances for MIFARE Classic.
 * 
 */
public class ClassicFactory {
    private static char key2;
    private static char key1;
    private static char key3;
    private static char key4;

    private static ClassicFactory instance = null;

    public static synchronized ClassicFactory getInstance() {		

		if (LicenseManager.isLicenseValid()) {
            if (instance == null) {
                instance = new ClassicFactory();
            }
        } else {
            throw new NxpNfcLibException(decryptString("").intern());
        }
        return instance;
    }

    private ClassicFactory() {
    }

    /**
     * Creates an instance for {@link IMFClassic}.
     * 
     * @param mifareClassic A MifareClassic android API instance.
     * @return implementation of {@link IMFClassic}
     */
    public IMFClassic getClassic(MifareClassic mifareClassic) {	
        if (LicenseManager.isClassicAllowed()) {
            IMFClassic mifareObj = new MFClassic(mifareClassic);
            return mifareObj;
        } else {
            throw new RuntimeException(decryptString("").intern());
        }
    }

    /**
     * Creates an instance for {@link IMFClassicEV1}.
     *
     * @param mifareClassic A MifareClassic android API instance.
     * @return implementation of {@link IMFClassicEV1}
     */
    public IMFClassicEV1 getClassicEV1(MifareClassic mifareClassic) {	
        if (LicenseManager.isClassicAllowed()) {
            IMFClassicEV1 mifareObj = new MFClassicEV1(mifareClassic);
            return mifareObj;
        } else {
            throw new RuntimeException(decryptString("").intern());
        }
    }

    /**
     * Decrypts the encrypted raw for an error message.
     * 
     * @param keyInput encrypted string
     * @return the decrypted message
     */
    private static String decryptString(String keyInput) {

        /* Read the encrypted string into a char array */
        char[] keyArray;
        if (keyInput != null)
            keyArray = keyInput.toCharArray();
        else
            keyArray = null;

        char[] nonBase64 = new char[keyArray.length];
        char[] charArray = new char[2];

        // Decrypt the string two chars at a time
        for (int offcet = 0; offcet < keyArray.length; offcet += 2) {
            charArray[0] = keyArray[offcet];
            charArray[1] = keyArray[offcet + 1];
            CharBlockCipher.decrypt(charArray, key4, key2, key1, key3);
            nonBase64[offcet] = charArray[0];
            nonBase64[offcet + 1] = charArray[1];
        }
        // The first decrypted char holds the length of the message
        return new String(nonBase64, 1, nonBase64[0]);
    }
    // Method to set the encryption keys
    static void initKeys() {
        key1 = (char) 0x0f05;
        key3 = (char) 0xd798;
        key2 = (char) 0xe509;
        key4 = (char) 0x4c79;
    }

    static {
        initKeys();
    }
}
