package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

/**
 * Holds ISO selection and authentication state across calls. Select and read results depend on the
 * mode, session state and file type left by earlier calls.
 */
class DESFireEV1 implements IDESFireEV1 {

	private static int flowCounter;
	private static int apduExchange = 1;
	final CustomModules modulesObj;
	final IUtility mUtility;
	DESFireConstants.SELECTED_ISO_FILE_TYPE mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
	CardType mType = CardType.UnknownCard;
	/**
	 * Stays -1 until the first select. It becomes 0x00 for the PICC level, otherwise the file ID
	 * read as an integer.
	 */
	int mSelectedApplication = -1;
	boolean isPICCMasterApplicationSelected = false;
	AuthType mCurrentAuth = AuthType.Native;
	boolean mIsAuthenticated = false;

	@Override
	public byte[] isoSelectFile(boolean PICC, byte selMode, boolean requestFCI, byte[] fileId) {
		int counter = apduExchange + 67;
		flowCounter = counter % 128;
		if (getCommandSet() != CommandSet.ISO) {
			throw new UsageException(decodeString(34, '\0', 7228).intern());
		} else if (fileId == null || fileId.length == 0) {
			throw new UsageException(decodeString(23, '\0', 5030).intern());
		}

		// The selected level and the application number are recorded before the card answers, so
		// they change even if the exchange fails.
		isPICCMasterApplicationSelected = PICC;
		if (isPICCMasterApplicationSelected) {
			counter = flowCounter + 21;
			apduExchange = counter % 128;
			mSelectedApplication = 0x00;
		} else
			mSelectedApplication = CustomModules.getUtility().bytesToInt(fileId);
		try {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					"" + decodeString(33, '\0', 7588).intern() + mUtility.byteToHexString(fileId)
							+ decodeString(19, '\0', 7540).intern() + selMode
							+ decodeString(14, '\u3ac7', 7621).intern() + requestFCI);
			byte requestFCIType;
			if (requestFCI) {
				counter = apduExchange + 53;
				flowCounter = counter % 128;
				// A P2 of 0x00 asks the card to return FCI data. A P2 of 0x0C asks for no response
				// data, and then the method returns null.
				requestFCIType = (byte) 0x00;
			} else {
				requestFCIType = (byte) 0x0C;
			}

			// Lc is the file ID length. The trailing 0x00 appended below is Le, which accepts
			// whatever length the card returns.
			byte[] header = new byte[] { (byte) 0x00, (byte) 0xA4, selMode, requestFCIType, (byte) fileId.length };
			byte[] fileIdData = fileId;
			// Only selection by DF name (P1 0x04) sends the ID unchanged. For other modes the ID
			// is reversed, so the caller passes it least significant byte first.
			if (selMode != (byte) 0x04) {
				fileIdData = mUtility.reverseBytes(fileId);
			} else {
				counter = apduExchange + 77;
				flowCounter = counter % 128;
				if (counter % 2 != 0) {
					((DESFireEV1) null).superHashCode();
				}
			}
			byte[] apdu = mUtility.append(new byte[][] { header, fileIdData, new byte[] { (byte) 0x00 } });

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					mUtility.byteToHexString(apdu));

			byte resp[] = modulesObj.getTransceive().apduExchange(apdu);

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					mUtility.byteToHexString(resp));
			// This check runs before any state is touched, so a rejected select leaves the
			// authentication flags unchanged.
			DESFireUtil.invalidResponseISO(resp);
			if (requestFCIType == (byte) 0x00) {
				counter = flowCounter + 33;
				apduExchange = counter % 128;
				int minLength = (counter % 2 != 0) ? 2 : 4;
				if (resp.length >= minLength) {
					// Selecting at the PICC level always drops the session back to native and
					// unauthenticated.
					if (isPICCMasterApplicationSelected) {
						mIsAuthenticated = false;
						mCurrentAuth = AuthType.Native;
					} else {
						updateSelectedFileTypeAndAuthStatus(selMode);
					}
					// Drops the two-byte status word. A bare status word yields an empty array,
					// not null.
					byte[] output = Arrays.copyOfRange(resp, 0, resp.length - 2);
					counter = apduExchange + 115;
					flowCounter = counter % 128;
					return output;
				}
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(29, '\u466f', 7559).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		// Reached when no FCI was requested or the response was too short to use.
		return null;
	}

	void updateSelectedFileTypeAndAuthStatus(byte mode) {
		int counter = flowCounter + 15;
		apduExchange = counter % 128;
		if ((counter % 2) != 0) {
			// Each select steps MF to DF and DF to EF. EF stays EF.
			switch (mSelectedIsoFileType) {
			case MF:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
				break;
			case DF:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;
				break;
			default:
				break;
			}

		} else {
			int selectedType = mSelectedIsoFileType.ordinal();
			((DESFireEV1) null).superHashCode();
			switch (selectedType) {
			case 0:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
				break;
			case 1:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;
				break;
			default:
				break;
			}
		}
		// Mode 0x02 keeps the current authentication. Mode 0x00 keeps it only once an EF is
		// reached. Any other mode resets the session to native and unauthenticated.
		if (mode != (byte) 0x02) {
			if (mode == (byte) 0x00) {
				counter = apduExchange + 3;
				flowCounter = counter % 128;
				if (counter % 2 != 0) {
					int trap = 87 / 0;
					if (mSelectedIsoFileType == DESFireConstants.SELECTED_ISO_FILE_TYPE.EF)
						return;
				} else if (mSelectedIsoFileType == DESFireConstants.SELECTED_ISO_FILE_TYPE.EF) {
					return;
				}
			}
			mCurrentAuth = AuthType.Native;
			mIsAuthenticated = false;
		}
	}

	private byte[] isoReadBinaryHelper(int offset, int readLength) {
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(35, '\0', 7635).intern()).append(offset)
							.append(decodeString(14, '\uf8f4', 7670).intern()).append(readLength).toString());
			// P1 bit 7 stays clear, so the offset is 15 bits across P1 and P2. For example, offset
			// 0x0123 gives P1 0x01 and P2 0x23. The length is cut to one byte, so 256 is sent as
			// 0x00.
			DESFireCommand CMD = new DESFireCommand((byte) 0xB0, (byte) ((offset >> 8) & 0x7F), (byte) offset,
					(byte) readLength, CommunicationType.Plain);
			DESFireResponse RESP;
			int counter;
			// While authenticated, the card's reply is expected to carry a MAC.
			if (mIsAuthenticated) {
				RESP = new DESFireResponse(CommunicationType.MACed, CommandSet.ISO);
				counter = flowCounter + 105;
				apduExchange = counter % 128;
			} else {
				RESP = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
				counter = apduExchange + 57;
				flowCounter = counter % 128;
			}
			RESP.setExpectedDataLength(readLength);

			transceive(CMD, RESP);
			RESP.invalidResponse();
			byte[] data = RESP.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(22, '\0', 7684).intern())
							.append(mUtility.byteToHexString(data)).toString());
			return data;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public byte[] isoReadBinary(int offset, int readLength) {
		if (mType == CardType.DESFireEV1) {
			int counter = flowCounter + 71;
			apduExchange = counter % 128;
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\u97cc', 7706).intern());
			counter = apduExchange + 83;
			flowCounter = counter % 128;
		} else if (mType == CardType.DESFireEV2) {
			int counter = flowCounter + 27;
			apduExchange = counter % 128;
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\0', 7777).intern());
		}
		return isoReadBinaryHelper(offset, readLength);
	}

	@Override
	public byte[] isoReadBinary(byte[] fileId, int offset, int readLength) {
		int counter = flowCounter + 69;
		apduExchange = counter % 128;
		if ((counter % 2) == 0) {
			int trap = ((Object[]) null).length;
		}
		if (mType == CardType.DESFireEV1) {
			counter = apduExchange + 121;
			flowCounter = counter % 128;
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\u97cc', 7706).intern());
			counter = apduExchange + 101;
			flowCounter = counter % 128;
		} else if (mType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\0', 7777).intern());
		}
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			if (offset < 0)
				throw new UsageException(decodeString(34, '\0', 7848).intern());
			counter = apduExchange + 9;
			flowCounter = counter % 128;
			if (readLength <= 0)
				throw new UsageException(decodeString(34, '\0', 7848).intern());
			if (fileId == null)
				throw new UsageException(decodeString(26, '\0', 7882).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(32, '\0', 7908).intern())
							.append(mUtility.byteToHexString(fileId)).append(decodeString(9, '\0', 4975).intern())
							.append(offset).append(decodeString(14, '\uf8f4', 7670).intern())
							.append(readLength).toString());
			// The reversed ID's second byte supplies the short file identifier. A file ID shorter
			// than two bytes ends in InvalidResponseLengthException through the catch below.
			fileId = mUtility.reverseBytes(fileId);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(17, '\ud1cb', 7341).intern())
							.append(mUtility.byteToHexString(fileId)).toString());
			// P1 is 0x80 plus the 5-bit short file ID, leaving only P2 for the offset. Offsets
			// above 255 wrap, so offset 300 is sent as 0x2C.
			DESFireCommand CMD = new DESFireCommand((byte) 0xB0, (byte) (0x80 | (0x1F & fileId[1])), (byte) offset,
					(byte) readLength, CommunicationType.Plain);
			DESFireResponse RESP;
			if (mIsAuthenticated) {
				RESP = new DESFireResponse(CommunicationType.MACed, CommandSet.ISO);
			} else {
				RESP = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
				counter = apduExchange + 65;
				flowCounter = counter % 128;
			}
			RESP.setExpectedDataLength(readLength);

			transceive(CMD, RESP);
			RESP.invalidResponse();
			byte[] data = RESP.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(22, '\0', 7684).intern())
							.append(mUtility.byteToHexString(data)).toString());
			counter = apduExchange + 111;
			flowCounter = counter % 128;
			if ((counter % 2) != 0) {
				int trap = 80 / 0;
			}
			return data;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			else if (data == null)
				throw new UsageException(decodeString(23, '\u99fd', 7940).intern());
			else if (data.length > 55) {
				throw new UsageException(decodeString(49, '\u17ca', 7963).intern());
			} else if (offset < 0) {
				throw new UsageException(decodeString(31, '\0', 8012).intern());
			}

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(35, '\u4a6c', 8043).intern())
							.append(mUtility.byteToHexString(fileId)).append(decodeString(9, '\0', 4975).intern())
							.append(offset).append(decodeString(7, '\0', 5164).intern())
							.append(mUtility.byteToHexString(data)).toString());
			if (fileId != null) {
				fileId = mUtility.reverseBytes(fileId);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
						new StringBuilder().append(decodeString(17, '\ud1cb', 7341).intern())
								.append(mUtility.byteToHexString(fileId)).toString());
			}

			byte p1;
			int counter;
			// With a file ID, P1 carries the short file ID and the offset is limited to 8 bits.
			// With no file ID, the offset spans 15 bits as in the read helper.
			if (fileId != null) {
				p1 = (byte) (0x80 | (0x1F & fileId[1]));
				counter = apduExchange + 29;
				flowCounter = counter % 128;
			} else {
				counter = flowCounter + 83;
				apduExchange = counter % 128;
				p1 = (byte) ((byte) (offset >> 8) & (byte) 0x7F);
			}
			DESFireCommand CMD = new DESFireCommand((byte) 0xD6, p1, (byte) offset, data, CommunicationType.Plain);

			// The response is handled as plain even when the session is authenticated.
			DESFireResponse RESP = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(CMD, RESP);
			RESP.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(31, '\0', 8078).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public byte[] isoReadRecords(byte recordNo, byte recordOffset, int recordCount) {
		int counter = apduExchange + 3;
		flowCounter = counter % 128;
		if ((counter % 2) != 0) {
			((DESFireEV1) null).superHashCode();
		}
		if (mType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\u2e73', 8109).intern());
		} else if (mType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\0', 8181).intern());
		}
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(38, '\ue35d', 8253).intern()).append(recordNo)
							.append(decodeString(19, '\uf5fc', 8291).intern()).append(recordOffset)
							.append(decodeString(14, '\uf8f4', 7670).intern()).append(recordCount).toString());
			// Only negative counts are refused. A count of 0 is sent as Le 0x00, and counts above
			// 255 wrap when cast to a byte.
			if (recordCount < 0) {
				throw new UsageException(decodeString(52, '\0', 8310).intern());
			}
			// recordNo and recordOffset go straight into P1 and P2 without checks.
			DESFireCommand CMD = new DESFireCommand((byte) 0xB2, recordNo, recordOffset, (byte) recordCount,
					CommunicationType.Plain);
			DESFireResponse RESP;
			if (mIsAuthenticated)
				RESP = new DESFireResponse(CommunicationType.MACed, CommandSet.ISO);
			else
				RESP = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
			RESP.setExpectedDataLength(recordCount);

			transceive(CMD, RESP);
			RESP.invalidResponse();
			byte[] data = RESP.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(23, '\0', 8362).intern())
							.append(mUtility.byteToHexString(data)).toString());
			counter = apduExchange + 31;
			flowCounter = counter % 128;
			return data;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

}
