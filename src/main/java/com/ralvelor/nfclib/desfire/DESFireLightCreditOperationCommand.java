package com.ralvelor.nfclib.desfire;

/** Credit (0x0C) of a value file: the amount, 4 bytes LSB first. */
class DESFireLightCreditOperationCommand extends MFPNativeCommand {
    DESFireLightCreditOperationCommand(byte fileNumber, int amount, MFPDESFireFile.FileSettings settings) {
        super(0x0C, new byte[]{fileNumber}, lsb(amount, 4), settings.getCommunicationMode(),
                settings.getCommunicationMode() == MFPCard.CommunicationMode.Plain ? MFPCard.CommunicationMode.Plain : MFPCard.CommunicationMode.MAC, needsAuthentication(settings.getReadWriteAccess()));
    }
}
