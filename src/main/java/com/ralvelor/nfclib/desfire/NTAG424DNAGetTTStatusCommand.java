/*
 * Sends GetTTStatus with no data and MACed exchange in both directions; returnResponse wraps the
 * first two reply bytes as a TagTamper.
 */
package com.ralvelor.nfclib.desfire;

/** GetTTStatus (0xF7): permanent and current tag-tamper status. */
class NTAG424DNAGetTTStatusCommand extends MFPNativeCommand {
    NTAG424DNAGetTTStatusCommand() {
        super(0xF7, null, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC, false);
    }

    @Override
    public Object returnResponse() {
        return new INTAG424DNATT.TagTamper(response[0], response[1]);
    }
}
