package com.ralvelor.nfclib.desfire;

/**
 * ChangeFileSettings (0x5F): file option (comm mode, SDM bit), access rights RW|Change and
 * Read|Write, then the SDM settings of an NTAG 424 DNA file. Encrypted unless the current change
 * access is free.
 */
class MFPChangeFileSettings extends MFPNativeCommand {
    MFPChangeFileSettings(int fileNumber, MFPDESFireFile.FileSettings newSettings, MFPDESFireFile.FileSettings oldSettings) {
        super(0x5F, new byte[]{(byte) fileNumber}, settingsBytes(newSettings), MFPCard.CommunicationMode.Encrypted,
                MFPCard.CommunicationMode.MAC, needsAuthentication(oldSettings.getChangeAccess()));
    }

    static byte[] settingsBytes(MFPDESFireFile.FileSettings settings) {
        byte mode;
        switch (settings.getCommunicationMode()) {
            case MAC: mode = 0x01; break;
            case Encrypted: mode = 0x03; break;
            default: mode = 0x00;
        }
        byte[] bits = {mode, (byte) ((settings.getReadWriteAccess() << 4) | (settings.getChangeAccess() & 0x0F)),
                (byte) ((settings.getReadAccess() << 4) | (settings.getWriteAccess() & 0x0F))};
        if (settings instanceof NTAG424DNAFileSettings) {
            return NTAG424DNAFileSettingsHelper.generateFileSettingBitMapForNTAG424DNA(bits, settings);
        }
        return bits;
    }
}
