package com.ralvelor.nfclib.desfire;

/** WriteRecord (0x8B): file number, offset and length (3 bytes each), then the data in the file's mode. */
class MFPWriteRecordCommand extends MFPNativeCommand {
    MFPWriteRecordCommand(int fileNumber, int offset, byte[] data, MFPCard.CommunicationMode mode, byte writeAccess,
                byte readWriteAccess) {
        super(0x8B, MFPReadDataCommandHeader.of(fileNumber, offset, data.length), data, mode,
                mode == MFPCard.CommunicationMode.Plain ? mode : MFPCard.CommunicationMode.MAC,
                needsAuthentication(writeAccess, readWriteAccess));
    }
}
