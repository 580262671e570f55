package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * It is responsible for executing commands defined in the LRP
 * ISecureMessagingTypeInitializer
 */
class LRPSecureMessagingTypeInitializer implements
		ISecureMessagingTypeInitializer {
	private boolean isNonFirstAuthentication = false;
	private final IMIFAREPrimeAPDUHandler apduHandler;
	private final ICrypto mCrypto;
	private final ILogger mLogger;

	private byte[] authKey;
	private byte[] sessionAuthenticationMasterKey;
	private int keyNumber;
	private static final String TAG = "LRPSecureMessagingTypeInitializer";
	private static final boolean enableAuthLogs = false;

	/** Decodes a string from the encoded character table. */
	private static String decode(int length, char key, int offset) {
		char[] decoded = new char[length];
		for (int index = 0; index < length; index++) {
			decoded[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ key);
		}
		return new String(decoded);
	}
	static {
		try {
			char[] encodedChars = new char[536];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(encodedChars, 0, 536); LRPSecureMessagingTypeInitializer.encodedChars = encodedChars;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	private static char[] encodedChars;
	private static long decodeKey = 6127553718528697082L;

	LRPSecureMessagingTypeInitializer(CustomModules customModules) {
		this.mCrypto = customModules.getCrypto();
		this.mLogger = customModules.getLogger();
		MIFAREPrimeAPDUHandler.INS
				.setAPDUHandler(customModules
						.getTransceive());
		this.apduHandler = MIFAREPrimeAPDUHandler.INS;
	}

	@Override
	public void initialize(byte keyNumber, byte[] readerRndNum, Object authKey) {
		this.keyNumber = keyNumber;
		this.authKey = (byte[]) authKey;
		this.logDebug(decode(35, '\u0000',  0).intern());
		this.logDebug(decode(6, '\u0000',  35).intern()
				+ CustomModules.getUtility()
						.byteToHexString(this.authKey));
		this.logDebug(decode(10, '\u0000',  41).intern() + keyNumber + decode(12, '\u0000',  51).intern()
				+ CustomModules.getUtility()
						.byteToHexString(readerRndNum) + decode(13, '\uc714',  63).intern() + authKey + decode(28, '\u0000',  76).intern()
				+ this.isNonFirstAuthentication);
		CommandAPDU commandAPDU = this
				.generateSecureMessagingPart1Command(keyNumber,
						readerRndNum, authKey);
		ResponseAPDU response_1 = this.apduHandler
				.transceive(commandAPDU);
		this.logDebug(decode(16, '\u0000',  104).intern() + response_1);
		Object[] commandAPDUReaderRndNum = this
				.handleSecureMessagingPart1ResponseAndGeneratePart2Command(response_1);
		ResponseAPDU response_2 = this.apduHandler
				.transceive((CommandAPDU) commandAPDUReaderRndNum[0]);
		this.logDebug(decode(16, '\u0000',  120).intern() + response_2);
		this.handleSecureMessagingPart2Response(
				(byte[]) commandAPDUReaderRndNum[1], (byte[]) commandAPDUReaderRndNum[2], response_2);

		return;
	}

	@Override
	public CommandAPDU generateSecureMessagingPart1Command(byte keyNumber,
			byte[] diversification, Object authKey) {
		CommandAPDU authCmd;
		byte[] keydata = new byte[] { keyNumber };
		if (this.isNonFirstAuthentication) {
			byte ins_cont_auth =  (byte)0x77;
			
			authCmd = new CommandAPDU((byte) 0x90,
					ins_cont_auth, (byte) 0x00, (byte) 0x00);
			authCmd.setCommandData(keydata);
		} else {
			if (diversification == null) {
				diversification = new byte[] { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00 }; // Default
				// diversification
				// source
			}
			
			byte[] authNP = CustomModules.getUtility().append(new byte[][] {
					keydata, new byte[] { (byte) diversification.length },
					diversification })

					;
			
			authCmd = new CommandAPDU((byte) 0x90,
					(byte) 0x71, (byte) 0x00, (byte) 0x00);
			authCmd.setCommandData(authNP);
		}

		return authCmd;
	}

	@Override
	public Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(
			ResponseAPDU authResponse) {
		
		byte[] encAgRndB = null;
		this.verifyResponse(authResponse.getResponseCode());
		encAgRndB = authResponse.getResponseData();
		// Check data.
		if (encAgRndB != null
				&& (encAgRndB.length == 17 || encAgRndB.length == 36)) {
			if (encAgRndB[0] != (byte) 0x01) {
				throw new InvalidResponseLengthException(decode(26, '\u0000',  163).intern());
			}
			encAgRndB = Arrays.copyOfRange(encAgRndB, 1, encAgRndB.length);
			this.logDebug(decode(27, '\u59bd',  189).intern()
					+ CustomModules.getUtility().byteToHexString(
							encAgRndB));
		} else {
			throw new InvalidResponseLengthException(decode(27, '\u0000',  136).intern());
		}

		// Generate random number
		byte[] randA = this.mCrypto.generateRandom(16);
		this.logDebug(decode(19, '\u0000',  216).intern()
				+ CustomModules.getUtility().byteToHexString(randA));

		// Generate session keys.
		byte[] SesAuthMACKey = this.generateSessionKeysForSecureMessaging(
				randA, encAgRndB);
		this.logDebug(decode(21, '\ue6e1',  235).intern()
				+ CustomModules.getUtility().byteToHexString(
						SesAuthMACKey));
		this.sessionAuthenticationMasterKey = SesAuthMACKey;

		// Cmac
		byte[] cmacSrc = CustomModules.getUtility().append(new byte[][] { randA,
				encAgRndB });
		this.logDebug(decode(15, '\u0000',  256).intern()
				+ CustomModules.getUtility().byteToHexString(cmacSrc));
		Lrp_CMAC lrpCMAC = new Lrp_CMAC(SesAuthMACKey, 0);
		byte[] cmacBytes = lrpCMAC.doMac(cmacSrc);

		byte[] keydata = CustomModules.getUtility().append(new byte[][] { randA,
				cmacBytes })

		;

		byte cAuthip2 = (byte) 0xAF;

		CommandAPDU authp2 = new CommandAPDU((byte) 0x90,
				cAuthip2, (byte) 0x00, (byte) 0x00);

		authp2.setCommandData(keydata);

		return new Object[] { authp2, randA, encAgRndB };
	}

	@Override
	public void handleSecureMessagingPart2Response(byte[] encAgRndB,
			byte[] randA, ResponseAPDU authp2Response) {

		this.verifyResponse(authp2Response.getResponseCode());

		byte[] AuthenticationResponse1 = null;
		byte[] AuthenticationResponse2 = null;
		byte[] finalRespData = authp2Response.getResponseData();

		if (finalRespData != null
				&& (((!this.isNonFirstAuthentication) && finalRespData.length == 32) || (this.isNonFirstAuthentication && finalRespData.length == 16))) {
			AuthenticationResponse1 = Arrays.copyOfRange(finalRespData, 0, 16);
			this.logDebug(decode(20, '\u0000',  271).intern()
					+ CustomModules.getUtility().byteToHexString(
							AuthenticationResponse1));
		} else {
			throw new InvalidResponseLengthException(decode(27, '\u0000',  136).intern());
		}
		
		if (!this.isNonFirstAuthentication) {
			AuthenticationResponse2 = Arrays.copyOfRange(finalRespData, 16, 32);
			this.logDebug(decode(17, '\u6a05',  291).intern()
					+ CustomModules.getUtility().byteToHexString(
							AuthenticationResponse2));

			// Verify received MAC.
			byte[] cmacSrc1 = CustomModules.getUtility().append(new byte[][] {
					randA, encAgRndB, AuthenticationResponse1 });
			this.logDebug(decode(15, '\u0000',  256).intern()
					+ CustomModules.getUtility().byteToHexString(cmacSrc1));
			Lrp_CMAC lrpCMAC = new Lrp_CMAC(
					this.sessionAuthenticationMasterKey, 0);
			byte[] cmacBytes = lrpCMAC.doMac(cmacSrc1);
			this.logDebug(decode(15, '\u0000',  308).intern()
					+ CustomModules.getUtility().byteToHexString(cmacBytes));
			if (!Arrays.equals(AuthenticationResponse2, cmacBytes)) {
				throw new SecurityException(
						decode(39, '\u1eb4',  323).intern());
			}
		}
		
		
			byte[] decRndResponse = lrpDecrypt(AuthenticationResponse1);
			this.logDebug(decode(10, '\u0000',  362).intern()
					+ CustomModules.getUtility().byteToHexString(
							decRndResponse));
			if (this.isNonFirstAuthentication) {
			if (!Arrays.equals(AuthenticationResponse1, new Lrp_CMAC(this.sessionAuthenticationMasterKey, 0).doMac(CustomModules.getUtility().append(new byte[][] { randA, encAgRndB })))) {
				throw new SecurityException(
						decode(58, '\u0000',  372).intern());
				}
			
			MFPSecureMessagingManager
					.getIns()
					.initializeNonFirstLRPSecureMessaging(
							this.sessionAuthenticationMasterKey,
							this.mCrypto
									.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
		} 
			else {
			byte[] txIdentifier = Arrays.copyOfRange(decRndResponse, 0, 4);
			MFPSecureMessagingManager.getIns().initiateLRPSecureMessaging(
					this.keyNumber, txIdentifier,
					this.sessionAuthenticationMasterKey,
					this.mCrypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
		}
		return;
		}

	private static void verifyResponse(byte[] respCode) {
		  Error.checkForISO7816Error(respCode);
	}

	@Override
	public byte[] generateSessionKeysForSecureMessaging(byte[] randA,
			byte[] randB) {
		this.logDebug(decode(33, '\u7337',  430).intern());
		byte[] keydata = CustomModules.getUtility().append(new byte[][] {
				Arrays.copyOfRange(randA, 0, 2),
				CustomModules.getUtility().xor(Arrays.copyOfRange(randA, 2, 8),
						Arrays.copyOfRange(randB, 0, 6)),
				Arrays.copyOfRange(randB, 6, 16),
				Arrays.copyOfRange(randA, 8, 16) }

		);
		byte[] keydata_1 = CustomModules.getUtility().append(new byte[][] {
				{ 0x00, 0x01, 0x00, (byte) 0x80 }, keydata, { (byte) 0x96, 0x69 } }

		);
		this.logDebug(decode(16, '\u0000',  463).intern()
				+ CustomModules.getUtility().byteToHexString(keydata_1));
		Lrp_CMAC lrpCMAC = new Lrp_CMAC(this.authKey, 0);
		byte[] bnewKey = lrpCMAC.doMac(keydata_1);
		return bnewKey;
	}

	private byte[] lrpDecrypt(byte[] encBytes) {
		byte[] ivBytes = new byte[4];
		Arrays.fill(ivBytes, (byte) 0x00);
		Lrp_LRICB lrpDec = new Lrp_LRICB(this.sessionAuthenticationMasterKey, 1);
		byte[] plainData = null;
		try {
			plainData = lrpDec.doDec(ivBytes, 8, encBytes, false);
		} catch (Exception paddingEx) {
			this.logDebug(decode(24, '\uc831',  479).intern()
					+ paddingEx.getMessage());
			throw new com.ralvelor.nfclib.exceptions.SecurityException(paddingEx);
		}
		return plainData;
	}

	LRPSecureMessagingTypeInitializer setNonFirstAuthentication(
			boolean isNonFirstAuthentication) {
		this.isNonFirstAuthentication = isNonFirstAuthentication;
		return this;
	}

	private void logInfo(String pInfo) {
		this.mLogger.log(ILogger.LogLevel.INFO, decode(33, '\u8144',  503).intern(), pInfo);
	}

	private void logError(String pError) {
		this.mLogger.log(ILogger.LogLevel.ERROR, decode(33, '\u8144',  503).intern(), pError);
	}

	private void logWarning(String pWarn) {
		this.mLogger.log(ILogger.LogLevel.WARNING, decode(33, '\u8144',  503).intern(), pWarn);
	}

	private void logDebug(String pDebug) {
		// Debug logging is disabled.
	}


}
