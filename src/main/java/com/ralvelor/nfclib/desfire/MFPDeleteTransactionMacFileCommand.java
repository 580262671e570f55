/*
 * Builds DeleteTransactionMACFile: the file number as a MACed header, with no data and
 * authentication always required.
 */
package com.ralvelor.nfclib.desfire;

/** DeleteTransactionMACFile (0xDF). */
class MFPDeleteTransactionMacFileCommand extends MFPNativeCommand {
    MFPDeleteTransactionMacFileCommand(int fileNumber) {
        super(0xDF, new byte[]{(byte) fileNumber}, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC, true);
    }
}
