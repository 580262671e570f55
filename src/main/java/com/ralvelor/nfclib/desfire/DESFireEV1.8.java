package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Implementation of the DESFire EV1 commands declared by {@code IDESFireEV1}.
 */
class DESFireEV1 implements IDESFireEV1 {
	CardType mType = CardType.UnknownCard;
	final CustomModules modulesObj;
	final IUtility mUtility;
	// counters that drive the flow obfuscation branches
	private static int flowCounter;
	/**
	 * Both counters are static, so all instances and threads update the same pair. Each update
	 * reduces modulo 128, which keeps them in 0..127.
	 */
	private static int apduExchange = 1;

	/**
	 * "Get Value" command: retrieves the value held in a value file.
	 * 
	 * @param fileNo
	 *            File identifier number.
	 * @param comType
	 *            {@link CommunicationType} of the response.
	 * @return the value read from the file.
	 */
	@Override
	public int getValue(int fileNo, CommunicationType comType) {
		int counter = apduExchange + 1;
		flowCounter = counter % 128;
		int branch = counter % 2 != 0 ? 94 : 10;

		byte[] commandToSend = null;
		int value;

		try {
			if (branch != 94 ? (fileNo & 0x7f) > 31 : (fileNo & 0x5e) > 98) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(30, '\0', 5479).intern() + fileNo
							+ decodeString(20, '\0', 4993).intern() + comType.name());

			commandToSend = new byte[]{(byte)fileNo};
			cmd = new DESFireCommand((byte) 108, commandToSend,
					CommunicationType.Plain, getCommandSet());
			// The command goes out plain. Here comType only governs how the response carrying the
			// value is read.
			DESFireResponse response = new DESFireResponse(comType,getCommandSet());

			// Exactly 4 data bytes are expected, which is the width bytesToInt turns into the
			// returned int.
			response.setExpectedDataLength(4);

			transceive(cmd, response);

			response.invalidResponse();
			byte[] data = response.getData();

			value = mUtility.bytesToInt(data);

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(17, '\u6967', 5509).intern() + value);
		} catch (ArrayIndexOutOfBoundsException e) {

			// An index past the end of a short response array is reported as
			// InvalidResponseLengthException instead of a raw array error.
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		int after = flowCounter + 15;
		apduExchange = after % 128;
		return value;
	}

	/**
	 * Credits the value file with the specified value, using the communication
	 * settings of the file.
	 * 
	 * @param fileNo
	 *            File identifier number.
	 * @param value
	 *            The value to credit.
	 */
	@Override
	public void credit(int fileNo, int value) {
		int counter = apduExchange + 89;
		flowCounter = counter % 128;
		
		// Only EV1 and EV2 card types send an analytics event; any other mType goes straight to
		// validation.
		if(mType!=CardType.DESFireEV1)
		{
			if(mType==CardType.DESFireEV2)
			{
				int step = flowCounter + 19;
				apduExchange = step % 128;
				AnalyticsTracker tracker;
				String event;
				if (step % 2 == 0) {
					tracker = AnalyticsTracker.getInstance();
					event = decodeString(34, '\ub545', 4526);
				} else {
					tracker = AnalyticsTracker.getInstance();
					event = decodeString(63, '\ub545', 5589);
				}
				tracker.sendEvent(event.intern());
				int after = apduExchange + 71;
				flowCounter = after % 128;
			}
		}
		else
		{
			int step = apduExchange + 55;
			flowCounter = step % 128;
			AnalyticsTracker tracker;
			String event;
			if (step % 2 == 0) {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(63, '\u918c', 5526);
			} else {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(50, '\u918c', 31659);
			}
			tracker.sendEvent(event.intern());
		}
			 
		try {
            // Only the low 7 bits are range-checked, but the whole low byte is sent. For example,
            // 40 is refused, while 0x85 passes as 5 and still goes out as 0x85.
            if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			// Zero is accepted. A negative amount is refused before the file settings are read.
			if (value < 0) {
				throw new UsageException(decodeString(56, '\0', 5652).intern());
			}
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			// A missing file or a file that is not a value file is refused here, before any credit
			// command is built.
			if (fileSettings.type != DESFireFile.FileType.Value) {
				throw new UsageException(decodeString(44, '\u226b', 5708).intern());
			}
			// Byte 12 is the same command code the three-argument overload sends, so the settings
			// are chosen for that command. Keep the two in step.
			credit(fileNo, value, getCorrectCommunicationSettingsApplied(
					fileSettings, (byte) 12));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void credit(int fileNo, int value, CommunicationType comType) {
		int counter = apduExchange + 91;
		flowCounter = counter % 128;
		try {
			// The overloads check the amount before the file number, and the wrappers check in the
			// reverse order. So a call that is wrong in both ways reports a different message
			// depending on the entry point.
			if (value < 0) {
				throw new UsageException(decodeString(56, '\0', 5652).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(28, '\0', 5752).intern() + fileNo
							+ decodeString(8, '\0', 5780).intern() + value
							+ decodeString(20, '\0', 4993).intern() + comType.name());
			// A non-negative int always fits the 4-byte field; for example, 100 becomes four bytes
			// with the sign bit clear.
			byte value_array[] = mUtility.intToBytes(value, 4);
			byte[] commandToSend = null;
			
			commandToSend = new byte[]{(byte)fileNo};
			// For credit, debit and limited credit, comType protects the outgoing data and the
			// response is read plain. This is the reverse of getValue.
			cmd = new DESFireCommand((byte) 12, commandToSend,
					value_array, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(22, '\uda4a', 5788).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		
		int after = apduExchange + 89;
		flowCounter = after % 128;
	}

	@Override
	public void debit(int fileNo, int value, CommunicationType comType) {
		
		int counter = apduExchange + 25;
		flowCounter = counter % 128;
		try {
			if (value < 0) {
				throw new UsageException(decodeString(55, '\u473c', 5810).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(27, '\u6829', 5865).intern() + fileNo
							+ decodeString(8, '\0', 5780).intern() + value
							+ decodeString(20, '\0', 4993).intern() + comType.name());
			byte value_array[] = mUtility.intToBytes(value, 4);

			byte[] commandToSend = null;
			
			commandToSend = new byte[]{(byte)fileNo};		
			// (byte) -36 is 0xDC. The two-argument debit passes the same byte when choosing the
			// communication settings.
			cmd = new DESFireCommand((byte) -36, commandToSend,
					value_array, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain,getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(18, '\0', 5892).intern());
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		
		int after = flowCounter + 93;
		apduExchange = after % 128;
		
		if (after % 2 == 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (final Throwable a) {
				throw a;
			}
		}
	}

	@Override
	public void debit(int fileNo, int value) {
		int counter = apduExchange + 87;
		flowCounter = counter % 128;
		
		// EV1 sends one fixed event, EV2 picks one of two, and other card types send none.
		if(mType==CardType.DESFireEV1)
         {
			int step = flowCounter + 13;
			apduExchange = step % 128;
			
		    AnalyticsTracker.getInstance().sendEvent(decodeString(61, '\ua6b7', 5910).intern());
	     }
		  else if(mType==CardType.DESFireEV2)
		 {
			int step = flowCounter + 7;
			apduExchange = step % 128;
			AnalyticsTracker tracker;
			int length;
			int offset;
			if (step % 2 == 0) {
				tracker = AnalyticsTracker.getInstance();
				length = 36;
				offset = 7800;
			} else {
				tracker = AnalyticsTracker.getInstance();
				length = 61;
				offset = 5971;
			}
	    	tracker.sendEvent(decodeString(length, '\ud61e', offset).intern());
		 }
		
		try {
            if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			if (value < 0) {
				throw new UsageException(decodeString(55, '\u473c', 5810).intern());
			}
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			if (fileSettings.type != DESFireFile.FileType.Value) {
				// This wrong-type message differs from the one credit uses for the same condition.
				throw new UsageException(decodeString(44, '\0', 5435).intern());
			}
			debit(fileNo, value, getCorrectCommunicationSettingsApplied(
					fileSettings, (byte) -36));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void limitedCredit(int fileNo, int value, CommunicationType comType) {
		int counter = apduExchange + 19;
		flowCounter = counter % 128;
		
		try {
			if (value < 0) {
				throw new UsageException(decodeString(63, '\0', 6032).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(35, '\u503c', 6095).intern() + fileNo
							+ decodeString(8, '\0', 5780).intern() + value
							+ decodeString(20, '\0', 4993).intern() + comType.name());
			byte value_array[] = mUtility.intToBytes(value, 4);
			byte[] commandToSend = null;
			
			commandToSend = new byte[]{(byte)fileNo};
		
			cmd = new DESFireCommand((byte) 28, commandToSend,
					value_array, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(26, '\u6b65', 6130).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		
		int after = flowCounter + 115;
		apduExchange = after % 128;
	}

	@Override
	public void limitedCredit(int fileNo, int value) {
		int counter = apduExchange + 1;
		flowCounter = counter % 128;
		
		if(mType==CardType.DESFireEV1)
         {
			int step = flowCounter + 5;
			apduExchange = step % 128;
			AnalyticsTracker tracker;
			String event;
			if (step % 2 != 0) {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(70, '\u4f49', 6156);
			} else {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(125, '\u4f49', 5403);
			}
		    tracker.sendEvent(event.intern());
	     }
		  else if(mType==CardType.DESFireEV2)
		 {
			int step = flowCounter + 77;
			apduExchange = step % 128;
			
	    	AnalyticsTracker.getInstance().sendEvent(decodeString(70, '\0', 6226).intern());
		 }
		
		try {
			// This file-number message differs from the one the three-argument overload uses for
			// the same check.
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(
						decodeString(62, '\0', 6296).intern());
			}
			if (value < 0) {
				throw new UsageException(decodeString(63, '\0', 6032).intern());
			}
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			if (fileSettings.type != DESFireFile.FileType.Value) {
				throw new UsageException(decodeString(44, '\0', 5435).intern());
			}
			// Byte 28 matches the command code the three-argument overload sends.
			limitedCredit(fileNo, value, getCorrectCommunicationSettingsApplied(fileSettings, (byte) 28));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] recordData,
			CommunicationType comType) {
		int counter = apduExchange + 77;
		flowCounter = counter % 128;
		
		try {
			if (counter % 2 != 0) {
				// deliberate fault injected by the flow obfuscation
				int fault = 50 / 0;
			}
			// Null and empty record data are both refused, before the file number or offset are
			// checked.
			if (recordData == null) {
				throw new UsageException(decodeString(23, '\0', 5030).intern());
			}
			if (recordData.length == 0) {
				throw new UsageException(decodeString(39, '\ua575', 6358).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			// An offset of zero is accepted; only negative offsets are refused.
			if (offset < 0) {
				throw new UsageException(decodeString(48, '\0', 6397).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(33, '\u737f', 6445).intern() + fileNo
							+ decodeString(17, '\ue9d4', 6478).intern() + offset
							+ decodeString(7, '\0', 5164).intern()
							+ mUtility.byteToHexString(recordData)
							+ decodeString(20, '\0', 4993).intern() + comType.name());

			// The header is the file byte, a 3-byte offset and a 3-byte length, followed by the
			// record bytes. For example, file 3, offset 10 and a 5-byte record give 1 + 3 + 3 = 7
			// header bytes and 5 data bytes.
			cmd = new DESFireCommand(getProperFrameCommand((byte) 59),
					CustomModules.getUtility().append(new byte[][] { { (byte)fileNo },
							mUtility.intToBytes(offset, 3),
							mUtility.intToBytes(recordData.length, 3) }),
					recordData, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(27, '\u79d0', 6495).intern());
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		int after = flowCounter + 91;
		apduExchange = after % 128;
		
		if (after % 2 == 0) {
			try {
				((DESFireEV1) null).superHashCode();
			} catch (final Throwable a) {
				throw a;
			}
		}
	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] recordData) {
		
		int counter = apduExchange + 63;
		flowCounter = counter % 128;

		if(mType==CardType.DESFireEV1)
        {
			int step = apduExchange + 79;
			flowCounter = step % 128;
			AnalyticsTracker tracker;
			int length;
			int eventOffset;
			if (step % 2 != 0) {
				tracker = AnalyticsTracker.getInstance();
				length = 77;
				eventOffset = 18249;
			} else {
				tracker = AnalyticsTracker.getInstance();
				length = 68;
				eventOffset = 6522;
			}
		   tracker.sendEvent(decodeString(length, '\ua1ba', eventOffset).intern());
	    }
		 else if(mType==CardType.DESFireEV2)
		{
			int step = flowCounter + 93;
			apduExchange = step % 128;
			AnalyticsTracker tracker;
			int length;
			int eventOffset;
			if (step % 2 != 0) {
				tracker = AnalyticsTracker.getInstance();
				length = 68;
				eventOffset = 6590;
			} else {
				tracker = AnalyticsTracker.getInstance();
				length = 15;
				eventOffset = 24502;
			}
		   tracker.sendEvent(decodeString(length, '\u4c2c', eventOffset).intern());
			int after = apduExchange + 73;
			flowCounter = after % 128;
	    }
	    	
		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			// Cyclic and linear record files are accepted and every other type is refused. The
			// file number is not range-checked here; that happens in the four-argument overload,
			// after the file settings have already been read.
			if (fileSettings.type != DESFireFile.FileType.RecordCyclic) {
				int step = apduExchange + 85;
				flowCounter = step % 128;
				if (step % 2 != 0) {
					// deliberate fault injected by the flow obfuscation
					int fault = 50 / 0;
				}
				if (fileSettings.type != DESFireFile.FileType.RecordLinear) {
					throw new UsageException(
							decodeString(45, '\0', 6658).intern());
				}
			}
			// Byte 59 is the same command code the four-argument overload passes to
			// getProperFrameCommand. Keep the two in step.
			writeRecord(
					fileNo,
					offset,
					recordData,
					getCorrectCommunicationSettingsApplied(fileSettings,
						(byte) 59));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}
}
