/*
 * Builds the card command that overwrites part of one record in a record file, then checks the
 * card's reply. The constructor stores every setting, and generateAPDU turns them into a message
 * with class byte 0x90, instruction 0xBA and both parameters zero. That message carries a header
 * of file number, record number, offset and data length, followed by the raw bytes to write.
 * handleResponse then checks the reply's status code and marks the command finished. The two
 * communication-mode getters share one rule through isAuthenticationRequired: the stored mode is
 * used only when neither access byte is 0x0E, and Plain is used otherwise.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.charset.StandardCharsets;

/**
 * This class encapsulates Desfire Update record command and its configurations
 */
class MFPUpdateRecordCommand extends AbstractMIFAREPrimeCommand {

	private final int fileNumber;
	private final int recordNumber;
	private final int offsetInRecord;
	private final byte[] dataToWrite;
	private final MFPCard.CommunicationMode communicationMode;
	private final byte writeAccess;
	private final byte readWriteAccess;
	private final ILogger mLogger;

	private static final String TAG = "MFPUpdateRecordCommand";

	/**
	 * Constructor
	 * 
	 * @param fileNumber
	 *            - file number, the dataToWrite to be written in record
	 * @param recordNumber
	 *            - record number
	 * @param offsetInRecord
	 *            - offset in record
	 * @param dataToWrite
	 *            - dataToWrite to write in terms of bytes.
	 * @param communicationMode
	 *            - communication mode
	 * @param writeAccess
	 *            - writeAccess condition
	 * @param readWriteAccess
	 *            - readWriteAcces condition
	 */
	MFPUpdateRecordCommand(int fileNumber, int recordNumber,
			int offsetInRecord, byte[] dataToWrite,
			MFPCard.CommunicationMode communicationMode, byte writeAccess,
			byte readWriteAccess) {
		this.fileNumber = fileNumber;
		this.recordNumber = recordNumber;
		this.offsetInRecord = offsetInRecord;
		this.dataToWrite = dataToWrite;
		this.communicationMode = communicationMode;
		this.writeAccess = writeAccess;
		this.readWriteAccess = readWriteAccess;
		// The logger is fetched from the shared context once, here, rather than on each use.
		this.mLogger = DESFireLightContext.getInstance().getLogger();
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

		final byte commandCode = (byte) 0xBA;
		byte commandClass = (byte) 0x90;
		byte parameter1 = (byte) 0x00;
		byte parameter2 = (byte) 0x00;

		MIFAREPrimeAPDU commandAPDU = new MIFAREPrimeAPDU(commandClass, commandCode,
				parameter1, parameter2);
		byte[] command;
		byte[] fnum;
		byte[] recNum;
		byte[] offset;
		byte[] length;
		// The cast keeps only the low eight bits of the file number, so 0x105 would be sent as
		// 0x05.
		fnum = new byte[] { (byte) this.fileNumber };
		// The record number and the offset are each turned into three bytes by the shared utility.
		recNum = CustomModules.getUtility().intToBytes(this.recordNumber, 3);
		offset = CustomModules.getUtility().intToBytes(this.offsetInRecord, 3);

		// The length field comes from the array itself, so it always matches the data sent; ten
		// bytes to write give a length of 10. A null array fails here with a NullPointerException.
		length = CustomModules.getUtility().intToBytes(this.dataToWrite.length, 3);

		// The pieces are passed in the order file number, record number, offset, length: one byte,
		// then three three-byte fields.
		command = CustomModules.getUtility().append(new byte[][] { fnum, recNum, offset,
				length });

		// The header and the bytes to write are stored apart on the message rather than merged
		// into one array.
		commandAPDU.setCommandHeader(command);
		commandAPDU.setCommandData(this.dataToWrite);

		return commandAPDU;
	}

	@Override
	public void handleResponse(ResponseAPDU response) {
		// The command is only marked over after the status check returns.
		Error.checkForISO7816Error(response.getResponseCode());
		setExecutionOver(true);
	}

	@Override
	public boolean isAuthenticationRequired() {
		// Both access bytes must differ from 0x0E for authentication to be needed. For example,
		// writeAccess 0x0E with readWriteAccess 0x01 gives false, so both directions fall back to
		// Plain.
		if (this.writeAccess != (byte) 0xE && this.readWriteAccess != (byte) 0xE)
			return true;

		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isPICCSeparated) {

		// isPICCSeparated is not used, so the mode depends only on the access bytes and the stored
		// mode.
		return isAuthenticationRequired() ? this.communicationMode
				: MFPCard.CommunicationMode.Plain;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isPICCSeparated) {

		// Uses the same test as the command direction, so the request and the reply always get the
		// same mode.
		if (isAuthenticationRequired()) {
			return this.communicationMode;
		} else {
			return MFPCard.CommunicationMode.Plain;
		}
	}

	@Override
	public Object returnResponse() {

		// This command produces no value of its own, so callers always receive null.
		return null;
	}

	private void logDebug(String msg) {
		int counter = stateValue + 65;
		stateCounter = counter % 128;
		this.mLogger.log(ILogger.LogLevel.DEBUG, decryptString(null, counter % 2 == 0 ? 127 : 117, null, "").intern(), msg);
	}

	private static char[] decryptTable = new char[]{};
	private static int decryptShift = 0xaf;
	private static boolean useCharInput = true;
	private static boolean useReverseOrder = true;
	private static int stateValue = 1;
	private static int stateCounter = 0;

	private static String decryptString(final int[] codes,
			final int offset, final String chars,
			final String encoded) {
		int counter = stateCounter + 63;
		stateValue = counter % 128;

		byte[] encodedBytes = null;
		if (encoded != null) {
			encodedBytes = encoded.getBytes(StandardCharsets.ISO_8859_1);
			counter = stateValue + 23;
			stateCounter = counter % 128;
		}

		char[] encodedChars = null;
		if (chars != null) {
			counter = stateValue + 5;
			stateCounter = counter % 128;
			encodedChars = chars.toCharArray();
		}
		final char[] decrypt_table = decryptTable;
		final int key = decryptShift;

		// Byte input, read back to front
		if (useReverseOrder) {
			final int n = encodedBytes.length;
			final char[] decrypted = new char[n];
			for (int i = 0; i < n; i++)
				decrypted[i] = (char)(decrypt_table[encodedBytes[(n - 1) - i] + offset] - key);
			return new String(decrypted);
		}

		// Char input, read back to front
		if (useCharInput) {
			final int n = encodedChars.length;
			final char[] decrypted = new char[n];
			int i = 0;
			while (i < n) {
				counter = stateValue + 3;
				stateCounter = counter % 128;
				if (counter % 2 == 0) {
					decrypted[i] = (char)(decrypt_table[encodedChars[(n - 1) - i] - offset] - key);
					i++;
				} else {
					decrypted[i] = (char)(decrypt_table[encodedChars[n * 0 % i] >> offset] % key);
					i += 116;
				}
			}
			return new String(decrypted);
		}
		else {
			// Int input, read back to front
			final int n = codes.length;
			final char[] decrypted = new char[n];
			int i = 0;
			while (i < n) {
				counter = stateCounter + 1;
				stateValue = counter % 128;
				if (counter % 2 != 0) {
					decrypted[i] = (char)(decrypt_table[codes[(n - 1) - i] - offset] - key);
					i++;
				} else {
					decrypted[i] = (char)(decrypt_table[codes[n % 0 << i] + offset] * key);
					i += 14;
				}
			}
			return new String(decrypted);
		}
	}

}
