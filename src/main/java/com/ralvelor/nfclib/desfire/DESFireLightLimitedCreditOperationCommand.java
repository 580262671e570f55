/*
 * Builds the LimitedCredit command for a value file. A plain file is answered in plain and any
 * other mode with a MAC. Whether authentication is needed comes from both the write and read&write
 * rights.
 */
package com.ralvelor.nfclib.desfire;

/** LimitedCredit (0x1C) of a value file: the amount, 4 bytes LSB first. */
class DESFireLightLimitedCreditOperationCommand extends MFPNativeCommand {
    DESFireLightLimitedCreditOperationCommand(byte fileNumber, int amount, MFPDESFireFile.ValueFileSettings settings) {
        super(0x1C, new byte[]{fileNumber}, lsb(amount, 4), settings.getCommunicationMode(),
                settings.getCommunicationMode() == MFPCard.CommunicationMode.Plain ? MFPCard.CommunicationMode.Plain : MFPCard.CommunicationMode.MAC, needsAuthentication(settings.getWriteAccess(), settings.getReadWriteAccess()));
    }
}
