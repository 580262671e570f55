/*
 * Builds ReadData. The second constructor takes the mode and rights from the file settings and
 * passes 0 as the option.
 */
package com.ralvelor.nfclib.desfire;

/** ReadData (0xAD): file number, offset and length (3 bytes each); the response in the file's mode. */
class MFPReadDataCommand extends MFPNativeCommand {
    MFPReadDataCommand(byte fileNumber, int offset, int length, MFPCard.CommunicationMode mode, byte readAccess,
                       byte readWriteAccess, int commandOption) {
        // For example, reading 32 bytes at offset 0 of file 2 gives the header 02 00 00 00 20 00
        // 00. An encrypted file sends the command MACed and receives the response encrypted. Free
        // read or read&write access makes both sides plain.
        super(0xAD, MFPReadDataCommandHeader.of(fileNumber, offset, length), null, mode == MFPCard.CommunicationMode.Encrypted
                ? MFPCard.CommunicationMode.MAC : mode, mode, needsAuthentication(readAccess, readWriteAccess));
    }

    MFPReadDataCommand(byte fileNumber, int offset, int length, MFPDESFireFile.FileSettings settings) {
        this(fileNumber, offset, length, settings.getCommunicationMode(), settings.getReadAccess(),
                settings.getReadWriteAccess(), 0);
    }

}
