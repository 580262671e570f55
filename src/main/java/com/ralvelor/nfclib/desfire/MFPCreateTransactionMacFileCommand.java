/*
 * Builds CreateTransactionMACFile. The header is the file number followed by three settings bytes.
 * The encrypted data is key type 0x02, then the key, then the version set through setTmKeyVersion.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** CreateTransactionMACFile (0xCE): file number, option, access rights; key type (AES), key, version encrypted. */
class MFPCreateTransactionMacFileCommand extends MFPNativeCommand {
    MFPCreateTransactionMacFileCommand(int fileNumber, MFPDESFireFile.TransactionMACFileSettings settings, byte[] key) {
        // copyOf keeps exactly the option byte and the two access-right bytes. It drops any SDM
        // bytes that settingsBytes appends for NTAG 424 DNA settings.
        super(0xCE, CustomModules.getUtility().append(new byte[]{(byte) fileNumber},
                        java.util.Arrays.copyOf(MFPChangeFileSettings.settingsBytes(settings), 3)),
                CustomModules.getUtility().append(new byte[][]{{0x02}, key, {settings.mTmKeyVersion}}),
                MFPCard.CommunicationMode.Encrypted, MFPCard.CommunicationMode.MAC, true);
    }
}
