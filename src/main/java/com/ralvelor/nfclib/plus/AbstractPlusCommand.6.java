package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOResponseCodes;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

abstract class AbstractPlusCommand {

	private final byte[] utilityBuffer;
	private IPlus.SubType subType;
	private final byte[] loggerBuffer;
	private byte cryptoByte;
	private byte[] utilityBytes;
	private boolean transceiveFlag = false;
	private byte[] responseData = null;
	private boolean transceiveActive = false;

	final CustomModules reader;
	final ICryptoGram cryptoGram;
	final ICryptoGram altCipher;
	byte[] cardData;
	IKeyData sessionKey;
	private byte[] pendingData;

	public boolean isCardPlus() {
		byte[] o = null;

		try {
			// Any exception on this command means the card is reported as not Plus.
			o = transceive(new byte[] { 0x70, 0x00, (byte) 0x80, 0x00 });
		} catch (Exception e) {
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(), e.getMessage(),
					e);
		}

		if (o == null) {
			return false;
		}

		// A response longer than 2 bytes counts as a Plus card. If the following resetAuth fails,
		// that is only logged and the result stays true.
		if (o.length > 2) {
			try {
				this.resetAuth();
			} catch (PICCException e) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(), e.getMessage(),
						e);
			} catch (Exception e) {
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(), e.getMessage(),
						e);
			}

			return true;
		}

		return false;
	}

	public boolean writePerso(final int number, final byte[] data) {
		String a = decodeString(46, '\u972e', 4584).intern();
		a += number;
		a += decodeString(9, '\u0f1d', 2230).intern();
		a += CustomModules.getUtility().byteToHexString(data);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);

		if (data == null) {
			throw new UsageException(decodeString(20, '\u22c8', 4630).intern());
		}
		final byte[] cmd = { (byte) 0xA8 };
		// The command is 0xA8, then number as two bytes, then data. The first response byte must
		// be 0x90.
		final byte[] offset = CustomModules.getUtility().intToBytes(number, 2);

		a = decodeString(22, '\uaf1c', 4650).intern();
		a += CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(cmd, offset, data));
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);

		final byte[] response = transceive(CustomModules.getUtility().append(cmd, offset, data));
		if (response == null || response.length == 0) {
			throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
		}

		// Any other first byte is reported with its status text from sNativeRespStatus.
		if (response[0] != (byte) 0x90) {
			throw new PICCException(decodeString(11, '\u4b29', 1848).intern()
					+ ISOResponseCodes.sNativeRespStatus.get(response[0]));
		}

		a = decodeString(13, '\uc712', 4672).intern();
		a += CustomModules.getUtility().byteToHexString(response);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);

		return true;

	}

	public void commitPerso() {
		String a = decodeString(32, '\0', 4685).intern();
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);

		a = decodeString(23, '\u204c', 4717).intern();
		a += CustomModules.getUtility().byteToHexString(new byte[] { (byte) 0xAA });
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);

		final byte[] response = transceive(new byte[] { (byte) 0xAA });

		if (response == null || response.length == 0) {
			throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
		}
		if (response[0] != (byte) 0x90) {
			throw new PICCException(decodeString(11, '\u4b29', 1848).intern()
					+ ISOResponseCodes.sNativeRespStatus.get(response[0]));
		}

		a = decodeString(14, '\0', 4740).intern();
		a += CustomModules.getUtility().byteToHexString(response);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);

	}

	public IPlus.SubType getPlusType() {
		// Re-detects the subtype on every call before returning it.
		detectSubType();
		return subType;
	}

	public CardType getType() {
		return CardType.PlusSL3;
	}

	public void commitPerso(boolean isCommitReaderIDRequired) {

		if (isCommitReaderIDRequired) {
			String a = decodeString(23, '\u204c', 4717).intern();
			a += CustomModules.getUtility().byteToHexString(new byte[] { (byte) 0xAA });
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
					a);

			// Sends 0xAA with a trailing 0x03 when the reader ID must be committed. Otherwise the
			// plain 0xAA form is used.
			final byte[] response = transceive(new byte[] { (byte) 0xAA, (byte) 0x03 });

			if (response == null || response.length == 0) {
				throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
			}
			if (response[0] != (byte) 0x90) {
				throw new PICCException(decodeString(11, '\u4b29', 1848).intern()
						+ ISOResponseCodes.sNativeRespStatus.get(response[0]));
			}

			a = decodeString(14, '\0', 4740).intern();
			a += CustomModules.getUtility().byteToHexString(response);
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
					a);
		} else {
			commitPerso();
		}

	}

	public void proximityCheck(final IKeyData key, final int maxDistance) {
		// Each round sends at least one of the 8 challenge bytes, so 1..8 rounds are allowed.
		if (maxDistance <= 0 || maxDistance > 8) {
			throw new UsageException(decodeString(66, '\ub0fa', 4834).intern());
		}

		// A null key is only allowed when a session is active; the MAC is then computed with the
		// current sessionKey.
		if (key == null && !transceiveActive) {
			throw new UsageException(decodeString(140, '\uf522', 4900).intern());
		}

		byte[] resp = transceive(new byte[] { (byte) 0xF0 });

		String a = decodeString(50, '\uad22', 4754).intern();
		a += CustomModules.getUtility().byteToHexString(resp);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);
		checkProximityResponse(resp, (byte) 0xF0);

		// Response bytes 1..3 are kept for the MAC input of the final step.
		utilityBytes = Arrays.copyOfRange(resp, 1, 4);
		a = decodeString(30, '\ude04', 4804).intern();
		a += CustomModules.getUtility().byteToHexString(utilityBytes);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
				a);
		checkProximityResponse(resp, (byte) 0xF0);

		// A fifth response byte is optional. When present, it joins the MAC input.
		if (resp.length > 4) {
			cryptoByte = resp[4];
			transceiveFlag = true;
		}

		runProximityRounds(maxDistance);

		verifyProximityMac(key);

	}

	private static char[] encodedChars;

	/**
	 * Checks a proximity check response for the error codes of the given command.
	 * 
	 * @param apdu_resp Response APDU of Plus card
	 * @param cmdCode   apdu command code
	 */
	private static void checkProximityResponse(byte[] apdu_resp, byte cmdCode) {
		if (apdu_resp == null) {
			throw new InvalidResponseLengthException(decodeString(26, '\uac32', 5178).intern());
		}
		// For 0xF2, status bytes are only checked when the response is not the expected 11 bytes.
		// Status codes not listed here pass without an exception.
		if (cmdCode == (byte) 0xF2) {
			if (apdu_resp.length != 11) {
				if (apdu_resp[0] == (byte) 0x0B) {
					throw new PICCException(decodeString(58, (char) 0, 5204).intern());
				} else if (apdu_resp[0] == (byte) 0x0C) {
					throw new PICCException(decodeString(107, (char) 0, 5262).intern());
				} else if (apdu_resp[0] == (byte) 0x07) {
					throw new PICCException(decodeString(45, '\u2921', 5369).intern());
				}
			}
		} else if (cmdCode == (byte) 0xFD) {
			if (apdu_resp[0] == (byte) 0x0B) {
				throw new PICCException(decodeString(18, (char) 0, 5414).intern());
			} else if (apdu_resp[0] == (byte) 0x0C) {
				throw new PICCException(decodeString(36, (char) 0, 5432).intern());
			}
		} else if ((cmdCode == (byte) 0xF0) && (apdu_resp[0] == (byte) 0x0C)) {
			throw new PICCException(decodeString(25, '\u5e53', 5468).intern());
		}
	}

	private void runProximityRounds(int maxDistance) {
		byte[] respData;
		byte INS = (byte) 0xF2;
		IUtility utility = CustomModules.getUtility();
		byte[] randomChallenge = reader.getCrypto().generateRandom(8);
		// The 8-byte challenge is split into rounds. For maxDistance 3, increment is 2: rounds 1
		// and 2 send 2 bytes each, and the last round sends the remaining 4. For maxDistance 1,
		// the single round sends all 8.
		int increment = 8 / maxDistance;
		int idx = 0;
		// Cleared so that round data from an earlier check is not carried into this one's MAC.
		responseData = null;
		for (int i = 1; i <= maxDistance; i++) {
			byte[] apdu;
			if (i == maxDistance) {
				// The last round sends all remaining challenge bytes
				apdu = utility.append(utility.append(utility.intToBytes(randomChallenge.length, 1)), randomChallenge);
				apdu = (CustomModules.getUtility().append(INS, apdu));
				respData = transceive(apdu);

				String a = decodeString(37, (char) 0, 5040).intern();
				a += CustomModules.getUtility().byteToHexString(respData);
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
						a);

				checkProximityResponse(respData, (byte) 0xF2);

				responseData = utility.append(responseData, Arrays.copyOfRange(respData, idx, randomChallenge.length));

				a = decodeString(47, (char) 0, 5077).intern();
				a += CustomModules.getUtility().byteToHexString(responseData);
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
						a);

				responseData = utility.append(responseData, randomChallenge);

				a = decodeString(47, (char) 0, 5077).intern();
				a += CustomModules.getUtility().byteToHexString(responseData);
				reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
						a);

				return;
			}

			// A round's APDU is 0xF2, then a one-byte count, then that many challenge bytes.
			apdu = utility.append(utility.append(utility.intToBytes(increment, 1)),
					Arrays.copyOfRange(randomChallenge, 0, increment));
			apdu = (CustomModules.getUtility().append(INS, apdu));
			respData = transceive(apdu);

			String a = decodeString(54, (char) 0, 5124).intern();
			a += CustomModules.getUtility().byteToHexString(respData);
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) 0, 0).intern(),
					a);

			// responseData collects, for each round, the card's response bytes first and then the
			// challenge bytes sent.
			responseData = utility.append(responseData, Arrays.copyOfRange(respData, idx, increment));
			responseData = utility.append(responseData, Arrays.copyOfRange(randomChallenge, 0, increment));
			checkProximityResponse(respData, (byte) 0xF2);

			// The bytes just sent are dropped, so the next round starts at the next unsent
			// challenge byte.
			randomChallenge = Arrays.copyOfRange(randomChallenge, increment, randomChallenge.length);
		}
	}

	private void verifyProximityMac(final IKeyData key) {
		byte[] apdu;
		byte[] response;

		String a;

		final String TAGD = decodeString(12, (char) 0, 0).intern();
		final byte INSD = (byte) 0xFD;
		IUtility utility = CustomModules.getUtility();
		IKeyData oldKey = null;

		// When no session is active, the given key is used for both MACs. The prior key is put
		// back at the end only if it was non-null.
		if (!transceiveActive) {
			oldKey = sessionKey;
			sessionKey = key;
		}

		// The MAC input is 0xFD, then the three bytes from the 0xF0 response, then cryptoByte if
		// one was received, then the collected round data.
		byte[] cmdData = utility.append(utility.append((byte) INSD), utilityBytes);
		apdu = (transceiveFlag ? utility.append(cmdData, cryptoByte) : cmdData);

		byte[] message = utility.append(apdu, responseData);
		byte[] CMAC_t = cryptoGram.getCMAC(sessionKey, message);

		a = decodeString(39, '\u9f28', 5493).intern();
		a += CustomModules.getUtility().byteToHexString(message);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);
		a = decodeString(30, (char) 0, 5532).intern();
		a += CustomModules.getUtility().byteToHexString(CMAC_t);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		// Keep the odd-indexed bytes of the CMAC as the 8-byte MAC
		int i = 1;
		// The 16-byte CMAC is cut to 8 bytes by keeping bytes 1, 3, ..., 15 and moving them to
		// indexes 0..7; for example, byte 15 ends up at index 7. The loop stops once i reaches 16.
		for (int j = 0;; i += 2) {
			if (i >= 0x10) {
				break;
			}
			CMAC_t[j] = CMAC_t[i];
			j++;
		}
		final byte[] commandMac = Arrays.copyOfRange(CMAC_t, 0, 8);

		a = decodeString(45, (char) 0, 5562).intern();
		a += CustomModules.getUtility().byteToHexString(commandMac);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		// The expected card MAC is built from the same fields as the command MAC, but with 0x90 in
		// place of 0xFD. It must equal response bytes 1..8.
		apdu = utility.append(utility.append((byte) 0x90), utilityBytes);
		apdu = (transceiveFlag ? utility.append(apdu, cryptoByte) : apdu);
		message = utility.append(apdu, responseData);

		// The flag is cleared here so that cryptoByte is only part of a later check if that
		// check's 0xF0 response brings one again.
		transceiveFlag = false;
		CMAC_t = cryptoGram.getCMAC(sessionKey, message);

		a = decodeString(45, (char) 0, 5607).intern();
		a += CustomModules.getUtility().byteToHexString(message);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		a = decodeString(37, (char) 0, 5652).intern();
		a += CustomModules.getUtility().byteToHexString(CMAC_t);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		i = 1;

		for (int j = 0; i < 0x10; j++)
		{
			CMAC_t[j] = CMAC_t[i];
			i += 2;
		}
		a = decodeString(48, '\uf1ac', 5689).intern();
		final byte[] CMAC = Arrays.copyOfRange(CMAC_t, 0, 8);
		a += CustomModules.getUtility().byteToHexString(CMAC);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		apdu = utility.append(utility.append(INSD), commandMac);
		response = transceive(apdu);

		a = decodeString(48, (char) 0, 5737).intern();
		a += CustomModules.getUtility().byteToHexString(response);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		checkProximityResponse(response, INSD);

		final byte[] receivedCMAC = Arrays.copyOfRange(response, 1, 9);

		a = decodeString(33, (char) 0, 5785).intern();
		a += CustomModules.getUtility().byteToHexString(receivedCMAC);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		a = decodeString(37, '\ub061', 5818).intern();
		a += CustomModules.getUtility().byteToHexString(CMAC);
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		if (!Arrays.equals(CMAC, receivedCMAC)) {
			throw new PICCException(decodeString(24, '\ub4a9', 5855).intern());
		}

		a = decodeString(32, (char) 0, 5879).intern();
		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAGD,
				a);

		if (oldKey != null) {
			sessionKey = oldKey;
		}

	}

	// Decodes a string from the shared character table with the given key
	private static String decodeString(int length, char key, int offset) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (encodedChars[offset + i] ^ i * stringKey ^ key);
		}
		return new String(chars);
	}

	private static long stringKey;
	private static int counterA = 1;
	private static int counterB = 0;
}
