package com.ralvelor.nfclib.desfire;

/** Debit (0xDC) of a value file: the amount, 4 bytes LSB first. */
class DESFireLightDebitOperationCommand extends MFPNativeCommand {
    DESFireLightDebitOperationCommand(byte fileNumber, int amount, MFPDESFireFile.FileSettings settings) {
        super(0xDC, new byte[]{fileNumber}, lsb(amount, 4), settings.getCommunicationMode(),
                settings.getCommunicationMode() == MFPCard.CommunicationMode.Plain ? MFPCard.CommunicationMode.Plain : MFPCard.CommunicationMode.MAC, needsAuthentication(settings.getReadWriteAccess()));
    }
}
