/*
 * Sends ICODE tag commands through the inherited sendCommand helpers and returns the tag's reply
 * where the interface asks for one. The commands cover setting, writing and locking the EAS/AFI,
 * destroy and privacy passwords, writing the EAS id, the EAS alarm and the inventory page reads.
 * The deprecated password overloads build their own request data and always send the flag byte
 * 0x20. The overloads that take modeFlag pass the caller's flag to writeWithHeader or
 * writePasswordWithHeader, or check it with ApduValidator before sending. Methods first log their
 * arguments at DEBUG level, using text produced by decodeString. Two static counters are shared by
 * every instance and by decodeString.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Common ICODE commands for password handling, EAS and inventory page reads.
 */
abstract class ICodeCommandBase extends ICodeBase implements IICodeLCommon {

	/**
	 * Passes the module to ICodeBase; the customModules field used for logging in the methods
	 * below is inherited from there.
	 */
	ICodeCommandBase(CustomModules module) {
		super(module);

	}
/*
Set the EAS/AFI Password.*/
	@Override
	@Deprecated
	public void setPasswordEASAFI(byte[] keyData) {
			// The raw key bytes go into the debug log through the utility's dumpBytes before any
			// request is built.
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(31, '\u4958', 12).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.toString());
		// The data is one selector byte followed by the key, so a 4-byte key gives {0x10, k0, k1,
		// k2, k3}. The selector 0x10 marks the EAS/AFI password, 0x08 the destroy password and
		// 0x04 the privacy password. A null keyData throws a NullPointerException here at the
		// latest.
		byte[] dataBuf = new byte[keyData.length + 1];
		dataBuf[0] = 0x10;
		System.arraycopy(keyData, 0, dataBuf, 1, keyData.length);

		// (byte) -0x4d is 0xB3 unsigned. The set-password methods all use this one code and differ
		// only in the selector byte.
		sendCommand((byte) -0x4d, (byte) 0x20, dataBuf);
		int counter = valueCounter + 65;
		tagCounter = counter % 128;
		if (counter % 2 == 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}
/*
Set the EAS/AFI Password.*/
	@Override
	public void setPasswordEASAFI(byte[] keyData, byte modeFlag) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(31, '\u4958', 12).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.append(decodeString(8, '\ub5b8', 43).intern())
						.append(modeFlag).toString());
		// The selector 0x10 is passed as the header, and the caller's flag byte takes the place of
		// the fixed 0x20.
		writeWithHeader((byte) 0x10, keyData, modeFlag);
		int counter = tagCounter + 79;
		valueCounter = counter % 128;
	}
/*
Set the Destroy Password */
	@Override
	@Deprecated
	public void setPasswordDestroy(byte[] keyData) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(32, '\u43f9', 51).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.toString());

		byte[] dataBuf = new byte[keyData.length + 1];
		// The selector 0x08 goes in front of the key in place of 0x10, so the same 0xB3 request
		// sets the destroy password.
		dataBuf[0] = 0x08;
		System.arraycopy(keyData, 0, dataBuf, 1, keyData.length);

		sendCommand((byte) -0x4d, (byte) 0x20, dataBuf);
		int counter = valueCounter + 67;
		tagCounter = counter % 128;
	}
/*
Set the Destroy Password */
	@Override
	public void setPasswordDestroy(byte[] keyData, byte modeFlag) {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(32, '\u43f9', 51).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.append(decodeString(8, '\ub5b8', 43).intern())
						.append(modeFlag).toString());

		// This overload uses the same writeWithHeader path as the EAS/AFI setter, with the destroy
		// selector 0x08.
		writeWithHeader((byte) 0x08, keyData, modeFlag);
		int counter = valueCounter + 23;
		tagCounter = counter % 128;
		if (counter % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}
/*
Set the Password to provide Privacy on the ICODE tag*/
	@Override
	@Deprecated
	public void setPasswordPrivacy(byte[] keyData) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(12, '\u2713', 0).intern(), 
				new StringBuilder()
						.append(decodeString(32, '\0', 83).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.toString());

		byte[] dataBuf = new byte[keyData.length + 1];
		// The selector 0x04 marks the privacy password; the rest of the buffer is the key copied
		// from index 1 on.
		dataBuf[0] = 0x04;
		System.arraycopy(keyData, 0, dataBuf, 1, keyData.length);

		sendCommand((byte) -0x4d, (byte) 0x20, dataBuf);
		int counter = tagCounter + 51;
		valueCounter = counter % 128;
	}
/*
Set the Password to provide Privacy on the ICODE tag*/
	@Override
	public void setPasswordPrivacy(byte[] keyData, byte modeFlag) {
            
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(32, '\0', 83).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.append(decodeString(7, '\0', 115).intern())
						.append(modeFlag).toString());

		// The privacy selector 0x04 is the header; modeFlag is passed through unchanged.
		writeWithHeader((byte) 0x04, keyData, modeFlag);
		int counter = valueCounter + 77;
		tagCounter = counter % 128;
	}
/*
Write the Password to provide EAS/AFI Protection on the ICODE tag*/
	@Override
	@Deprecated
	public void writePasswordEASAFI(byte[] keyData) {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(30, '\0', 122).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.toString());

		// The buffer layout is the same as the set methods use, with selector 0x10 first and then
		// the key.
		byte[] dataBuf = new byte[keyData.length + 1];
		dataBuf[0] = 0x10;
		System.arraycopy(keyData, 0, dataBuf, 1, keyData.length);

		// (byte) -0x4c is 0xB4 unsigned, the code shared by the write-password methods. The set
		// methods use 0xB3 instead.
		sendCommand((byte) -0x4c, (byte) 0x20, dataBuf);
		int counter = valueCounter + 21;
		tagCounter = counter % 128;
	}
/*
Write the Password to provide EAS/AFI Protection on the ICODE tag*/
	@Override
	public void writePasswordEASAFI(byte[] keyData, byte modeFlag) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(30, '\0', 122).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.append(decodeString(7, '\0', 115).intern())
						.append(modeFlag).toString());

		// The write overloads call writePasswordWithHeader, while the set overloads call
		// writeWithHeader. Keep that pairing when changing either family.
		writePasswordWithHeader((byte) 0x10, keyData, modeFlag);
		int counter = valueCounter + 9;
		tagCounter = counter % 128;
		if (counter % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}
/*
Write the Password to provide Destroy on the ICODE tag*/
	@Override
	@Deprecated
	public void writePasswordDestroy(byte[] keyData) {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(31, '\0', 152).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.toString());

		byte[] dataBuf = new byte[keyData.length + 1];
		dataBuf[0] = 0x08;
		System.arraycopy(keyData, 0, dataBuf, 1, keyData.length);

		// Destroy selector 0x08 with command 0xB4 and the fixed flag byte 0x20.
		sendCommand((byte) -0x4c, (byte) 0x20, dataBuf);
		int counter = valueCounter + 19;
		tagCounter = counter % 128;
		if (counter % 2 == 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}
/*
Write the Password to provide Destroy on the ICODE tag*/
	@Override
	public void writePasswordDestroy(byte[] keyData, byte modeFlag) {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(31, '\0', 152).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.append(decodeString(7, '\0', 115).intern())
						.append(modeFlag).toString());

		// writePasswordWithHeader receives the destroy selector 0x08 and the caller's flag.
		writePasswordWithHeader((byte) 0x08, keyData, modeFlag);
		int counter = tagCounter + 101;
		valueCounter = counter % 128;
		if (counter % 2 != 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}
/*
Write the Password to provide Privacy on the ICODE tag*/
	@Override
	@Deprecated
	public void writePasswordPrivacy(byte[] keyData) {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(31, '\0', 183).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.toString());

		byte[] dataBuf = new byte[keyData.length + 1];
		// Privacy selector 0x04 leads the key for the 0xB4 write.
		dataBuf[0] = 0x04;
		System.arraycopy(keyData, 0, dataBuf, 1, keyData.length);

		sendCommand((byte) -0x4c, (byte) 0x20, dataBuf);
		int counter = tagCounter + 43;
		valueCounter = counter % 128;
	}
/*
Write the Password to provide Privacy on the ICODE tag*/
	@Override
	public void writePasswordPrivacy(byte[] keyData, byte modeFlag) {

			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(31, '\0', 183).intern())
						.append(CustomModules.getUtility().dumpBytes(keyData))
						.append(decodeString(7, '\0', 115).intern())
						.append(modeFlag).toString());

		// writePasswordWithHeader receives the privacy selector 0x04 and the caller's flag.
		writePasswordWithHeader((byte) 0x04, keyData, modeFlag);
		int counter = tagCounter + 95;
		valueCounter = counter % 128;
		if (counter % 2 != 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}
/*
This command sets the EAS Id bits on the ICODE tag
 */
	@Override
	@Deprecated
	public byte[] writeEASId(byte[] easIdData) {
		byte[] response = null;
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString(12, '\u2713', 0).intern(), 
				new StringBuilder()
						.append(decodeString(18, '\u646b', 214).intern())
						.append(CustomModules.getUtility().dumpBytes(easIdData))
						.toString());
		// easIdData is sent unchanged as the request data, with code 0xA7 ((byte) -0x59) and flag
		// byte 0x20, and the tag's reply is returned as is. This overload does not validate
		// anything.
		response = sendCommand((byte) -0x59, (byte) 0x20, easIdData);
		int counter = valueCounter + 55;
		tagCounter = counter % 128;
		return response;
	}
/*
This command sets the EAS Id bits on the ICODE tag
 */
	@Override
	public byte[] writeEASId(byte[] easIdData, byte modeFlag) {
		byte[] response = null;
		
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(12, '\u2713', 0).intern(),
				new StringBuilder()
						.append(decodeString(18, '\u646b', 214).intern())
						.append(CustomModules.getUtility().dumpBytes(easIdData))
						.append(decodeString(8, '\ub5b8', 43).intern())
						.append(modeFlag).toString());

		// The flag byte is validated before it is used as the request flags. Whatever
		// ApduValidator rejects stops the request before anything is sent.
		ApduValidator.validateFlags(modeFlag);

		response = sendCommand((byte) -0x59, modeFlag, easIdData);
		int counter = tagCounter + 37;
		valueCounter = counter % 128;
		return response;
	}
/*
Executes an Inventory Page Read command.
powerMode is sent as the request flags; when its bit 0x10 is set, flags is
sent first. When inventoryFlags is positive it is sent followed by UID.
blockOffSet and blockTerminate close the request data.
 */
	@Override
	public byte[] inventoryPageRead(byte powerMode, byte flags, byte blockOffSet,
			byte blockTerminate, byte inventoryFlags, byte[] UID) {
		byte[] OutData = null;

                            customModules.getLogger().log(ILogger.LogLevel.DEBUG,
                                    decodeString(12, '\u2713', 0).intern(),
                                    new StringBuilder()
                                                    .append(decodeString(25, '\u0cb5', 232).intern())
                                                    .append(powerMode)
                                                    .append(decodeString(5, '\u9607', 257).intern())
                                                    .append(flags)
                                                    .append(decodeString(14, '\0', 262).intern())
                                                    .append(blockOffSet)
                                                    .append(decodeString(12, '\u6354', 276).intern())
                                                    .append(blockTerminate)
                                                    .append(decodeString(12, '孕', 288).intern())
                                                    .append(inventoryFlags)
                                                    .append(decodeString(11, '\0', 300).intern())
                                                    .append(CustomModules.getUtility().dumpBytes(UID))
                                                    .toString());
            // powerMode is checked twice, once as inventory flags and once as request flags,
            // because it is sent as the request flags of the 0xB0 command.
            ApduValidator.validateInventoryFlags(powerMode);
            ApduValidator.validateFlags(powerMode);

            boolean addUid = false;
            if ((0x10 & powerMode) != 0x00) {
                    int counter = tagCounter + 113;
                    valueCounter = counter % 128;
                    if (counter % 2 == 0) {
                            addUid = true;
                    }
            }

            int uidSize = 0;
            if (UID != null) {
                    uidSize = UID.length;
            }

            int inSize;
            if (addUid) {
                    // The buffer holds the optional leading flags byte, the inventoryFlags byte
                    // and the UID. With an 8-byte UID that is 10 bytes when flags is included and
                    // 9 bytes otherwise.
                    inSize = uidSize + 2;
            } else {
                    inSize = uidSize + 1;
                    int counter = tagCounter + 23;
                    valueCounter = counter % 128;
            }

            byte[] inData = new byte[inSize];

            int copyPos = 0;

            if (addUid) {
                    inData[0] = flags;
                    copyPos = 1;
            }

            // inventoryFlags is a signed byte, so values 0x80 to 0xFF are negative and skip this
            // branch, as does 0. In that case the slots reserved for it and the UID stay zero and
            // are still sent.
            if (inventoryFlags > 0) {

                    inData[copyPos] = inventoryFlags;

                    // If inventoryFlags is positive and UID is null, System.arraycopy throws a
                    // NullPointerException.
                    System.arraycopy(UID, 0, inData, copyPos + 1, uidSize);
            }

           // The block offset and terminate bytes always end the request. For example, flags
           // included, inventoryFlags 0x20 and an 8-byte UID give 12 bytes: flags, 0x20, the 8 UID
           // bytes, blockOffSet, blockTerminate.
           byte[] param = { blockOffSet, blockTerminate };
           inData = CustomModules.getUtility().append(new byte[][] { inData, param });
           // (byte) -0x50 is 0xB0 unsigned; powerMode travels as the request flags.
           OutData = sendCommand((byte) -0x50, powerMode,
                            inData);
            int counter = valueCounter + 59;
            tagCounter = counter % 128;
            if (counter % 2 == 0) {
                    int length = ((Object[]) null).length;
            }

            return OutData;
    }
/*
Executes a Fast Inventory Page Read command.
powerMode is sent as the request flags; when its bit 0x10 is set, flags is
sent first. When inventoryFlags is positive it is sent followed by UID.
blockOffSet and blockTerminate close the request data.
 */
	@Override
	public byte[] fastInventoryPageRead(byte powerMode, byte flags,
			byte blockOffSet, byte blockTerminate, byte inventoryFlags,
			byte[] UID) {
		byte[] outData = null;

            customModules.getLogger().log(ILogger.LogLevel.DEBUG,
                 decodeString(12, '\u2713', 0).intern(),
			new StringBuilder()
                       .append(decodeString(31, '\0', 311).intern())
                        .append(powerMode)
                        .append(decodeString(5, '\u9607', 257).intern())
                        .append(flags)
                        .append(decodeString(14, '\0', 262).intern())
                        .append(blockOffSet)
                        .append(decodeString(12, '\u6354', 276).intern())
                        .append(blockTerminate)
                        .append(decodeString(12, '孕', 288).intern())
                        .append(inventoryFlags)
                        .append(decodeString(11, '\0', 300).intern())
                        .append(CustomModules.getUtility().dumpBytes(UID))
                        .toString());

		ApduValidator.validateInventoryFlags(powerMode);
		ApduValidator.validateFlags(powerMode);

		boolean addUid = false;
		// In this method bit 0x10 of powerMode alone decides whether flags leads the data. For
		// example, powerMode 0x16 includes it and 0x06 does not.
		if ((0x10 & powerMode) != 0x00) {
			int counter = tagCounter + 15;
			valueCounter = counter % 128;
			addUid = true;
		}

		int uidSize = 0;
		if (UID != null) {
			uidSize = UID.length;
		}

		// One byte for flags if included, the UID length and one byte for inventoryFlags. An
		// 8-byte UID with flags gives 10 bytes, and the two block bytes are appended below to make
		// 12.
		int inSize = (addUid ? 1 : 0) + uidSize + 1;

		byte[] inData = new byte[inSize];

		int copyPos = 0;

		if (addUid) {
			int counter = tagCounter + 125;
			valueCounter = counter % 128;
			inData[0] = flags;
			copyPos = 1;
		}

		if (inventoryFlags > 0) {

			inData[copyPos] = inventoryFlags;

			// A null UID with positive inventoryFlags makes this copy throw a
			// NullPointerException. A null UID with inventoryFlags of zero or below leaves one
			// zero byte before the block parameters.
			System.arraycopy(UID, 0, inData, copyPos + 1, uidSize);
		}

		byte[] param = { blockOffSet, blockTerminate };
		inData = CustomModules.getUtility().append(new byte[][] { inData, param });
		// (byte) -0x4f is 0xB1 unsigned; the layout is the same as inventoryPageRead uses for
		// 0xB0.
		outData = sendCommand((byte) -0x4f, powerMode,
				inData);
		int counter = tagCounter + 61;
		valueCounter = counter % 128;
		if (counter % 2 != 0) {
			((ICodeCommandBase) null).superHashCode();
		}

		return outData;

	}
/*
Issues the EAS Alarm command. powerMode and UID are sent only when
flag 0x40 is set; the request is always sent with flag 0x20 added.*/
	@Override
	public byte[] easAlarm(byte flags, byte powerMode, byte[] UID) {
		int counter = tagCounter + 93;
		valueCounter = counter % 128;
		byte[] outData = new byte[0];
		byte[] inData = new byte[0];
		boolean addUid = false;
		// Bit 0x40 of flags decides whether powerMode and UID are sent at all. Without that bit
		// the data stays the empty array from above.
		if ((0x40 & flags) != 0x00) {
			addUid = true;
		}

		if (addUid) {
			valueCounter = (tagCounter + 111) % 128;
			// The utility's append combines the powerMode byte with the UID bytes to form the
			// request data.
			inData = CustomModules.getUtility().append(powerMode, UID);
		}

		// Bit 0x20 is ORed into the caller's flags, so flags 0x42 is sent as 0x62 and 0x02 as
		// 0x22. (byte) -0x5b is 0xA5 unsigned.
		outData = sendCommand((byte) -0x5b, (byte) (flags | 0x20),
				inData);

		return outData;

	}
/*
Lock the EAS/AFI Password on the ICODE tag*/
	@Override
	@Deprecated
	public void lockPasswordEASAFI() {
		int counter = valueCounter + 31;
		tagCounter = counter % 128;

				// (byte) -0x4b is 0xB5 unsigned, the lock code. The single data byte is the same
				// selector 0x10 that the set and write methods put in front of the key.
				sendCommand((byte) -0x4b, (byte) 0x20,
				new byte[] { 0x10 });
		int after = valueCounter + 85;
		tagCounter = after % 128;
	}

	@Override
	public void lockPasswordEASAFI(byte modeFlag) {
		int counter = valueCounter + 1;
		tagCounter = counter % 128;

		if (counter % 2 == 0) {
			ApduValidator.validateFlags(modeFlag);

			sendCommand((byte) 0x0a,
					modeFlag, new byte[]{0x33});
		} else {

			// modeFlag is validated, then sent as the request flags of the 0xB5 lock with the
			// EAS/AFI selector 0x10.
			ApduValidator.validateFlags(modeFlag);

			sendCommand((byte) -0x4b,
					modeFlag, new byte[] { 0x10 });
		}

	}
/*
Lock the Destroy Password on the ICODE tag*/
	@Override
	@Deprecated
	public void lockPasswordDestroy() {
		int counter = valueCounter + 47;
		tagCounter = counter % 128;

		if (counter % 2 != 0) {
			// Sends the 0xB5 lock with the destroy selector 0x08 and the fixed flag byte 0x20.
			sendCommand((byte) -0x4b, (byte) 0x20,
					new byte[] { 0x08 });
		} else {
			byte[] e = new byte[]{};
			e[1] = (byte) 0x41;

			sendCommand((byte) 0x3e,(byte) 0x42, e);
		}
	}
/*
Lock the Destroy Password on the ICODE tag*/
	@Override
	public void lockPasswordDestroy(byte modeFlag) {
		int counter = tagCounter + 1;
		valueCounter = counter % 128;

		if (counter % 2 == 0) {

			ApduValidator.validateFlags(modeFlag);

			// The caller's validated flag replaces 0x20 for the 0xB5 destroy-password lock.
			sendCommand((byte) -0x4b,
					modeFlag, new byte[] { 0x08});
		} else {
			ApduValidator.validateFlags(modeFlag);
			byte[] e = new byte[]{};
			e[1] = (byte) 0x68;

			sendCommand((byte) 0x2e,
					modeFlag, e);
		}

	}
/*
Lock the Privacy Password on the ICODE tag*/
	@Override
	@Deprecated
	public void lockPasswordPrivacy() {
		int counter = tagCounter + 105;
		valueCounter = counter % 128;

		if (counter % 2 != 0) {

			byte[] e = new byte[1];
			e[1] = (byte) 0x05;
			sendCommand((byte) 0x56,(byte) 0x5c, e);
		} else {
			
				// The privacy selector 0x04 with the 0xB5 lock code and flag byte 0x20.
				sendCommand((byte) -0x4b, (byte) 0x20,
				new byte[] { 0x04 });
		}
		int after = tagCounter + 33;
		valueCounter = after % 128;

	}
/*
Lock the Privacy Password on the ICODE tag*/
	@Override
	@Deprecated
	public void lockPasswordPrivacy(byte modeFlag) {
		int counter = valueCounter + 67;
		tagCounter = counter % 128;

			ApduValidator.validateFlags(modeFlag);
			// modeFlag has already been validated at this point; the data is the privacy selector
			// 0x04.
			sendCommand((byte) -0x4b,
					modeFlag, new byte[] { 0x04 });
		int after = valueCounter + 11;
		tagCounter = after % 128;
		if (after % 2 == 0) {
			((ICodeCommandBase) null).superHashCode();
		}
	}

	// Counters stepped by the parity checks in the methods of this class
	private static int tagCounter = 1;
	/**
	 * Both counters are static, so every instance and the static decodeString read and write the
	 * same two values, with no synchronization. Each assignment reduces a non-negative sum modulo
	 * 128, which keeps both values in 0 to 127. For example, valueCounter 0 plus 65 makes
	 * tagCounter 65.
	 */
	private static int valueCounter = 0;

	// Private Decoder Fields------------------------------------------------

	private static char[] keyChars = {};

	private static long keyMask = 5684235919051423930L;

	/**
	 * Builds a string of l characters. Character i is keyChars[offset + i] XORed with keyMask * i
	 * and with xor; the long result is cast to char, which keeps its low 16 bits. Callers pick
	 * separate offset ranges, for example 0, 12 and 43, and intern the result.
	 */
	private static String decodeString(int l, char xor, int offset) {
		char[] out = new char[l];
		int counter = valueCounter + 37;
		tagCounter = counter % 128;
		for (int i = 0; i < l; i++) {
			int step = tagCounter + 27;
			valueCounter = step % 128;
			out[i] = (char) (keyChars[offset + i] ^ (keyMask * i) ^ xor);
		}
		String str = new String(out);
		int check = tagCounter + 87;
		valueCounter = check % 128;
		if (check % 2 != 0) {
			((ICodeCommandBase) null).superHashCode();
		}
		return str;
	}

	/**
	 * Calls hashCode through super, which runs the implementation inherited from ICodeBase and
	 * bypasses any override of hashCode in this class or its subclasses.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
