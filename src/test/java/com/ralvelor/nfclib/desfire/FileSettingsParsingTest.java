package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.KeyType;

import org.junit.Test;

/** GetFileSettings replies and key-settings bytes, read as the NTAG 424 DNA / DESFire data sheets lay them out. */
public class FileSettingsParsingTest {

    @Test
    public void ntag424SdmFileSettingsGiveTheMirrorOffsets() {
        // File 02: plain with SDM, access EEEE, 256 bytes; SDM options D1 (UID mirror, read counter,
        // encrypted file data, ASCII), SDM rights FE00 (counter read free, meta and file read with key 0),
        // then PICC data offset 0x1F, MAC input 0x44, ENC offset 0x44, ENC length 0x20, MAC offset 0x6A.
        byte[] reply = {0x00, 0x40, (byte) 0xEE, (byte) 0xEE, 0x00, 0x01, 0x00, (byte) 0xD1, (byte) 0xFE, 0x00,
                0x1F, 0x00, 0x00, 0x44, 0x00, 0x00, 0x44, 0x00, 0x00, 0x20, 0x00, 0x00, 0x6A, 0x00, 0x00};

        NTAG424DNAFileSettings settings = NTAG424DNAFileSettingsHelper.parse(reply);

        assertEquals(256, settings.getFileSize());
        assertEquals(MFPCard.CommunicationMode.Plain, settings.getCommunicationMode());
        assertTrue(settings.isSDMEnabled() && settings.isUIDMirroringEnabled() && settings.isSDMReadCounterEnabled());
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x00}, settings.getSdmAccessRights());
        assertNull(settings.getUidOffset());
        assertArrayEquals(new byte[]{0x1F, 0x00, 0x00}, settings.getPiccDataOffset());
        assertArrayEquals(new byte[]{0x44, 0x00, 0x00}, settings.getSdmMacInputOffset());
        assertArrayEquals(new byte[]{0x44, 0x00, 0x00}, settings.getSdmEncryptionOffset());
        assertArrayEquals(new byte[]{0x20, 0x00, 0x00}, settings.getSdmEncryptionLength());
        assertArrayEquals(new byte[]{0x6A, 0x00, 0x00}, settings.getSdmMacOffset());
    }

    @Test
    public void applicationKeySettingsBytesGiveKeyCountAndCrypto() {
        // Key settings 0F (all changeable, free directory and create), key settings 2 = 0x85: AES, 5 keys.
        EV1ApplicationKeySettings settings = new EV1ApplicationKeySettings(new byte[]{0x0F, (byte) 0x85});

        assertEquals(5, settings.getMaxNumberOfApplicationKeys());
        assertEquals(KeyType.AES128, settings.getKeyTypeOfApplicationKeys());
        assertArrayEquals(new byte[]{0x0F, (byte) 0x85}, settings.toByteArray());
    }
}
