package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.util.Arrays;

public class ISOCommands {
    	
  	private final CustomModules customModules;
	
	private final ICryptoGram cryptoGram;
	private byte[] sessionKey = null;
	
	public boolean isAuthenticated;
	public String TAG;
	
	public boolean isSecureMessagingEnagled;
	
 
	
	
	public ISOCommands(CustomModules customModules) {
		this.customModules = customModules;
		this.cryptoGram = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
	}
	
	
	/**
	 * Selects an application by its identifier with an ISO SELECT command.
	 * 
	 * Errors issued by the PICC are converted to PICCException.
	 * 
	 * @param appId
	 *            Application ID of application to be selected.
	 * 
	 */
	public void isoSelect(byte[] appId) {

		if (appId == null || appId.length == 0) {
			throw new UsageException(decryptString(47, 0, (char) 0x0000));
		}

		byte[] sel = { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) appId.length };

		byte[] cmd = CustomModules.getUtility().append(new byte[][] {
				sel, appId,
				{ 0x00 } });

		byte[] resp = transceive(cmd);

		if (resp == null || resp.length < 2 || !isSuccess(resp)) {
			throw new PICCException(decryptString(28, 47, (char) 0x0000));
		} else {
			return;
		}
	}
	
	/**
	 * 
	 * Selects the application and starts the authentication of the reader
	 * with the PICC application
	 * 
	 * @param appId
	 *            - ID of the application
	 * @param keyData
	 *            - KeyData to be presented for authentication
	 * @return
	 * 		the random data of the first response xored with the decrypted
	 *         random data, or null when no key data is given and only the
	 *         plain select is done; errors are thrown as exceptions
	 */
	public byte[] isoSelect(final byte[] appId, final IKeyData keyData) {

		if (appId == null || (appId.length == 0) ) {
			throw new UsageException(decryptString(47, 0, (char) 0x0000));
		}
		
		if(keyData == null) {
			isoSelect(appId);
			return null;
		}

		byte[] sel = { 0x00, (byte) 0xA4, 0x04, 0x00, (byte) appId.length };

		byte[] cmd = CustomModules.getUtility().append(new byte[][] {
				sel, appId,
				{ 0x00 } });


		byte[] resp = transceive(cmd);
		if (resp == null || resp.length < 2) {
			throw new PICCException(decryptString(28, 47, (char) 0x0000));
		}

		if (isSuccess(resp)) {
			/* Build the session data from the response */
			{
				final byte[] rndA = Arrays.copyOfRange(resp, 4, 0x14);
				final byte[] encRndB = Arrays.copyOfRange(resp, 20, 36);
				final byte[] rndB = cryptoGram.decrypt(keyData,
						new byte[16], encRndB);
				final byte[] rotRndB = CustomModules.getUtility().xor(rndB, rndA);
				sessionKey = CustomModules.getUtility().append(new byte[][] {
						rndA, rotRndB });
				return rotRndB;
			}
		} else {
			throw new PICCException(
					new StringBuilder().append(decryptString(11, 75, (char) 0x440b))
							.append(ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(resp[0]))).append(resp[0])
							.toString());
		}
	}
	
	private byte[] transceive(byte[] cmd) {
		return customModules.getTransceive().apduExchange(cmd);
	}
	

	/**
	 * Sends the CMAC of the data kept by isoSelect with a key data as an
	 * EXTERNAL AUTHENTICATE command; a failure status of the PICC is thrown
	 * as PICCException
	 * 
	 * @param keyData
	 *            key used for the CMAC
	 */
	public void isoExternalAuthenticate(final IKeyData keyData) {
		{
			{
				if (keyData == null) {
					throw new UsageException(decryptString(37, 86, (char) 0x0000));
				}

				if (sessionKey == null) {
					throw new UsageException(decryptString(27, 123, (char) 0xd9f2));
				}

				/* 
				 * Authentication
				 */
				byte[] extAuthCmd = { (byte) 0x00, (byte) 0x82, (byte) 0x00,
						(byte) 0x00, (byte) 0x08 };

				byte[] myRndMac = cryptoGram.getCMAC(keyData, sessionKey);
				myRndMac = extractOddBytes(myRndMac); 

				byte[] extAuth = CustomModules.getUtility().append(new byte[][] {
						extAuthCmd, myRndMac, });
				
				byte[] resp = transceive(extAuth);
				if (resp == null || resp.length < 2) {
					throw new PICCException(decryptString(28, 47, (char) 0x0000));
				}

				if (!isSuccess(resp)) {
					throw new PICCException(
							new StringBuilder().append(decryptString(11, 75, (char) 0x440b))
									.append(ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(resp[resp.length - 2])))
									.toString());
				}

			}
			return;
		}
	}


	
	private static boolean isSuccess(byte[] resp) {
		boolean a1 = resp[resp.length - 2] == (byte) 0x90,
				a2 = resp[resp.length - 1] == (byte) 0x00;

		boolean a = a1 && a2;

		return a;

	}
	
	/**
	 * Takes the bytes at the odd indexes 1 to 15
	 * 
	 * @param res
	 *            produced after applying crypto to the data
	 * @return every second byte
	 */
	private static byte[] extractOddBytes(byte[] res) {
		int fToffset = 1;
		for (int fTcount = 0; fToffset < (2 * 8); fToffset += 2) {
			res[fTcount++] = res[fToffset];
		}

		byte[] dest2 = Arrays.copyOfRange(res, 0, 8);
		return dest2;
	}
	
	private static char[] encodedChars = {};
	private static long xorKey = 1459053222915004024L;
	
	private static String decryptString(int length, int c, char xor) {
		char[] ders = new char[length];
		
		for (int i = 0; i < length; i++) {
			ders[i] = (char) (encodedChars[c + i] ^ (i * xorKey) ^ xor);
		}
		
		
		String decString = new String(ders);
		
		return decString.intern();
	}
}
