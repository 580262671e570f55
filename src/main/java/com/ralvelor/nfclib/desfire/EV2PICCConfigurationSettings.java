/*
 * Extends the EV1 SetConfiguration encoding with SAK, PCD capability and name-change options, and
 * with two more flags in the configuration byte. Setters overwrite option the same way as in the
 * parent, so the last one called wins. For option 0x00, toByteArray builds on the parent's two
 * bytes. Options 0x01 and 0x02, and any value without a branch, go to the parent.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * SetConfiguration data of a DESFire EV2: the EV1 options plus 0x03 (SAK), 0x05 (PCD
 * capabilities) and 0x06 (VC installation identifier, ISO DF name, DAM DF name change).
 */
public class EV2PICCConfigurationSettings extends EV1PICCConfigurationSettings {
    /**
     * These flags are ORed into the configuration byte, and only when option is 0x00.
     */
    boolean authVCMandatory;
    boolean pcMandatory;
    byte pdCap1_2;
    byte pdCap2_5;
    byte pdCap2_6;
    /**
     * When non-null, this takes precedence over isoDFName and the DAM name in option 0x06.
     */
    byte[] vcIID;
    byte[] isoDFName;
    byte[] oldIsoDFNameForDamApplication;
    byte[] newIsoDFNameForDamApplication;
    /**
     * Stored by setDamApplicationDFName; toByteArray does not read this field or piccDamMacKey.
     */
    KeyType keyType;
    IKeyData piccDamMacKey;

    public void setPICCConfiguration(boolean disableFormatCommand, boolean useRandomID, boolean authVCMandatory, boolean pcMandatory) {
        // The parent setter sets option to 0x00, which is what makes the two extra flags reach the
        // encoding.
        setPICCConfiguration(disableFormatCommand, useRandomID);
        this.authVCMandatory = authVCMandatory;
        this.pcMandatory = pcMandatory;
    }

    public void setSAK(byte sak1, byte sak2) {
        this.SAK1 = sak1;
        this.SAK2 = sak2;
        this.option = 0x03;
    }

    public void setPCDCap(byte pdCap1_2, byte pdCap2_5, byte pdCap2_6) {
        this.pdCap1_2 = pdCap1_2;
        this.pdCap2_5 = pdCap2_5;
        this.pdCap2_6 = pdCap2_6;
        this.option = 0x05;
    }

    public void setDamApplicationDFName(byte[] oldName, byte[] newName, KeyType keyType, IKeyData piccDamMacKey) {
        this.oldIsoDFNameForDamApplication = oldName;
        this.newIsoDFNameForDamApplication = newName;
        this.keyType = keyType;
        this.piccDamMacKey = piccDamMacKey;
        this.option = 0x06;
    }

    @Override
    byte[] toByteArray() {
        byte[] cmd;
        switch (option) {
            case 0x00:
                cmd = super.toByteArray();
                // The extra flags use bits 3 and 2. With all four flags true, the byte becomes
                // 0x01|0x02|0x08|0x04 = 0x0F.
                cmd[1] |= (authVCMandatory ? 0x08 : 0) | (pcMandatory ? 0x04 : 0);
                return cmd;
            case 0x03:
                return new byte[]{(byte) option, SAK1, SAK2};
            case 0x05:
                // Indexes 1..3 and 5..8 stay zero; only indexes 0, 4, 9 and 10 are written.
                cmd = new byte[11];
                cmd[0] = (byte) option;
                cmd[4] = pdCap1_2;
                cmd[9] = pdCap2_5;
                cmd[10] = pdCap2_6;
                return cmd;
            case 0x06: {
                // The first non-null name in the order vcIID, isoDFName, new DAM name is encoded.
                // If all three are null, the method returns null.
                byte[] name = vcIID != null ? vcIID : isoDFName != null ? isoDFName : newIsoDFNameForDamApplication;
                if (name == null) {
                    return null;
                }
                // The DAM name gets a 26-byte buffer and the other names an 18-byte one. The
                // length byte sits at index 1 and the name from index 2, so a 16-byte name fills
                // indexes 2..17. A name that does not fit makes arraycopy throw.
                cmd = new byte[name == newIsoDFNameForDamApplication ? 26 : 18];
                cmd[0] = (byte) option;
                cmd[1] = (byte) name.length;
                System.arraycopy(name, 0, cmd, 2, name.length);
                return cmd;
            }
            default:
                // Covers options 0x01 and 0x02. Any other value returns null from the parent.
                return super.toByteArray();
        }
    }
}
