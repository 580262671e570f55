package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOResponseCodes;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import java.util.Arrays;

abstract class AbstractPlusCommand {
	private static int seqCounter = 0;
	private static int opCounter = 1;
	private byte[] macBuffer;
	boolean sessionBroken;
	
	final CustomModules reader;
	final ICryptoGram cipher;
	final ICryptoGram altCipher;
	
	private IPlus.SubType subType;
	private int pendingState;
	private byte[] chainBuffer;
	
	byte[] tiValue;
	
	private final byte[] keyA;
	
	private final byte[] keyB;
	
	IKeyData keyData;
	
	IKeyData sessionKey;
	
	int readCounter;
	
	int writeCounter;
	
	public byte[] read(IPlusSL3.ReadMode readMode, int address)  {
		{
			opCounter = (seqCounter + 123) % 128;
			if ((seqCounter + 123) % 2 == 0) {
				// integrity trap: dereferencing null throws a NullPointerException
				int trap = ((Object[]) null).length;
			}
			if (sessionBroken) {
				AnalyticsTracker.getInstance().sendEvent(
						decodeString(61, '\uc854', 2507).intern());
			} else if (subType == IPlus.SubType.PLUS_X) {
				opCounter = (seqCounter + 81) % 128;
				AnalyticsTracker.getInstance().sendEvent(
						decodeString(59, '\0', 2568).intern());
			} else {
				if ((subType == IPlus.SubType.PLUS_S)) {
					seqCounter = (opCounter + 97) % 128;
					AnalyticsTracker.getInstance().sendEvent(
							decodeString(59, '\0', 2627).intern());
				} else {
					AnalyticsTracker.getInstance().sendEvent(
							decodeString(61, '\0', 2686).intern());
				}
			}
		}
		if ((readMode == null)) {
			throw new UsageException(decodeString(30, '\u4bf2', 2747).intern());
		}
		return exchangeReadCommand(readMode, address, (byte) 1);
	}

	private byte[] exchangeReadCommand(IPlusSL3.ReadMode readMode, int address, byte length) {
		String CV = decodeString(12, '\0', 0).intern();
		reader.getLogger().log(ILogger.LogLevel.DEBUG, CV,
				decodeString(14, '\u3d2d', 2777).intern() + readMode.toString()
						+ decodeString(10, '\u251e', 2791).intern() + address
						+ decodeString(12, '\0', 2801).intern() + length);
		byte command;
		boolean mac1, ciph1, updateTi;
		byte[] apduResponse = null;
		byte[] readBuffer = new byte[10];
		byte[] sealedCommand = new byte[16];
		byte[] ctrBlock = new byte[10];
		byte[] readCnt = CustomModules.getUtility()
				.intToBytes(readCounter, 2);
		byte[] writeCnt = CustomModules.getUtility()
				.intToBytes(writeCounter, 2);
		// mac1: MAC on command, ciph1: encrypted data, updateTi: MAC on response
		switch (readMode) {
		case Encryption:
			command = (byte) 0x31;
			mac1 = true;
			ciph1 = true;
			updateTi = true;
			break;
		case MAC:
			command = (byte) 0x35;
			mac1 = false;
			ciph1 = true;
			updateTi = true;
			break;
		case Encryption_ECC:
			command = (byte) 0x30;
			mac1 = true;
			ciph1 = true;
			updateTi = false;
			break;
		case MAC_ECC:
			command = (byte) 0x34;
			mac1 = false;
			ciph1 = true;
			updateTi = false;
			break;
		case Encryption_Plain:
			command = (byte) 0x33;
			mac1 = true;
			ciph1 = false;
			updateTi = true;
			break;
		case MAC_Plain:
			command = (byte) 0x37;
			mac1 = false;
			ciph1 = false;
			updateTi = true;
			break;
		case Encryption_ECC_Plain:
			command = (byte) 0x32;
			mac1 = true;
			ciph1 = false;
			updateTi = false;
			break;
		case MAC_ECC_Plain:
			command = (byte) 0x36;
			mac1 = false;
			ciph1 = false;
			updateTi = false;
			break;
		default:
			throw new UsageException(decodeString(74, '\0', 2813)
					.intern());
		}
		byte[] apduCmd = CustomModules.getUtility()
				.intToBytes(address, 2);
		if (mac1 != false) {
			if (tiValue == null) {
				throw new UsageException(decodeString(49, '\u6f1d',
						2887).intern());
			}
			readBuffer[0] = command;
			readBuffer[1] = readCnt[0];
			readBuffer[2] = readCnt[1];
			readBuffer[3] = tiValue[0];
			readBuffer[4] = tiValue[1];
			readBuffer[5] = tiValue[2];
			readBuffer[6] = tiValue[3];
			readBuffer[7] = apduCmd[0];
			readBuffer[8] = apduCmd[1];
			readBuffer[9] = length;
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(17, '\0', 2936)
									.intern()
									+ CustomModules.getUtility()
											.dumpBytes(readBuffer));
			Arrays.fill(macBuffer, (byte) 0x00);
			byte[] macOut = cipher.getCMAC(keyData, readBuffer);
			macOut = truncateMac(macOut);
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(22, '\udd9f', 2953)
									.intern()
									+ CustomModules.getUtility()
											.dumpBytes(macOut));
			sealedCommand = new byte[12];
			sealedCommand[0] = command;
			sealedCommand[1] = apduCmd[0];
			sealedCommand[2] = apduCmd[1];
			sealedCommand[3] = length;
			System.arraycopy(macOut, 0, sealedCommand, 4, macOut.length);
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(15, '\0', 1788)
									.intern()
									+ CustomModules.getUtility()
											.dumpBytes(sealedCommand));
			apduResponse = transceive(sealedCommand);
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(21, '\0', 2975)
									.intern()
									+ CustomModules.getUtility()
											.dumpBytes(apduResponse));
			if (apduResponse != null) {
				opCounter = (seqCounter + 109) % 128;
			}
			if ((apduResponse == null) || (apduResponse.length == 0)) {
				throw new PICCException(decodeString(28, '\u95fe', 1820)
						.intern());
			}
			if (apduResponse[0] != (byte) 0x90) {
				throw new PICCException(decodeString(11, '\u4b29', 1848)
						.intern()
						+ ISOResponseCodes.sNativeRespStatus
								.get(apduResponse[0]));
			}
		} else {
			sealedCommand = new byte[] {};
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(16, '\0', 2996).intern()
									+ CustomModules.getUtility()
											.dumpBytes(sealedCommand));
			apduResponse = transceive(sealedCommand);
			if ((apduResponse == null)
					|| (apduResponse.length == 0)) {
				throw new PICCException(decodeString(28, '\u95fe', 1820)
						.intern());
			}
			if (apduResponse[0] != (byte) 0x90) {
				throw new PICCException(decodeString(11, '\u4b29', 1848)
						.intern()
						+ ISOResponseCodes.sNativeRespStatus
								.get(apduResponse[0]));
			}
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(49, '\0', 3012)
									.intern()
									+ CustomModules.getUtility()
											.dumpBytes(apduResponse));
		}
		++readCounter;
		reader.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						CV,
						decodeString(21, '\0', 3061)
								.intern() + readCounter);
		readCnt = CustomModules.getUtility()
				.intToBytes(readCounter, 2);
		ctrBlock[0] = apduResponse[0];
		ctrBlock[1] = readCnt[0];
		ctrBlock[2] = readCnt[1];
		ctrBlock[3] = tiValue[0];
		ctrBlock[4] = tiValue[1];
		ctrBlock[5] = tiValue[2];
		ctrBlock[6] = tiValue[3];
		ctrBlock[7] = apduCmd[0];
		ctrBlock[8] = apduCmd[1];
		ctrBlock[9] = length;
		if (ciph1 != false) {
			byte[] sessionVector = buildSessionBlock(writeCnt,
					readCnt, false);
			sealedCommand = sessionVector;
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(10, '\u57f7', 3082)
									.intern()
									+ CustomModules.getUtility()
											.dumpBytes(sealedCommand));
		}
		Arrays.fill(macBuffer, (byte) 0x00);
		byte[] result;
		byte[] macOutput;
		// chainBuffer collects the MAC input of all responses since the last verified response MAC
		if (updateTi) {
			byte[] txnData;
			txnData = Arrays.copyOfRange(apduResponse, 1,
					apduResponse.length - 8);
			if (pendingState > 0) {
				pendingState = 0;
				chainBuffer = Arrays.copyOfRange(ctrBlock, 0,
						ctrBlock.length - 3);
				seqCounter = (opCounter + 79) % 128;
			}
			if ((chainBuffer == null)) {
				chainBuffer = Arrays.copyOfRange(ctrBlock, 0,
						ctrBlock.length - 3);
			}
			{
				byte[] fullBlock = (CustomModules.getUtility()
						.append(new byte[][] { ctrBlock, txnData }));
				byte[] cmacChain = Arrays.copyOfRange(fullBlock,
						ctrBlock.length - 3, fullBlock.length);
				chainBuffer = (CustomModules.getUtility()
						.append(new byte[][] { chainBuffer, cmacChain }));
			}

			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(23, '\0',
									3117).intern()
									+ CustomModules
											.getUtility()
											.dumpBytes(
													txnData));
			byte[] respMac = Arrays.copyOfRange(apduResponse,
					apduResponse.length - 8, apduResponse.length);
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(15, '\u49fe', 3140)
									.intern()
									+ CustomModules.getUtility()
											.dumpBytes(respMac));
			byte[] cmacJoin = Arrays.copyOfRange(ctrBlock, 0,
					ctrBlock.length - 3);
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(24, '\ue44e', 3155)
									.intern()
									+ CustomModules
											.getUtility()
											.dumpBytes(
													CustomModules
															.getUtility()
															.append(new byte[][] {
																	cmacJoin,
																	txnData })));
			macOutput = cipher.getCMAC(keyData, chainBuffer);
			macOutput = truncateMac(macOutput);
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(29, '\u50d8',
									3179).intern()
									+ CustomModules
											.getUtility()
											.dumpBytes(macOutput));
			if (!Arrays.equals(respMac, macOutput)) {
				throw new SecurityException(decodeString(13, '\0',
						3208).intern());
			}
			reader.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							CV,
							decodeString(13, '\0',
									3221).intern());
			chainBuffer = null;
			if (ciph1 != false) {
				reader.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								CV,
								decodeString(25, '\uecac',
										3092).intern()
										+ CustomModules
												.getUtility()
												.dumpBytes(sealedCommand));
				result = altCipher.decrypt(sessionKey,
						sealedCommand, txnData);
				reader.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								CV,
								decodeString(25, '\uecac', 3092)
										.intern()
										+ CustomModules
												.getUtility()
												.dumpBytes(result));
			} else {
				result = Arrays.copyOfRange(apduResponse, 1,
						apduResponse.length - 8);
			}
		} else {
			byte[] txnData = Arrays.copyOfRange(apduResponse, 1,
					apduResponse.length);
			if (pendingState > 0 || chainBuffer == null) {
				pendingState = 0;
				chainBuffer = Arrays.copyOfRange(ctrBlock, 0,
						ctrBlock.length - 3);
			}
			{
				byte[] cmacChain = Arrays.copyOfRange(ctrBlock,
						ctrBlock.length - 3, ctrBlock.length);
				chainBuffer = CustomModules.getUtility()
						.append(new byte[][] { chainBuffer, cmacChain, txnData });
			}

			if (ciph1 != false) {
				result = altCipher.decrypt(sessionKey,
						sealedCommand, txnData);
				reader.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								CV,
								decodeString(25, '\uecac', 3092)
										.intern()
										+ CustomModules
												.getUtility()
												.dumpBytes(result));
			} else {
				result = Arrays.copyOfRange(apduResponse, 1,
						apduResponse.length);
			}
		}
		return result;
	}

	byte[] buildSessionBlock(byte[] writeCnt, byte[] readCnt, boolean writeMode){
		seqCounter = (opCounter + 57) % 128;
		byte[] ctr = new byte[16];
		System.arraycopy(readCnt, 0, ctr, 0, 2);
		System.arraycopy(writeCnt, 0, ctr, 2, 2);
		System.arraycopy(readCnt, 0, ctr, 4, 2);
		System.arraycopy(writeCnt, 0, ctr, 6, 2);
		System.arraycopy(readCnt, 0, ctr, 8, 2);
		System.arraycopy(writeCnt, 0, ctr, 10, 2);
		System.arraycopy(tiValue, 0, ctr, 12, 4);
		{
			seqCounter = (opCounter + 15) % 128;
			if ((opCounter + 15) % 2 != 0) {
				// integrity trap: division by zero throws an ArithmeticException
				int trap = 30 / 0;
			}
		}
		return ctr;
	}

	public com.ralvelor.nfclib.plus.ValueBlockInfo readValue(IPlusSL3.ReadMode readMode, int address) {
		if (sessionBroken) {
			AnalyticsTracker.getInstance().sendEvent(
					decodeString(63, '\0', 3234).intern());
			seqCounter = (opCounter + 15) % 128;
		} else if ((subType == IPlus.SubType.PLUS_X)) {
			opCounter = (seqCounter + 115) % 128;
			if ((seqCounter + 115) % 2 == 0) {
				AnalyticsTracker.getInstance().sendEvent(
						decodeString(77, '\ue8e3', 20250)
								.intern());
			} else {
				AnalyticsTracker.getInstance().sendEvent(
						decodeString(61, '\ue8e3', 3297)
								.intern());
			}
		} else if (subType != IPlus.SubType.PLUS_S) {
			AnalyticsTracker.getInstance().sendEvent(
					decodeString(63, '\uf836', 3419)
							.intern());
		} else {
			AnalyticsTracker.getInstance().sendEvent(
					decodeString(61, '\u5ad3', 3358)
							.intern());
		}
		if ((readMode == null)) {
			throw new UsageException(decodeString(31, '\0', 485).intern());
		}
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
				decodeString(25, '\u7373', 3482).intern() + readMode
						+ decodeString(10, '\u251e', 2791).intern() + address);
		byte[] response = read(readMode, address);
		byte[] measured ;
		if ((isValidValueBlock(response))) {
			measured =  Arrays.copyOfRange(response, 0,
					4);
			byte extraKey = response[12];
			reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
					decodeString(13, '\0', 3507).intern()
							+ CustomModules.getUtility().byteToHexString(
									measured));
			return new ValueBlockInfo(CustomModules.getUtility()
					.bytesToInt(measured), extraKey);
		}
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
				decodeString(29, '\udb1e', 3520).intern());
		opCounter = (seqCounter + 105) % 128;
		return null;
	}

	// Value block layout: the 4-byte value stored plain, inverted and plain again,
	// followed by the address byte stored plain, inverted, plain, inverted.
	private boolean isValidValueBlock(byte[] response) {
		reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
				decodeString(15, '\0', 3549).intern()
						+ CustomModules.getUtility().byteToHexString(
								response));

		if ((response.length < 2)) {
			return false;
		}
		if (((response[0] & 255) == (response[8] & 255))
				&& ((response[1] & 255) == (response[9] & 255))
				&& ((response[2] & 255) == (response[10] & 255))) {
			int counter = seqCounter;
			opCounter = (counter + 65) % 128;
			boolean thirdMatches = ((counter + 65) % 2 != 0)
					? ((response[3] & 255) == (response[11] & 255))
					: ((short) (response[3] ^ 0x5254) == (short) (response[93] ^ 0x1d1a));
			if (thirdMatches
					&& ((response[4] & 255) == (255 ^ (response[0] & 255)))
					&& ((response[5] & 255) == (255 ^ (response[1] & 255)))
					&& ((response[6] & 255) == (255 ^ (response[2] & 255)))
					&& ((response[7] & 255) == (255 ^ (response[3] & 255)))) {
				opCounter = (counter + 97) % 128;
				boolean a = ((counter + 97) % 2 == 0)
						? ((short) (response[10] ^ 0x38ce) == (short) (response[71] | 0x6344))
						: ((response[12] & 255) == (response[14] & 255));
				if (a
						&& ((response[13] & 255) == (response[15] & 255))
						&& ((response[12] & 255) == (255 ^ (response[13] & 255)))) {
					return true;
				}
			}
		}
		opCounter = (seqCounter + 73) % 128;
		if ((seqCounter + 73) % 2 == 0) {
			// integrity trap: calling a method on null throws a NullPointerException
			((AbstractPlusCommand) null).baseHashCode();
		}
		return false;
	}
	
	public void resetAuth() {
		byte[] cmd = new byte[1];
		seqCounter = (opCounter + 29) % 128;
		cmd[0] = (byte) 0x78;

		byte[] response = transceive(cmd);
		tiValue = null;
		macBuffer = null;
		readCounter = 0;
		writeCounter = 0;
		if (response != null) {
			if (response.length != 0) {
				if (response[0] != (byte) 0x90) {
					throw new PICCException(
							decodeString(11, '\u4b29', 1848).intern()
									+ ISOResponseCodes.sNativeRespStatus
											.get(response[0]));
				} else {
					reader.getLogger().log(
							ILogger.LogLevel.DEBUG,
							decodeString(12, '\0', 0).intern(),
							decodeString(12, '\u4db0', 3564).intern()
									+ CustomModules.getUtility()
											.byteToHexString(response));
				}
			} else {
				throw new PICCException(decodeString(28, '\u95fe', 1820)
						.intern());
			}
		} else {
			throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
		}
		seqCounter = (opCounter + 57) % 128;

	}
}
