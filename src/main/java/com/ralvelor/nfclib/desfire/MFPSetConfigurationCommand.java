package com.ralvelor.nfclib.desfire;

/** SetConfiguration (0x5C): option byte in the header, its data encrypted. */
class MFPSetConfigurationCommand extends MFPNativeCommand {
    MFPSetConfigurationCommand(byte option, byte[] configData) {
        super(0x5C, new byte[]{option}, configData, MFPCard.CommunicationMode.Encrypted, MFPCard.CommunicationMode.MAC, true);
    }
}
