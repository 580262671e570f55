package com.ralvelor.nfclib.desfire;

/** WriteData (0x8D): file number, offset and length (3 bytes each), then the data in the file's mode. */
class MFPWriteDataCommand extends MFPNativeCommand {
    MFPWriteDataCommand(int fileNumber, int offset, byte[] data, MFPCard.CommunicationMode mode, byte writeAccess,
                byte readWriteAccess) {
        super(0x8D, MFPReadDataCommandHeader.of(fileNumber, offset, data.length), data, mode,
                mode == MFPCard.CommunicationMode.Plain ? mode : MFPCard.CommunicationMode.MAC,
                needsAuthentication(writeAccess, readWriteAccess));
    }
}
