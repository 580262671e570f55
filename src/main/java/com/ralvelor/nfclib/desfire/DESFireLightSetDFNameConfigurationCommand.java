package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** SetConfiguration option 0x08: application ISO file ID and DF name (length first). */
class DESFireLightSetDFNameConfigurationCommand extends MFPNativeCommand {
    DESFireLightSetDFNameConfigurationCommand(byte[] dfName, byte[] fileId) {
        super(0x5C, new byte[]{0x08}, concat(fileId, new byte[]{(byte) dfName.length}, dfName), MFPCard.CommunicationMode.Encrypted, MFPCard.CommunicationMode.MAC, true);
    }

    private static byte[] concat(byte[]... parts) {
        return CustomModules.getUtility().append(parts);
    }
}
