package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class MFPAESSecureMessaging implements IMFPSecureMessagingType {

	private final MFPSecureSessionData mSecureSessionData;
	private final ICryptoGram aesCBCModeCryptoGram;
	private final ICryptoGram aesECBModeCryptoGram;
	private final ILogger mLogger;
	private static final boolean enableAuthLogs = false;
	private static final String TAG = "MFPAESSecureMessaging";

	MFPAESSecureMessaging(final MFPSecureSessionData secureSessionData,
			final ICryptoGram cryptoGramCBC, final ICryptoGram cryptoGramECB) {
		mSecureSessionData = secureSessionData;
		aesCBCModeCryptoGram = cryptoGramCBC;
		aesECBModeCryptoGram = cryptoGramECB;
		
		mLogger = DESFireLightContext.getInstance().getLogger();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU apdu) {
		logDebug(decodeString(32, '\u0000', 0).intern());
		logDebug(decodeString(13, '\u0000', 32).intern() + mSecureSessionData);

		if (apdu == null) {
			logDebug(decodeString(24, '\u0000', 45).intern());
			return null;
		}

		logDebug(decodeString(26, '\u0000', 69).intern()
				+ mSecureSessionData.getCommandCounter()
				+ decodeString(31, '\u0000', 95).intern()
				+ apdu.getCommandCommunicationMode());
		switch (apdu.getCommandCommunicationMode()) {
		case Encrypted:
			if (apdu.getCommandData() == null) {
				logDebug(decodeString(28, '\ua482', 184).intern());
			} else {
				byte[] paddedCommandData = null;
				logDebug(decodeString(17, '\ubcd9', 126).intern()
						+ CustomModules.getUtility().byteToHexString(
								apdu.getCommandData()));
				boolean isPaddingApplicable = (apdu.getCommandData().length % aesECBModeCryptoGram
						.getBlockSize() == 0);
				if (isPaddingApplicable) {
					paddedCommandData = aesECBModeCryptoGram.addPadding(
							apdu.getCommandData(),
							ICryptoGram.PaddingMethod.METHOD2, 1);
				} else {
					paddedCommandData = aesECBModeCryptoGram.addPadding(
							apdu.getCommandData(),
							ICryptoGram.PaddingMethod.METHOD2, 0);

				}

				logDebug(decodeString(19, '\udca9', 143).intern()
						+ CustomModules.getUtility().byteToHexString(
								paddedCommandData));
				byte[] commandIV = calculateCommandIV();
				byte[] cipheredData = aesCBCModeCryptoGram.encrypt(
						mSecureSessionData.getSessionENCKeyData(), commandIV,
						paddedCommandData);
				logDebug(decodeString(22, '\u527b', 162).intern()
						+ CustomModules.getUtility().byteToHexString(
								cipheredData));

				apdu.setCommandData(cipheredData);
			}
		case MAC:
			logDebug(decodeString(17, '\u0000', 212).intern());
			byte[] ins = new byte[] { apdu.getIns() };

			byte[] cmdCtr = CustomModules.getUtility().intToBytes(
					mSecureSessionData.getCommandCounter(), 2);
			byte[] macInput = CustomModules.getUtility().append(
					new byte[][] { ins, cmdCtr,
							mSecureSessionData.getTransactionIdentifier(),
							apdu.getCommandHeader(), apdu.getCommandData() });

			logDebug(decodeString(13, '\u0000', 229).intern()
					+ CustomModules.getUtility().byteToHexString(macInput));
			byte[] cmacCode = calculateTruncatedMAC(macInput);
			logDebug(decodeString(27, '\u0000', 242).intern()
					+ CustomModules.getUtility().byteToHexString(cmacCode));
			apdu.setCommandData(CustomModules.getUtility().append(
					new byte[][] { apdu.getCommandData(), cmacCode }));
		}
		mSecureSessionData.incrementCommandCounter();
		return apdu;
	}

	private byte[] calculateCommandIV() {
		return calculateIV(true);
	}

	private byte[] calculateResponseIV() {
		return calculateIV(false);
	}

	private byte[] calculateIV(final boolean cmdMode) {
		byte[] ivInputData = null;
		if (cmdMode) {
			ivInputData = new byte[] { (byte) 0xa5, (byte) 0x5a };
		} else {
			ivInputData = new byte[] { (byte) 0x5a, (byte) 0xa5 };
		}
		byte[] ivTempData = ivInputData;
		int cmdCntr = mSecureSessionData.getCommandCounter();

		byte[] ivData = CustomModules.getUtility().append(
				new byte[][] {
						ivTempData,
						mSecureSessionData.getTransactionIdentifier(),
						CustomModules.getUtility().intToBytes(cmdCntr, 2),
						new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x00, (byte) 0x00 } });

		byte[] zeroIVPad = new byte[aesECBModeCryptoGram.getBlockSize()];
		Arrays.fill(zeroIVPad, (byte) 0x00);

		byte[] ivCipherData = aesECBModeCryptoGram.encrypt(
				mSecureSessionData.getSessionENCKeyData(), zeroIVPad, ivData);
		if (cmdMode)
			logDebug(decodeString(16, '\u0000', 474).intern()
					+ CustomModules.getUtility()
							.byteToHexString(ivCipherData));
		else
			logDebug(decodeString(17, '\u672e', 490).intern()
					+ CustomModules.getUtility()
							.byteToHexString(ivCipherData));
		return ivCipherData;
	}

	private byte[] calculateTruncatedMAC(final byte[] macInput) {
		byte[] cmacCode = aesECBModeCryptoGram.getCMAC(
				mSecureSessionData.getSessionMACKeyData(), macInput);
		int j = 0;

		for (int i = 1; i < 16; i += 2) {
			cmacCode[j] = cmacCode[i];
			j++;
		}

		// j is equal to 8 at this stage
		byte[] maccedData = Arrays.copyOfRange(cmacCode, 0, j);
		return maccedData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResponseAPDU decipherCommunicationData(
			final MIFAREPrimeAPDU apdu,
			final ResponseAPDU rapdu) {
		logDebug(decodeString(32, '\u0000', 269).intern());
		logDebug(decodeString(13, '\u0000', 32).intern() + mSecureSessionData);
		if (null == apdu) {
			logDebug(decodeString(47, '\u0000', 301).intern());
			return null;
		}

		if (rapdu == null) {
			logDebug(decodeString(47, '\u0000', 301).intern());
			return null;
		}

		byte[] sw2 = new byte[1];
		sw2[0] = rapdu.getSW2();
		verifyResponse(rapdu.getResponseCode());
		logDebug(decodeString(24, '\u0350', 348).intern()
				+ apdu.getResponseCommunicationMode());
		switch (apdu.getResponseCommunicationMode()) {
  		case MAC:
		case Encrypted:
			if (rapdu.getResponseData() == null
					|| rapdu.getResponseData().length < 8) {
				throw new SecurityException(decodeString(46, '\u0000', 372)
						.intern());
			}
			byte[] receivedMac = Arrays.copyOfRange(rapdu.getResponseData(),
					(rapdu.getResponseData().length - 8),
					rapdu.getResponseData().length);
			logDebug(decodeString(13, '\u0000', 418).intern()
					+ CustomModules.getUtility().byteToHexString(receivedMac));
			byte[] macedData = null;
			if (rapdu.getResponseData().length > 8) {
				macedData = Arrays.copyOfRange(rapdu.getResponseData(), 0,
						(rapdu.getResponseData().length - 8));
			}
			byte[] macInput = CustomModules.getUtility().append(
					new byte[][] {
							sw2,
							CustomModules.getUtility().intToBytes(
									mSecureSessionData.getCommandCounter(), 2),
							mSecureSessionData.getTransactionIdentifier(),
							macedData });

			byte[] calculatedMACData = calculateTruncatedMAC(macInput);
			logDebug(decodeString(14, '\u0000', 431).intern()
					+ CustomModules.getUtility().byteToHexString(
							calculatedMACData));
			if (!(Arrays.equals(calculatedMACData, receivedMac))) {
				throw new SecurityException(decodeString(29, '\u46c6', 445)
						.intern());
			}
			if (rapdu.getResponseData().length == 8) {
				return new ResponseAPDU(null, rapdu.getSW1(), rapdu.getSW2());
			} else {
				byte[] responseData = Arrays.copyOfRange(
						rapdu.getResponseData(), 0,
						(rapdu.getResponseData().length - 8));
				if (apdu.getResponseCommunicationMode() == MFPCard.CommunicationMode.Encrypted){
                byte[] plainData;
				byte[] responseIV = calculateResponseIV();
				plainData = aesCBCModeCryptoGram.decrypt(
						mSecureSessionData.getSessionENCKeyData(), responseIV,
						responseData);
				return new ResponseAPDU(plainData, rapdu.getSW1(),
						rapdu.getSW2());
				} else {
				return new ResponseAPDU(responseData, rapdu.getSW1(),
							rapdu.getSW2());
			}
			}
		case Plain:
		default:

			break;
		}
		return rapdu;
	}

	private static void verifyResponse(byte[] responseCode) {
		Error.checkForISO7816Error(responseCode);
	}
	private static int buildState = 0;
	private static int readerState = 1;
	private static char[] encodedStrings = {};
	private static long decodeKey = 1178562902129139843L;
	private static String decodeString( int length, char out, int strOffset ) {
        int entryStep = readerState + 81;
        buildState = entryStep % 128;

        char[] out_array = new char[length];
        int i = 0;
        while ( i < length ) {
            int step = buildState + 11;
            readerState = step % 128;
            if ( step % 2 != 0 ) {
                out_array[i] = (char) (encodedStrings[strOffset + i] ^ i * decodeKey ^ out);
                i++;
                continue;
            }
            // not taken while readerState stays odd
            out_array[i] = (char) ((encodedStrings[strOffset >>> i] ^ i & decodeKey) & out);
            i += 105;
        }
        return new String(out_array);
    }

    private void logDebug(String log) {
		int step = buildState + 107;
		readerState = step % 128;
    }

}
