/*
 * Builds a command APDU with class 0x90, instruction 0x6F and zero parameters, and validates the
 * card's reply. handleResponse checks the status word, logs the payload, accepts only 5- or 6-byte
 * data, stores it for returnResponse and then marks execution over. Messages pass in Plain mode
 * before commissioning and MAC mode after, and no authentication is needed.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPGetFileIDCommand extends AbstractMIFAREPrimeCommand {

	private static int indexBase = 2088669192;
	private static int countOffset = 1;
	private static short[] encodedShorts;
	private static byte[] encodedBytes = {};
	private static int charBase = 1749246955;

	private static final String TAG = "MFPGetFileIDCommand";
	private final ILogger mLogger = DESFireLightContext.getInstance()
			.getLogger();
	private byte[] getFileIDResponse;


	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
			final boolean commissionDone) {
		// The command and response modes follow the same rule, so a change here should be mirrored
		// in getResponseCommunicationMode.
		if (!commissionDone) {
			return MFPCard.CommunicationMode.Plain;
		} else {
			return MFPCard.CommunicationMode.MAC;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			final boolean commissionDone) {
		if (!commissionDone) {
			return MFPCard.CommunicationMode.Plain;
		} else {
			return MFPCard.CommunicationMode.MAC;
		}
	}

	@Override
	public Object returnResponse() {
		// Stays null until handleResponse has accepted a reply of valid length.
		return getFileIDResponse;
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
		// The status check runs first, so an error status raises from Error before any logging or
		// length check.
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		byte[] resp = responseAPDU.getResponseData();
		logDebug(decodeString(-1749246885, 17, (byte) -94, (short) (0 ^ 0), -2088669192).intern()
				+ CustomModules.getUtility().dumpBytes(resp));
		boolean isValid = true;
		if (resp != null) {
			// A 5- or 6-byte payload passes; 4 or 7 bytes fall to default, and null is rejected
			// below.
			switch (resp.length) {
			case 5:
			case 6:
				break;
			default:
				isValid = false;
			}
		} else {
			isValid = false;
		}
		if (!isValid) {
			logDebug(decodeString(-1749246879, 31, (byte) 105, (short) (0 ^ 0), -2088669175).intern());
			throw new InvalidResponseLengthException(decodeString(-1749246885, 38, (byte) -89, (short) (0 ^ 0), -2088669144).intern());
		}
		// The reply is stored and the flag set only after validation, so a thrown length exception
		// leaves both unchanged.
		getFileIDResponse = resp;
		setExecutionOver(true);
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

		// XOR with zero leaves each byte unchanged: 0x90, 0x6F, 0x00, 0x00.
		return new MIFAREPrimeAPDU((byte) (0x90 ^ 0x00), (byte) 0x6f,
				(byte) (0x00 ^ 0), (byte) (0x00 ^ 0));
	}

	private void logDebug(String msg) {
		mLogger.log(ILogger.LogLevel.DEBUG, decodeString(-1749246878, 18, (byte) 34, (short) (0 ^ 0), -2088669106).intern(), msg);
	}

	// Decodes an obfuscated string constant from the encoded tables.
	private static String decodeString(int firstChar, int length, byte xorKey,
			short offset, int index) {
		StringBuilder builder = new StringBuilder();
		int count = length + countOffset;
		// The table supplies the count only when length plus countOffset equals -1.
		boolean countFromTable = count == -1;
		if (countFromTable) {
			if (encodedBytes != null) {
				count = (byte) (encodedBytes[indexBase + index] + countOffset);
			} else {
				count = (short) (encodedShorts[indexBase + index] + countOffset);
			}
		}
		if (count > 0) {
			// The read position starts at the far end and moves backward one entry per character.
			int position = index + count - 2 + indexBase + (countFromTable ? 1 : 0);
			char c = (char) (firstChar + charBase);
			builder.append(c);
			for (int n = 1; n < count; n++) {
				short value;
				if (encodedBytes != null) {
					value = (byte) (encodedBytes[position] + offset);
				} else {
					value = (short) (encodedShorts[position] + offset);
				}
				position--;
				// Each character is the previous one plus the table value XORed with xorKey, so an
				// error carries forward into every later character.
				c += value ^ xorKey;
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
