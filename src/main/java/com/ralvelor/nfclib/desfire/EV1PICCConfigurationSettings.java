/*
 * Holds one pending SetConfiguration choice and turns it into the data bytes. Each setter stores
 * its inputs and overwrites option, so the last setter called decides which branch toByteArray
 * encodes. Values left by earlier setters stay in the fields but are not encoded. A new object has
 * option 0, so it encodes a configuration byte with both flags false.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Data of SetConfiguration at PICC level. option 0x00: PICC configuration byte (bit 0 disables
 * FormatPICC, bit 1 enables random ID); 0x01: default key and its version; 0x02: user ATS.
 */
public class EV1PICCConfigurationSettings {
    /**
     * Selects the branch in toByteArray. A value with no branch here makes toByteArray return
     * null.
     */
    byte option;
    boolean disableFormatCommand;
    boolean useRandomID;
    byte[] appDefaultKey;
    byte appDefaultKeyVersion;
    byte[] userDefinedATS;
    /**
     * Only the subclass setSAK writes these, and its option 0x03 branch encodes them.
     */
    byte SAK1;
    byte SAK2;

    public void setPICCConfiguration(boolean disableFormatCommand, boolean useRandomID) {
        this.disableFormatCommand = disableFormatCommand;
        this.useRandomID = useRandomID;
        this.option = 0x00;
    }

    public void setAppDefaultKey(byte[] appDefaultKey, byte appDefaultKeyVersion) {
        this.appDefaultKey = appDefaultKey;
        this.appDefaultKeyVersion = appDefaultKeyVersion;
        this.option = 0x01;
    }

    public void setUserDefinedATS(byte[] userDefinedATS) {
        this.userDefinedATS = userDefinedATS;
        this.option = 0x02;
    }

    byte[] toByteArray() {
        switch (option) {
            case 0x00:
                // Bit 0 is the format lock and bit 1 is random ID. For example,
                // disableFormatCommand true and useRandomID false gives {0x00, 0x01}.
                return new byte[]{(byte) option, (byte) ((disableFormatCommand ? 0x01 : 0) | (useRandomID ? 0x02 : 0))};
            case 0x01: {
                // The layout is the option byte, key bytes from index 1, and the version at index
                // 25. A 16-byte key leaves indexes 17..24 zero. A key over 24 bytes makes
                // arraycopy throw, and a null key throws NullPointerException.
                byte[] cmd = new byte[26];
                cmd[0] = (byte) option;
                System.arraycopy(appDefaultKey, 0, cmd, 1, appDefaultKey.length);
                cmd[25] = appDefaultKeyVersion;
                return cmd;
            }
            case 0x02: {
                // The ATS follows the option byte unchanged, so a 5-byte ATS gives 6 bytes.
                byte[] cmd = new byte[userDefinedATS.length + 1];
                cmd[0] = (byte) option;
                System.arraycopy(userDefinedATS, 0, cmd, 1, userDefinedATS.length);
                return cmd;
            }
            default:
                return null;
        }
    }
}
