/*
 * Builds the encrypted ChangeKey command. keyData picks the payload by comparing keyNumber with
 * the key that authenticated the current session, read from the secure messaging manager. After
 * the parent has handled the reply, handleResponse reports the changed key to that same manager.
 */
package com.ralvelor.nfclib.desfire;

import java.util.zip.CRC32;

/**
 * ChangeKey (0xC4), encrypted: for the authenticated key new key || version, otherwise
 * (new XOR old) || version || CRC32(new key) (JAMCRC, LSB first). A changed session key ends the session.
 */
class MFPChangeKeyCommand extends MFPNativeCommand {
    private final int keyNumber;

    MFPChangeKeyCommand(int keyNumber, byte[] oldKey, byte[] newKey, byte newKeyVersion) {
        super(0xC4, new byte[]{(byte) keyNumber}, keyData(keyNumber, oldKey, newKey, newKeyVersion),
                MFPCard.CommunicationMode.Encrypted, MFPCard.CommunicationMode.MAC, true);
        this.keyNumber = keyNumber;
    }

    private static byte[] keyData(int keyNumber, byte[] oldKey, byte[] newKey, byte version) {
        // Changing the session's own key needs no old key. A 16-byte AES key gives 17 bytes of
        // data: the key, then the version.
        if (MFPSecureMessagingManager.getIns().getCurrentAuthenticationKeyIndex() == keyNumber) {
            byte[] data = java.util.Arrays.copyOf(newKey, newKey.length + 1);
            data[newKey.length] = version;
            return data;
        }
        // For a 16-byte key the layout is: XOR bytes at 0..15, version at 16, CRC at 17..20, 21
        // bytes in all. oldKey must be at least as long as newKey.
        byte[] data = new byte[newKey.length + 5];
        for (int i = 0; i < newKey.length; i++) {
            data[i] = (byte) (newKey[i] ^ oldKey[i]);
        }
        data[newKey.length] = version;
        CRC32 crc = new CRC32();
        crc.update(newKey);
        System.arraycopy(lsb((int) ~crc.getValue(), 4), 0, data, newKey.length + 1, 4);
        return data;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        // The parent checks the status first. onChangeKeySuccessful runs only if that handling
        // returns normally.
        super.handleResponse(responseAPDU);
        MFPSecureMessagingManager.getIns().onChangeKeySuccessful(keyNumber);
    }
}
