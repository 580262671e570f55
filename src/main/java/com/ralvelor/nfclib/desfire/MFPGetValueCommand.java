/*
 * Builds GetValue for a value file, taking the communication modes and the authentication need
 * from the file's settings. returnResponse converts the collected response bytes into an Integer.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** GetValue (0x6C) of a value file; returns the 4-byte value as an Integer. */
class MFPGetValueCommand extends MFPNativeCommand {
    MFPGetValueCommand(byte fileNumber, MFPDESFireFile.ValueFileSettings settings) {
        // For an encrypted file the command goes MACed, since it carries only a header, while the
        // response stays encrypted. Free access in read, write or read&write skips authentication,
        // and the exchange then runs plain.
        super(0x6C, new byte[]{fileNumber}, null, settings.getCommunicationMode() == MFPCard.CommunicationMode.Encrypted ? MFPCard.CommunicationMode.MAC : settings.getCommunicationMode(),
                settings.getCommunicationMode(), needsAuthentication(settings.getReadAccess(), settings.getWriteAccess(), settings.getReadWriteAccess()));
    }

    @Override
    public Object returnResponse() {
        return CustomModules.getUtility().bytesToInt(response);
    }
}
