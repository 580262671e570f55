package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Card access for DESFire EV1 file commands. Each method checks its arguments before building a
 * command, and turns an ArrayIndexOutOfBoundsException into InvalidResponseLengthException.
 */
class DESFireEV1 implements IDESFireEV1{
	
	// counters whose parity decides the deliberate trap branches below
	private static int flowCounter;
	/**
	 * Both counters are static, so every instance shares them without locking. They are always
	 * stored modulo 128, which keeps them in 0..127.
	 */
	private static int apduExchange = 1;

	 final IUtility mUtility; 
	 final CustomModules modulesObj;
	 CardType mType= CardType.UnknownCard;
	
	@Override
	public void createFile(int fileNo, DESFireFile.FileSettings fileSettings) {
		int counter = apduExchange + 43;
		flowCounter = counter % 128;
		try {
			if ((counter % 2) != 0) {
				// deliberately throws when reached
				((DESFireEV1) null).superHashCode();
			}
			if (fileSettings == null) {
				throw new UsageException(decodeString(38, '\0', 4426).intern());
			}

			// Only the low seven bits are range-checked, so 0x85 passes as file 5. The byte cast
			// below still sends the high bit.
			if((fileNo & 0x7F) > 31)
			{
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			
			final byte[] uid = new byte[1];
			uid[0] = (byte) fileNo;
			createFileIntern(uid, fileSettings);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = apduExchange + 27;
		flowCounter = counter % 128;
	}
	
	@Override
	public void createFile(int fileNo, byte[] isoFileId,
			DESFireFile.FileSettings fileSettings) {
		int counter = apduExchange + 35;
		flowCounter = counter % 128;
		try {
			if((counter % 2) != 0) {
				// deliberately throws when reached
				int trap = 47 / 0;
			}
			// The payload is the file number followed by the first two isoFileId bytes. An id
			// shorter than two bytes fails at the copy and is reported as
			// InvalidResponseLengthException.
			if (isoFileId == null) {
				throw new UsageException(decodeString(42, '\u9cae', 4527).intern());
			}

			if (fileSettings == null) {
				throw new UsageException(decodeString(37, '\ue734', 4569).intern());
			}

			if ((fileNo & 0x7F) > 31) {
				throw new UsageException(
						decodeString(62, '\0', 4606).intern());
			}
			// A file created with an ISO id cannot be a Value file.
			if (fileSettings.type == DESFireFile.FileType.Value) {
				throw new UsageException(decodeString(36, '\udd6f', 4668).intern());
			}
			byte[] uid = new byte[3];
			uid[0] = (byte) fileNo;
			uid[1] = isoFileId[0];
			uid[2] = isoFileId[1];

			createFileIntern(uid, fileSettings);
					
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = apduExchange + 49;
		flowCounter = counter % 128;
		if ((counter % 2) != 0) {
			// deliberately throws when reached
			int trap = 33 / 0;
		}
	}
	@Override
	public void deleteFile(int fileNo) {
		int counter = apduExchange + 73;
		flowCounter = counter % 128;
		try {
			boolean flag = (counter % 2) == 0;
			// When the counter is odd, (fileNo | 0x7C) is at least 124, so this check always
			// throws.
			if (flag ? (fileNo & 0x7F) > 31 : (fileNo | 0x7C) > 82) {
				throw new UsageException(
						decodeString(63, '\u00e1', 4464).intern());
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(32, '\0', 4704).intern() + fileNo);
			final byte[] recvBuffer = new byte[1];
			recvBuffer[0] = (byte) fileNo;

			// (byte) -33 is 0xDF. The same code picks the communication mode for both the command
			// and the response.
			final DESFireCommand op = new DESFireCommand(
					(byte) -33,
					recvBuffer, getCommandCommunicationMode(
							(byte) -33), getCommandSet());
			final DESFireResponse resp = new DESFireResponse(
					getCommandCommunicationMode(
							(byte) -33), getCommandSet());

			transceive(op, resp);

			resp.invalidResponse();
			
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(26, '\0', 4736).intern());
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = flowCounter + 109;
		apduExchange = counter % 128;
	}	

	private byte[] readDataHelper(int fileNo, int offset, int length) {
		
		int counter = apduExchange + 119;
		flowCounter = counter % 128;
		
		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if ((counter % 2) != 0) {
				// deliberately throws when reached
				((DESFireEV1) null).superHashCode();
			}
			
			if(fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern()); 
			}

			// Reads accept DataBackup, DataStandard and TransactionMac files. Any other type is
			// rejected.
			if (fileSettings.type != DESFireFile.FileType.DataBackup) {
				counter = apduExchange + 51;
				flowCounter = counter % 128;
				if ((counter % 2) != 0) {
					// deliberately throws when reached
					int trap = ((Object[]) null).length;
				}
				if ((fileSettings.type != DESFireFile.FileType.DataStandard) && (fileSettings.type != DESFireFile.FileType.TransactionMac)) {
					throw new UsageException(decodeString(24, '\u070a', 4762).intern()); 
				}
			}

			// Only data files are cast to DataFileSettings. A TransactionMac file passes 0 as its
			// size, so a zero-length read leaves the response length open.
			if(fileSettings.type != DESFireFile.FileType.TransactionMac){
				DESFireFile.DataFileSettings dataFileSettings = (DESFireFile.DataFileSettings) fileSettings;
				return readData(fileNo, offset, length, getCorrectCommunicationSettingsApplied(fileSettings, (byte) -67),
						dataFileSettings.fileSize);
			}
			counter = flowCounter + 21;
			apduExchange = counter % 128;
			return readData(fileNo, offset, length, getCorrectCommunicationSettingsApplied(fileSettings, (byte) -67), 0);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
	}
	
	@Override
	public byte[] readData(int fileNo, int offset, int length) {
		// An analytics event is sent for EV1 and EV2 cards only. Other card types read with no
		// event.
		boolean false_var = (mType == CardType.DESFireEV1) ? true : false;
		if (false_var) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\uc381', 4786).intern());
			int counter = apduExchange + 115;
			flowCounter = counter % 128;
		} else if (mType == CardType.DESFireEV2) {
			int counter = apduExchange + 77;
			flowCounter = counter % 128;
			if ((counter % 2) != 0) {
				AnalyticsTracker.getInstance().sendEvent(decodeString(91, '\uacfb', 17302).intern());
			} else {
				AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\uacfb', 4851).intern());
			}
		}
		return readDataHelper(fileNo, offset, length);
	}	

	byte getProperFrameCommand(byte base_cmd) {
		int counter = apduExchange + 9;
		flowCounter = counter % 128;
	
		// The command byte is returned unchanged. The only other effects are the counter updates
		// and the trap branch.
		byte useFrameCmd = base_cmd;
		if((counter % 2) != 0) {
			// deliberately throws when reached
			((DESFireEV1) null).superHashCode();
		}

		counter = flowCounter + 95;
		apduExchange = counter % 128;
		
		return useFrameCmd;
	}


	@Override
	public byte[] readData(int fileNo, int offset, int length, CommunicationType commMode, int fileSize) {
		try {
			if((fileNo & 0x7F) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern()); 
			} 
			
			// Negative offsets and lengths get the same message. Both values travel as 3-byte
			// fields.
			if(offset < 0) {
				throw new UsageException(decodeString(29, '\ub143', 4916).intern()); 
			}
	
			if(length < 0) {
				throw new UsageException(decodeString(29, '\ub143', 4916).intern()); 
			}
	
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(30, '\uafb6', 4945).intern() + fileNo + decodeString(9, '\0', 4975).intern() + offset + decodeString(9, '\u787d', 4984).intern() + length + decodeString(20, '\0', 4993).intern() + commMode.name());
	
			final byte[] uid = CustomModules.getUtility().append(new byte[][] { { (byte) fileNo },
					mUtility.intToBytes(offset, 3), mUtility.intToBytes(length, 3) });
	
			/************* Data to be sent FIle no,offset,length,***********************/
			final DESFireCommand command = new DESFireCommand(
					getProperFrameCommand((byte) -67),
					uid,getCommunicationTypeForReadDataAndRecordsCommands(commMode),getCommandSet());

			// The command converts commMode for read commands, but the response below uses
			// commMode exactly as given.
			command.setExpectedDataLength(length);
			final DESFireResponse resp = new DESFireResponse(commMode,getCommandSet());
			
			// A length of 0 reads to the end of the file. For fileSize 32 and offset 10, the
			// response expects 22 bytes.
			if(length == 0) {
				int counter = flowCounter + 65;
				apduExchange = counter % 128;
				if ((counter % 2) == 0) {
					// deliberately throws when reached
					((DESFireEV1) null).superHashCode();
				}
				if (fileSize == 0) {
					counter = apduExchange + 117;
					flowCounter = counter % 128;
					// With no known size, -1 leaves the response length open. METHOD2 padding is
					// then used to find where the data ends.
					resp.setExpectedDataLength(-1);
					resp.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
					if ((counter % 2) != 0) {
						// deliberately throws when reached
						int trap = 94 / 0;
					}
				} else {
					counter = flowCounter + 33;
					apduExchange = counter % 128;
					resp.setExpectedDataLength(fileSize - offset);
					resp.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
				}
			} else {
				resp.setExpectedDataLength(length);
			}
			
			transceive(command, resp);

			resp.invalidResponse();

			byte[] responseInBytes = resp.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(17, '\uaad2', 5013).intern() + mUtility.byteToHexString(responseInBytes));
			return responseInBytes;
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}		
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data,
			CommunicationType commMode) {
		int counter = apduExchange + 93;
		flowCounter = counter % 128;
		try {

			// Null data and empty data are checked before the file number, which decides which
			// UsageException a caller sees first.
			if(data == null) {
				throw new UsageException(decodeString(23, '\0', 5030).intern()); 
			}
	
			if(data.length == 0) {
				throw new UsageException(decodeString(40, '\0', 5053).intern()); 
			}
	
			if((fileNo & 0x7F) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern()); 
			}
			
			if(offset < 0) {
				throw new UsageException(decodeString(40, '\0', 5093).intern()); 
			}
	
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(31, '\0', 5133).intern() + fileNo + decodeString(9, '\0', 4975).intern() + offset + decodeString(7, '\0', 5164).intern() + mUtility.byteToHexString(data) + decodeString(20, '\0', 4993).intern() + commMode.name());
			
			final byte[] uid = CustomModules.getUtility().append(new byte[][] { { (byte) fileNo },
					mUtility.intToBytes(offset, 3), mUtility.intToBytes(data.length, 3) });
	
			// (byte) 61 is 0x3D. The header is the file number, a 3-byte offset and a 3-byte data
			// length, and commMode applies to the data.
			final DESFireCommand command = new DESFireCommand(getProperFrameCommand((byte) 61),uid, data, commMode,getCommandSet());
			// The reply to a write is always parsed as Plain, whatever commMode the data was sent
			// with.
			final DESFireResponse resp = new DESFireResponse(CommunicationType.Plain,getCommandSet());
			transceive(command, resp);
			resp.invalidResponse();

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(25, '\0', 5171).intern());
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = flowCounter + 123;
		apduExchange = counter % 128;
		if((counter % 2) == 0){
			// deliberately throws when reached
			int trap = ((Object[]) null).length;
		}
	}
	
	private void writeDataHelper(int fileNo, int offset, byte[] data) {

		int counter = flowCounter + 111;
		apduExchange = counter % 128;
		
		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			
			if(fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern()); 
			}

			// Writes accept only DataBackup and DataStandard files. Unlike reads, TransactionMac
			// is rejected.
			if (fileSettings.type != DESFireFile.FileType.DataBackup) {
				counter = flowCounter + 27;
				apduExchange = counter % 128;
				if ((counter % 2) == 0) {
					// deliberately throws when reached
					int trap = 16 / 0;
				}
				if (fileSettings.type != DESFireFile.FileType.DataStandard) {
					throw new UsageException(decodeString(42, '\u0a45', 5196).intern()); 
				}
			}

			// The mode comes from the file's own settings for command 0x3D, so callers of this
			// path never pick it.
			IDESFireEV1.CommunicationType commMode = getCorrectCommunicationSettingsApplied(fileSettings,(byte) 61);
			
			writeData(fileNo, offset, data, commMode);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
	}	
		
	@Override
	public void writeData(int fileNo, int offset, byte[] data) {
		boolean isES1Card = (mType == CardType.DESFireEV1) ? true : false;
		if (isES1Card) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 5238).intern());
		} else {
			if (mType == CardType.DESFireEV2) {
				int counter = flowCounter + 17;
				apduExchange = counter % 128;
				if ((counter % 2) != 0) {
					AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 5304).intern());
				} else {
					AnalyticsTracker.getInstance().sendEvent(decodeString(91, '\0', 28388).intern());
				}
			}
		}
		writeDataHelper(fileNo, offset, data);

		int counter = apduExchange + 83;
		flowCounter = counter % 128;
	}	

	@Override
	public int getValue(int fileNo) {
		int counter = flowCounter + 31;
		apduExchange = counter % 128;
		if ((counter % 2) == 0) {
			// deliberately throws when reached
			int trap = 87 / 0;
		}
		boolean isES1Card = (mType == CardType.DESFireEV1) ? true : false;
		if (isES1Card) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\udb66', 5370).intern());
			counter = flowCounter + 25;
			apduExchange = counter % 128;
		}

		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if(fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern()); 
			}
		
			// Only Value files can be read with this method.
			if (fileSettings.type != DESFireFile.FileType.Value) {
			  throw new UsageException(decodeString(44, '\0', 5435).intern());
			}
		
			// The mode comes from the file settings for (byte) 108, which is 0x6C, before the call
			// is handed on to the overload that takes an explicit mode.
			IDESFireEV1.CommunicationType commMode = getCorrectCommunicationSettingsApplied(fileSettings,(byte) 108);

			return getValue(fileNo, commMode);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
	}
}
