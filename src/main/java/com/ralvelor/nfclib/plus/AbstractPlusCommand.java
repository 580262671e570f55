package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ISOResponseCodes;
import com.ralvelor.nfclib.exceptions.PICCException;
import java.util.Arrays;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.nio.ByteBuffer;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

abstract class AbstractPlusCommand{
	private static long sessionCounter;
	private static int stateIndex = 1;
	private static char[] scratchChars;
	private static final byte[] commandTemplate;
	private static final byte[] zeroBlock;
	private static int stateSeed;

	static {
		initTables();
		commandTemplate = new byte[]{(byte)0xC1, 0x05, 0x21, 0x30, 0x00, 0x77, (byte)0xC1};
		zeroBlock = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
								(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
		int n = stateIndex + 117;
		stateSeed = n % 128;
		n = n % 2;
	}

	TotalMemSize totalMemSize;
	boolean extendedCard;
	private IPlus.SubType subType;
	private byte cryptoMode;
	private byte[] utilityBuffer;
	private boolean transceiveActive = false;
	private byte[] pendingData = null;
	private boolean transceiveFlag = false;
	private final byte[] utilityCommand = new byte[]{(byte)0xC1, 0x05, 0x2F, 0x2F, 0x01, (byte)0xBC, (byte)0xD6};
	private final byte[] loggerCommand = new byte[]{(byte)0xC1, 0x05, 0x2F, 0x2F, 0x00, 0x35, (byte)0xC7};
	final CustomModules customModules;
	final ICryptoGram ecbCrypto;
	final ICryptoGram cbcCrypto;
	IKeyData keyData = null;
	IKeyData secondaryKeyData = null;

	private byte[] cachedBytes = null;
	byte[] resultBytes = null;
	int cardType = 0;
	int valueCount = 0;
	private byte[] previousBytes = null;
	private byte[] authBytes = null;

	private int statusType = 0x01;
	private byte[] connectBytes = null;
	IPlus.SecurityLevel securityLevel = IPlus.SecurityLevel.SL0;

	AbstractPlusCommand(final CustomModules customModules) {
		decodeString(12, '\u0000', 0).intern();
		this.keyData = null;
		this.secondaryKeyData = null;
		this.cachedBytes = null;
		this.resultBytes = null;
		this.cardType = 0;
		this.valueCount = 0;
		this.previousBytes = null;
		this.authBytes = null;
		this.statusType = 1;
		this.connectBytes = null;
		this.securityLevel = IPlus.SecurityLevel.SL0;
		this.customModules = customModules;
		this.ecbCrypto = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		this.cbcCrypto = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
		// the names the class's parts use for the modules and the two AES cryptograms
		this.reader = this.baseModules = customModules;
		this.altCipher = this.cbcCrypto;
		this.cipher = this.cmacEngine = this.primaryCipher = this.cryptoGram = this.ecbCrypto;
		this.crypto = this.cbcCrypto;
	}

	public IReader getReader() {
		int n = stateIndex + 119;
		stateSeed = n % 128;
		n = n % 2;

		IReader iReader = this.customModules.getTransceive().getReader();

		n = stateIndex + 91;
		stateSeed = n % 128;
		if (n % 2 != 0) {
			// deliberate fault on an odd counter value
			((AbstractPlusCommand) null).superHashCode();
		}
		return iReader;
	}

	public void authenticateFirst(int key, IKeyData identifier, byte[] data) {
		int n = stateSeed + 51;
		stateIndex = n % 128;

		if (n % 2 == 0) {
			// deliberate fault on an even counter value
			((AbstractPlusCommand) null).superHashCode();
		}
		if (identifier == null) {
			throw new UsageException(decodeString(33, '\u9580', 12).intern());
		}

		if (data != null) {
			n = stateSeed + 121;
			stateIndex = n % 128;
			if (n % 2 != 0 ? data.length > 6 : data.length > 60) {
				throw new UsageException(decodeString(39, '\u44c3', 45).intern());
			}
		}

		byte[] payload;
		if (data != null) {
			payload = data;
		} else {
			payload = new byte[0];
			n = stateSeed + 89;
			stateIndex = n % 128;
			n = n % 2;
		}

		this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u0000', 0).intern(),
				decodeString(33, '\0', 84).intern() + key + decodeString(13, '\u3146', 117).intern() +
				CustomModules.getUtility().byteToHexString(data));

		this.authenticate(true, identifier, key, payload);
	}

	public void authenticateNonFirst(int key, IKeyData identifier) {
		int n = stateSeed + 93;
		stateIndex = n % 128;
		n = n % 2;

		if (identifier == null) {
			throw new UsageException(decodeString(33, '\u9580', 12).intern());
		}

		this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u0000', 0).intern(),
				decodeString(36, '\0', 130).intern() + key);
		this.authenticate(false, identifier, key, new byte[0]);

		n = stateSeed + 109;
		stateIndex = n % 128;
		if (n % 2 == 0) {
			// deliberate fault on an even counter value
			n = 0 / 0;
		}
	}

	public byte[] multiBlockRead(IPlusSL3.ReadMode mode, int address, int length) {
		int n;

		if (this.extendedCard) {
			n = stateSeed + 109;
			stateIndex = n % 128;
			n = n % 2;

			AnalyticsTracker.getInstance().sendEvent(decodeString(69, '\u65ab', 166).intern());

			n = stateIndex + 15;
			stateSeed = n % 128;
			n = n % 2;
		} else if (this.subType != IPlus.SubType.PLUS_X) {
			if (this.subType == IPlus.SubType.PLUS_S) {
				AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\ubd71', 302).intern());
			} else {
				AnalyticsTracker.getInstance().sendEvent(decodeString(69, '\u0000', 369).intern());
			}
		} else {
			AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\0', 235).intern());
		}

		this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u0000', 0).intern(),
				decodeString(25, '\0', 438).intern() + mode + decodeString(11, '\0', 463).intern() + address + decodeString(11, '\0', 474).intern() + length);

		if (mode == null) {
			throw new UsageException(decodeString(31, '\u0000', 485).intern());
		}

		if (length <= 0 || length >= 256) {
			throw new UsageException(decodeString(66, '\u18c2', 516).intern());
		}

		return this.exchangeReadCommand(mode, address, (byte) length);
	}

	public void multiBlockWrite(IPlusSL3.WriteMode mode, int address, int length, byte[] value) {
		byte[] payload = value;
		int n;

		if (this.extendedCard) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(70, '\u0491', 582).intern());
		} else if (this.subType != IPlus.SubType.PLUS_X) {
			if (this.subType != IPlus.SubType.PLUS_S) {
				AnalyticsTracker.getInstance().sendEvent(decodeString(70, '\u18fc', 788).intern());
			} else {
				AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\u691d', 720).intern());
			}
		} else {
			n = stateIndex + 107;
			stateSeed = n % 128;
			AnalyticsTracker tracker;
			String event;
			if (n % 2 != 0) {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(95, '\u0000', 8763);
			} else {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(68, '\u0000', 652);
			}
			tracker.sendEvent(event.intern());
		}

		this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u0000', 0).intern(),
				decodeString(26, '\u0000', 858).intern() + mode + decodeString(11, '\u0000', 463).intern() + address + (decodeString(11, '\u0000', 884).intern()) + length + decodeString(8, '\u0000', 895).intern() +
				CustomModules.getUtility().byteToHexString(value));

		if (mode == null) {
			throw new UsageException(decodeString(31, '\u9697', 903).intern());
		}
		if (address < 0) {
			throw new UsageException(decodeString(49, '\u0000', 934).intern());
		}
		if (length <= 0) {
			throw new UsageException(decodeString(56, '\u89aa', 983).intern());
		}

		if (value != null) {
			n = stateSeed + 41;
			stateIndex = n % 128;
			if (n % 2 == 0) {
				// deliberate fault on an even counter value
				n = 69 / 0;
			}

			if (value.length != 0) {
				int maxLength = length << 4;
				if (value.length <= maxLength) {
					if (value.length > maxLength) {
						throw new UsageException(decodeString(51, '\uc2a0', 1085).intern());
					}
					if (!this.extendedCard && length >= 4) {
						throw new UsageException(decodeString(52, '\u1f45', 1136).intern());
					}

					int command;
					boolean encrypted;
					switch (mode) {
					case Encrypted_ResponseMACed:
						command = -95;
						encrypted = true;
						break;
					case Encrypted_ResponseNonMACed:
						command = -96;
						encrypted = true;
						break;
					case Plain_ResponseMACed: {
						command = -93;
						n = stateSeed + 105;
						stateIndex = n % 128;
						n = n % 2;
						encrypted = false;
						break;
					}
					case Plain_ResponseNonMACed:
						command = -94;
						encrypted = false;
						break;
					default:
						throw new UsageException(decodeString(28, '\u0000', 1188).intern());
					}

					if (value.length % 16 != 0) {
						payload = this.cbcCrypto.addPadding(value, ICryptoGram.PaddingMethod.METHOD1, 0);
						this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u0000', 0).intern(),
								decodeString(13, '\u0000', 1216).intern() +
								CustomModules.getUtility().byteToHexString(payload));
					}
					this.sendSecureCommand((byte) command, address, address, payload, encrypted);
					return;
				}
			}
		}
		throw new UsageException(decodeString(46, '\u0000', 1039).intern());
	}

	public void write(IPlusSL3.WriteMode mode, int address, byte[] value) {
		byte[] payload = value;
		int n;

		if (this.extendedCard) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(62, '\u874c', 1229).intern());
		} else {
			int eventLength = 60;
			if (this.subType == IPlus.SubType.PLUS_X) {
				AnalyticsTracker.getInstance().sendEvent(decodeString(60, '\u0000', 1291).intern());
			} else if (this.subType == IPlus.SubType.PLUS_S) {
				n = stateSeed + 91;
				stateIndex = n % 128;
				AnalyticsTracker tracker;
				int eventOffset;
				if (n % 2 == 0) {
					tracker = AnalyticsTracker.getInstance();
					eventLength = 115;
					eventOffset = 23472;
				} else {
					tracker = AnalyticsTracker.getInstance();
					eventOffset = 1351;
				}
				tracker.sendEvent(decodeString(eventLength, '\u9973', eventOffset).intern());
			} else {
				AnalyticsTracker.getInstance().sendEvent(decodeString(62, '\u1d6f', 1411).intern());
			}
		}

		if (address < 0) {
			throw new UsageException(decodeString(45, '\ud95f', 1473).intern());
		}

		if (mode == null) {
			throw new UsageException(decodeString(31, '\u9697', 903).intern());
		}

		if (value != null && value.length != 0) {
			n = stateSeed + 117;
			stateIndex = n % 128;
			n = n % 2;

			if (value.length <= 16) {
				if (value.length % 16 != 0) {
					payload = this.cbcCrypto.addPadding(value, ICryptoGram.PaddingMethod.METHOD1, 0);
					this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u0000', 0).intern(),
							decodeString(13, '\u0000', 1216).intern() +
									CustomModules.getUtility().byteToHexString(payload));
				}

				int command;
				boolean encrypted;
				switch (mode) {
				case Encrypted_ResponseMACed:
					command = -95;
					encrypted = true;
					break;
				case Encrypted_ResponseNonMACed:
					command = -96;
					encrypted = true;
					break;
				case Plain_ResponseMACed:
					command = -93;
					encrypted = false;
					break;
				case Plain_ResponseNonMACed:
					command = -94;
					encrypted = false;
					break;
				default:
					throw new UsageException(decodeString(28, '\u0000', 1188).intern());
				}

				this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u0000', 0).intern(),
						decodeString(29, '\u6a5e', 1552).intern() + command + decodeString(11, '\u0000', 463).intern() + address +
						decodeString(13, '\u0000', 1581).intern() + address + decodeString(8, '\u0000', 895).intern() +
						CustomModules.getUtility().byteToHexString(value) + decodeString(13, '\ua342', 1594).intern() + encrypted);
				this.sendSecureCommand((byte) command, address, address, payload, encrypted);

				n = stateIndex + 13;
				stateSeed = n % 128;
				if (n % 2 != 0) {
					// deliberate fault on an odd counter value
					n = ((Object[]) null).length;
				}
				return;
			}
		}
		throw new UsageException(decodeString(34, '\u0000', 1518).intern());
	}

    private static int opTick = 1;
    private static int opTickSaved;

    IKeyData encKey = null;
    IKeyData macKey = null;
    final ICryptoGram altCipher, cmacEngine;

    private byte[] sessionBlock;
    int cmdCounter, sessionValue;
    byte[] initVector;
    boolean sessionActive;

    /* package */ byte[] buildSessionBlock(byte[] sessionValue, byte[] counter, boolean read) {
        System.arraycopy(initVector, 0, sessionBlock , 0, 4);
        System.arraycopy(sessionValue, 0, sessionBlock , 4, 2);
        System.arraycopy(counter, 0, sessionBlock , 6, 2);
        System.arraycopy(sessionValue, 0, sessionBlock , 8, 2);
        System.arraycopy(counter, 0, sessionBlock , 10, 2);
        System.arraycopy(sessionValue, 0, sessionBlock , 12, 2);
        System.arraycopy(counter, 0, sessionBlock , 14, 2);
        return sessionBlock;
    }

    private void sendSecureCommand(byte cmd, int addr, int numofblocks, byte[] writeData,
                                  boolean forMACGeneration) {

        final String className = decodeString(12, (char) (0), 0).intern();
        if (initVector == null) {
            throw new UsageException(decodeString(24, (char) (0), 1607).intern());
        }

        if (sessionBlock == null) {
            throw new UsageException(decodeString(24, (char) (0), 1607).intern());
        }

        byte[] finalData = null;
        /* command | CmdCtr | initVector | Address | NumOfBlocks */
        byte[] commandHeader = new byte[11];

        byte[] cmacData = null, cmac = null;

        if (writeData.length == 4) {
            // Pad a 4-byte payload to a full block.
            writeData = altCipher.addPadding(writeData, ICryptoGram.PaddingMethod.METHOD2, 0);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(13, (char) (0), 1216).intern() + writeData.length);
        }

        boolean has2ByteNumOFBlocks = false;

        if (cmd == -74 || cmd == -73 || cmd == -72 || cmd == -71) {
            final byte[] numOfBlocksByte = CustomModules.getUtility().intToBytes(numofblocks, 2);
            commandHeader[9] = numOfBlocksByte[0];
            commandHeader[10] = numOfBlocksByte[1];
            has2ByteNumOFBlocks = true;
        }

        final byte[] addrArray = CustomModules.getUtility().intToBytes(addr, 2);

        // Without MAC generation the payload is sent as it is.
        byte[] encrData = writeData;
        if (forMACGeneration && writeData != null) {
            sessionBlock = buildSessionBlock(
                    CustomModules.getUtility().intToBytes(sessionValue, 2),
                    CustomModules.getUtility().intToBytes(cmdCounter, 2),
                    false);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(10, (char) (0), 1631).intern() + CustomModules.getUtility().byteToHexString(sessionBlock));
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(21, '\ua174', 1641).intern() +
                    writeData.length);

            encrData = altCipher.encrypt(encKey, sessionBlock, writeData);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(25, '\u8d57', 1662).intern() + CustomModules.getUtility().byteToHexString(encrData));
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(11, (char) (0), 1687).intern() + CustomModules.getUtility().byteToHexString(encrData));
        }

        Arrays.fill(sessionBlock, (byte) 0);


        commandHeader[0] = cmd;
        final byte[] cmdCntArray = CustomModules.getUtility().intToBytes(cmdCounter, 2);
        commandHeader[1] = cmdCntArray[0];
        commandHeader[2] = cmdCntArray[1];

        commandHeader[3] = initVector[0];
        commandHeader[4] = initVector[1];
        commandHeader[5] = initVector[2];
        commandHeader[6] = initVector[3];

        commandHeader[7] = addrArray[0];
        commandHeader[8] = addrArray[1];

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1698).intern() + CustomModules.getUtility().byteToHexString(commandHeader));

        if (has2ByteNumOFBlocks) {
            cmacData = Arrays.copyOf(commandHeader, 11);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1715).intern() + CustomModules.getUtility().byteToHexString(cmacData));
        } else {
            cmacData = Arrays.copyOf(commandHeader, 9);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1715).intern() + CustomModules.getUtility().byteToHexString(cmacData));
        }

        cmacData = CustomModules.getUtility().append(cmacData, encrData);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(19, (char) (0), 1730).intern() + CustomModules.getUtility().byteToHexString(cmacData));

        if (encrData != null) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(16, '\u7158', 1749).intern() + CustomModules.getUtility().byteToHexString(cmacData) +
                    decodeString(10, (char) (19824), 1765).intern() + (cmacData.length));

            final byte[] macBuf = cmacEngine.getCMAC(macKey, cmacData);
            cmac = truncateCmac(macBuf);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(13, '\ufde2', 1775).intern() + CustomModules.getUtility().byteToHexString(cmac));
        }

        if (cmd == -74 || cmd == -73) {
            final byte[] numOfBlocksByte = CustomModules.getUtility().intToBytes(numofblocks, 2);

            if (encrData != null) {
                finalData = new byte[encrData.length + 5];
                finalData[0] = cmd;
                finalData[1] = addrArray[0];
                finalData[2] = addrArray[1];
                finalData[3] = numOfBlocksByte[0];
                finalData[4] = numOfBlocksByte[1];
                System.arraycopy(encrData, 0, finalData, 5, encrData.length);
            } else {
                finalData = null;
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1788).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData, cmac)));

            finalData = transceive(CustomModules.getUtility().append(finalData, cmac));

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1803).intern() + CustomModules.getUtility().byteToHexString(finalData));

            if (finalData != null && finalData.length != 0) {
                if (finalData[0] != (byte) 0x90) {
                    throw new PICCException(decodeString(11, (char) (19241), 1848).intern() + ISOResponseCodes.sNativeRespStatus.get(finalData[0]));
                }
            } else {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
        } else if (cmd == -72 || cmd == -71) {

            byte[] noOfBlocks = CustomModules.getUtility().intToBytes(numofblocks, 2);

            if (encrData != null) {
                finalData = new byte[encrData.length + 5];
                finalData[0] = cmd;
                finalData[1] = addrArray[0];
                finalData[2] = addrArray[1];
                finalData[3] = noOfBlocks[0];
                finalData[4] = noOfBlocks[1];

                // Copy the payload.
                System.arraycopy(encrData, 0, finalData, 5, encrData.length);
            } else {
                finalData = null;
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1788).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData, cmac)));

            finalData = transceive(CustomModules.getUtility().append(finalData, cmac));

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1803).intern() + CustomModules.getUtility().byteToHexString(finalData));

            if (finalData != null && finalData.length != 0) {
                if (finalData[0] != (byte) 0x90) {
                    throw new PICCException(decodeString(11, (char) (19241), 1848).intern() + ISOResponseCodes.sNativeRespStatus.get(finalData[0]));
                }
            } else {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
        } else {
            if (encrData != null) {
                finalData = new byte[encrData.length + 3];
                finalData[0] = cmd;
                finalData[1] = addrArray[0];
                finalData[2] = addrArray[1];

                // Copy the payload.
                System.arraycopy(encrData, 0, finalData, 3, encrData.length);
            } else {
                finalData = null;
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1788).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData, cmac)));

            finalData = transceive(CustomModules.getUtility().append(finalData, cmac));

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1803).intern() + CustomModules.getUtility().byteToHexString(finalData));

            if (finalData != null && finalData.length != 0) {
                if (finalData[0] != (byte) 0x90) {
                    throw new PICCException(decodeString(11, (char) (19241), 1848).intern() + ISOResponseCodes.sNativeRespStatus.get(finalData[0]));
                }
            } else {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
        }

        /* Increase Cmd Counter*/
        cmdCounter++;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(22, (char) (0), 1859).intern() + cmdCounter);

        if (finalData.length != 1) {
            commandHeader[0] = finalData[0];
            commandHeader[1] = (byte) (cmdCounter);
            commandHeader[2] = (byte) (cmdCounter >> 8);

            commandHeader[3] = initVector[0];
            commandHeader[4] = initVector[1];
            commandHeader[5] = initVector[2];
            commandHeader[6] = initVector[3];
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(21, (char) (0), 1881).intern() + CustomModules.getUtility().byteToHexString(commandHeader));

            Arrays.fill(sessionBlock, (byte) 0);
            cmac = cmacEngine.getCMAC(macKey, commandHeader);
            cmac = truncateCmac(cmac);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(35, (char) (0), 1902).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData[0], cmac)));

            /* The response CMAC is computed and logged, but not verified. */
            return;
        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(14, (char) (0), 1937).intern() + finalData[0]);
        }
    }

    public void writeValue(IPlusSL3.WriteMode mode, int blockNumber, int value, byte address) {
        if (sessionActive) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u0b44', 1951).intern());
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, '\u7cab', 2015).intern());
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, (char) (0), 2077).intern());
        } else {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u5e22', 2139).intern());
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(27, (char) (0), 2203).intern() + mode
                        + decodeString(11, (char) (0), 463).intern() + blockNumber
                        + decodeString(9, '\u0f1d', 2230).intern() + value
                        + decodeString(12, '\uba4f', 2239).intern() + address);

        if (mode == null) {
            throw new UsageException(decodeString(31, '\u9697', 903).intern());
        }

        byte[] valueBlock = new byte[16];
        write(mode, blockNumber, buildValueBlock(CustomModules.getUtility().intToBytes(value, 4), address, valueBlock));
    }

    public void writeValue(IPlusSL3.WriteMode mode, int blockNumber, ValueBlockInfo info) {
        if (sessionActive) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u0b44', 1951).intern());
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, '\u7cab', 2015).intern());
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, (char) (0), 2077).intern());
        } else {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u5e22', 2139).intern());
        }

        if (mode == null) {
            throw new UsageException(decodeString(32, (char) (0), 2251).intern());
        }

        if (info == null) {
            throw new UsageException(decodeString(49, '\ubc82', 2283).intern());
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(22, '\udbd3', 2332).intern() + mode
                        + decodeString(11, (char) (0), 463).intern() + blockNumber
                        + decodeString(9, '\u0f1d', 2230).intern() + info.getDataValue()
                        + decodeString(12, '\uba4f', 2239).intern() + info.getAddressByte());

        byte[] valueBlock = new byte[16];
        write(mode, blockNumber, buildValueBlock(CustomModules.getUtility().intToBytes(info.getDataValue(), 4), info.getAddressByte(), valueBlock));
    }

    /**
     * Fills {@code block} with the value block layout: value, inverted value, value,
     * then address, inverted address, address, inverted address.
     */
    private byte[] buildValueBlock(byte[] value, int address, byte[] block) {
        if (value.length != 4) {
            throw new UsageException(decodeString(43, (char) (0), 2354).intern());
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(27, (char) (0), 2397).intern()
                        + CustomModules.getUtility().byteToHexString(value) + decodeString(10, '\uc096', 2424).intern()
                        + address + decodeString(7, '\u8e39', 2434).intern()
                        + CustomModules.getUtility().byteToHexString(block));

        block[0] = value[0];
        block[1] = value[1];
        block[2] = value[2];
        block[3] = value[3];
        block[4] = (byte) ~block[0];
        block[5] = (byte) ~block[1];
        block[6] = (byte) ~block[2];
        block[7] = (byte) ~block[3];
        block[8] = block[0];
        block[9] = block[1];
        block[10] = block[2];
        block[11] = block[3];
        block[12] = (byte) address;
        block[13] = (byte) ~address;
        block[14] = block[12];
        block[15] = block[13];

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(28, (char) (0), 2441).intern() + CustomModules.getUtility().byteToHexString(block));
        return block;
    }

    /**
     * Returns the truncated CMAC built from the argument ({@code cmac}) by copying every second byte.
     * The argument is modified in place.
     *
     * @param cmac the byte array to be truncated
     * @return the truncated {@code cmac} byte array, that now contains only the odd-indexed entries
     */
    static byte[] truncateCmac(byte[] cmac) {
        for (int i = 1, j = 0; i < 16; i += 2, j++) {
            cmac[j] = cmac[i];
        }
        return Arrays.copyOfRange(cmac, 0, 8);
    }

    public void changeKey(boolean isKeyEncrypted, int keyNumber, byte[] keyValue) {
        if (keyNumber < 0) {
            throw new UsageException(decodeString(49, (char) (0), 934).intern());
        }

        if (keyValue == null || keyValue.length == 0) {
            throw new UsageException(decodeString(38, (char) (0), 2469).intern());
        }

        byte command = -96;
        if (isKeyEncrypted) {
            command = -95;
        }

        sendSecureCommand(command, keyNumber, keyNumber, keyValue, true);
    }
	private static int seqCounter = 0;
	private static int opCounter = 1;
	private byte[] macBuffer;
	boolean sessionBroken;
	
	final CustomModules reader;
	final ICryptoGram cipher;
	private int pendingState;
	private byte[] chainBuffer;
	
	byte[] tiValue;
	
	private byte[] keyA;
	
	private byte[] keyB;
	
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
			macOut = truncateCmac(macOut);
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
			byte[] sessionVector = buildResponseSessionBlock(writeCnt,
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
			macOutput = truncateCmac(macOutput);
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

	byte[] buildResponseSessionBlock(byte[] writeCnt, byte[] readCnt, boolean writeMode){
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
    private static int opCounterPrev;
    private boolean authenticated = false;
    private byte[] pcdCapabilities;
    private byte[] pdCapabilities;
    byte[] transactionId;
    private byte[] sessionBuffer;
    final ICryptoGram primaryCipher;
    IKeyData updatedSessionKey;
    private byte[] iv;
    int keyNumber;

    /**
     * Increments the value in blockNumber by value, sent as 4 bytes, with the same block as source
     * and destination. Command byte is 0xB1 with a response MAC and 0xB0 without.
     */
    public void increment(boolean macOnResponse, int blockNumber, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(30, '\0', 3576).intern() + macOnResponse + decodeString(10, '\u251e', 2791).intern()
                        + blockNumber + decodeString(8, '\0', 3606).intern() + value);
        int command;
        if (macOnResponse) {
            int counter = opCounter + 113;
            opCounterPrev = counter % 128;
            command = -79;
        } else {
            int counter = opCounter + 69;
            opCounterPrev = counter % 128;
            command = -80;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, CustomModules.getUtility().intToBytes(value, 4), true);
        int counter = opCounterPrev + 33;
        opCounter = counter % 128;
        if (counter % 2 == 0) {
            try {
                int trap = 66 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Decrements the value in blockNumber by value, sent as 4 bytes. Without a response MAC the
     * command byte is 0xB2.
     */
    public void decrement(boolean macOnResponse, int blockNumber, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(30, '\uff17', 3614).intern() + macOnResponse + decodeString(11, '\0', 463).intern()
                        + blockNumber + decodeString(9, '\u0f1d', 2230).intern() + value);
        int command;
        if (!macOnResponse) {
            int counter = opCounterPrev + 3;
            opCounter = counter % 128;
            command = -78;
        } else {
            int counter = opCounter + 79;
            opCounterPrev = counter % 128;
            command = counter % 2 == 0 ? -77 : 123;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, CustomModules.getUtility().intToBytes(value, 4), true);
        int counter = opCounterPrev + 23;
        opCounter = counter % 128;
    }

    /**
     * Increments the value in sourceBlock and writes the result to destinationBlock in one
     * command. Command byte is 0xB7 with a response MAC and 0xB6 without.
     */
    public void incrementTransfer(boolean macOnResponse, int sourceBlock, int destinationBlock, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(46, '\u5438', 3644).intern() + macOnResponse + decodeString(17, '\0', 3690).intern()
                        + sourceBlock + decodeString(15, '\u9d90', 3707).intern() + destinationBlock
                        + decodeString(9, '\u0f1d', 2230).intern() + value);
        int command;
        if (!macOnResponse) {
            int counter = opCounterPrev + 15;
            opCounter = counter % 128;
            command = -74;
        } else {
            int counter = opCounterPrev + 57;
            opCounter = counter % 128;
            command = -73;
        }
        sendValueCommand((byte) command, sourceBlock, destinationBlock, CustomModules.getUtility().intToBytes(value, 4), true);
    }

    /**
     * Decrements the value in sourceBlock and writes the result to destinationBlock in one
     * command. Command byte is 0xB9 with a response MAC and 0xB8 without.
     */
    public void decrementTransfer(boolean macOnResponse, int sourceBlock, int destinationBlock, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(46, '\u938e', 3722).intern() + macOnResponse + decodeString(17, '\0', 3690).intern()
                        + sourceBlock + decodeString(15, '\u9d90', 3707).intern() + destinationBlock
                        + decodeString(9, '\u0f1d', 2230).intern() + value);
        int command;
        if (macOnResponse) {
            int counter = opCounterPrev + 113;
            opCounter = counter % 128;
            command = -71;
        } else {
            int counter = opCounter + 91;
            opCounterPrev = counter % 128;
            command = -72;
        }
        sendValueCommand((byte) command, sourceBlock, destinationBlock, CustomModules.getUtility().intToBytes(value, 4), true);
    }

    /**
     * Commits the pending value result to blockNumber. It carries no data, so an empty array and
     * false are passed. Without a response MAC the command byte is 0xB4.
     */
    public void transfer(boolean macOnResponse, int blockNumber) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(28, '\0', 3768).intern() + macOnResponse + decodeString(11, '\0', 463).intern()
                        + blockNumber);
        int command;
        if (!macOnResponse) {
            command = -76;
        } else {
            int counter = opCounter + 7;
            opCounterPrev = counter % 128;
            command = counter % 2 != 0 ? 98 : -75;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, new byte[0], false);
        int counter = opCounter + 87;
        opCounterPrev = counter % 128;
        if (counter % 2 == 0) {
            return;
        }
        try {
            int trap = 45 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Loads the value of blockNumber for a later transfer. It carries no data, like transfer.
     */
    public void restore(boolean macOnResponse, int blockNumber) {
        int counter = opCounterPrev + 73;
        opCounter = counter % 128;
        // A negative block number is rejected before anything is logged or sent.
        if (blockNumber < 0) {
            throw new UsageException(decodeString(57, '\0', 3796).intern());
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(26, '\ub566', 3853).intern() + macOnResponse + decodeString(11, '\0', 463).intern()
                        + blockNumber);
        int command;
        if (!macOnResponse) {
            // Without a response MAC the command byte is 0xC2.
            command = -62;
        } else {
            int restoreCounter = opCounter + 73;
            opCounterPrev = restoreCounter % 128;
            command = restoreCounter % 2 == 0 ? -61 : 123;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, new byte[0], false);
    }

    /**
     * Two-pass mutual authentication. With isAuthCheck true it is a first authentication that
     * sends a 4-byte header (command, two key-number bytes, input length) plus the input. With it
     * false it is a following authentication that sends a 3-byte header (0x76) and no payload. On
     * success it sets authenticated, the session keys and, for a first authentication,
     * transactionId and both capability fields.
     */
    final void authenticate(boolean isAuthCheck, IKeyData iKeyData, int keyNo, byte[] input) {
        String tag = decodeString(12, '\0', 0).intern();
        int headerLength;
        if (isAuthCheck) {
            int counter = opCounter + 103;
            opCounterPrev = counter % 128;
            headerLength = counter % 2 != 0 ? 2 : 4;
        } else {
            headerLength = 3;
        }
        byte[] CMDHeader = new byte[headerLength];
        // A null input is treated as empty, so the length byte becomes 0.
        byte[] Input = input == null ? new byte[0] : input;
        // RndA is 16 fresh random bytes, and its rotated form must come back from the card.
        byte[] random = customModules.getCrypto().generateRandom(16);
        if (isAuthCheck) {
            int counter = opCounterPrev + 61;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                CMDHeader[0] = 14;
                cardType = 0;
                keyNumber = 1;
            } else {
                CMDHeader[0] = 112;
                cardType = 0;
                keyNumber = 0;
            }
            // A first authentication starts a new session, so any buffered session data is
            // dropped.
            sessionBuffer = null;
        } else {
            CMDHeader[0] = 118;
        }

        byte[] realKeyNo = CustomModules.getUtility().intToBytes(keyNo, 2);

        CMDHeader[1] = realKeyNo[0];
        CMDHeader[2] = realKeyNo[1];
        byte[] payload;
        if (isAuthCheck) {
            int counter = opCounterPrev + 61;
            opCounter = counter % 128;
            // Only the low 8 bits of the input length are sent. An input of 256 bytes is announced
            // as length 0.
            CMDHeader[3] = (byte) Input.length;
            payload = Arrays.copyOf(Input, Input.length);
        } else {
            payload = new byte[0];
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(15, '\0', 1788).intern()
                + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{CMDHeader, payload})));
        byte[] response = transceive(CustomModules.getUtility().append(new byte[][]{CMDHeader, payload}));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(18, '\u1034', 3879).intern()
                + CustomModules.getUtility().byteToHexString(response));
        if (response == null || response.length == 0) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        // 0x90 (-112) in the first byte means success. The remaining bytes are the card's
        // encrypted RndB.
        if (response[0] != -112) {
            throw new PICCException(decodeString(11, '\u4b29', 1848).intern()
                    + ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(response[0])));
        }
        byte[] encryptedRndB = Arrays.copyOfRange(response, 1, response.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(38, '\u4dac', 3897).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndB));
        sessionKey = iKeyData;
        // The IV is all zero for a first authentication. A following authentication builds it from
        // cardType and keyNumber instead.
        iv = new byte[16];
        if (!isAuthCheck) {
            int counter = opCounterPrev + 53;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                byte[] counterBytes = CustomModules.getUtility().intToBytes(keyNumber, 5);
                iv = buildSessionBlock(CustomModules.getUtility().intToBytes(cardType, 2), counterBytes, true);
            } else {
                byte[] counterBytes = CustomModules.getUtility().intToBytes(keyNumber, 2);
                iv = buildSessionBlock(CustomModules.getUtility().intToBytes(cardType, 2), counterBytes, true);
            }
        } else {
            Arrays.fill(iv, (byte) 0);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(6, '\0', 3935).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(28, '\u4675', 3941).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndB));
        byte[] decryptedRndB = decryptChunk(encryptedRndB);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(14, '\0', 3969).intern()
                + CustomModules.getUtility().byteToHexString(decryptedRndB));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(8, '\0', 3983).intern()
                + CustomModules.getUtility().byteToHexString(random));
        // The card expects RndB rotated left by one byte, appended after RndA. With 16-byte
        // randoms authData is 32 bytes.
        byte[] rotatedRndB = CustomModules.getUtility().rotateOneByteLeft(decryptedRndB);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(22, '\0', 3991).intern()
                + CustomModules.getUtility().byteToHexString(rotatedRndB));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(15, '\u51cc', 4013).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        if (isAuthCheck) {
            Arrays.fill(iv, (byte) 0);
        } else {
            iv = buildSessionBlock(CustomModules.getUtility().intToBytes(keyNumber, 2), CustomModules.getUtility().intToBytes(cardType, 2), true);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(17, '\0', 4028).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        byte[] authData = CustomModules.getUtility().append(new byte[][]{random, rotatedRndB});
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(19, '\0', 4045).intern()
                + CustomModules.getUtility().byteToHexString(authData));
        byte[] encryptedAuthData = encryptChunk(authData);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(28, '\0', 4064).intern()
                + CustomModules.getUtility().byteToHexString(encryptedAuthData));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 4092).intern()
                + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append((byte) 114, encryptedAuthData)));
        // The second pass is the encrypted authData prefixed with 0x72 (114).
        byte[] secondResponse = transceive(CustomModules.getUtility().append((byte) 114, encryptedAuthData));
        if (secondResponse == null || secondResponse.length == 0) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(43, '\u3894', 4108).intern()
                + CustomModules.getUtility().byteToHexString(secondResponse));
        // The same status check as the first reply applies. Here the payload is the card's
        // encrypted answer.
        if (secondResponse[0] != -112) {
            throw new PICCException(decodeString(11, '\u4b29', 1848).intern()
                    + ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(secondResponse[0])));
        }
        byte[] encryptedRndA = Arrays.copyOfRange(secondResponse, 1, secondResponse.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(18, '\u1034', 3879).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndA));
        if (isAuthCheck) {
            Arrays.fill(iv, (byte) 0);
        } else {
            byte[] counterBytes = CustomModules.getUtility().intToBytes(keyNumber, 2);
            iv = buildSessionBlock(CustomModules.getUtility().intToBytes(cardType, 2), counterBytes, true);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(6, '\0', 3935).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        byte[] decryptedRndA = decryptChunk(encryptedRndA);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(52, '\0', 4151).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndA));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(20, '\u1233', 4203).intern()
                + CustomModules.getUtility().byteToHexString(decryptedRndA));
        byte[] expectedRndA = CustomModules.getUtility().rotateOneByteLeft(random);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(9, '\0', 4223).intern()
                + CustomModules.getUtility().byteToHexString(expectedRndA));
        if (isAuthCheck) {
            // For a first authentication the decrypted reply holds TI in bytes 0..3, the rotated
            // RndA in 4..19, the card capabilities in 20..25 and the reader capabilities in
            // 26..31. A reply shorter than 20 bytes throws when the slices are taken.
            transactionId = Arrays.copyOfRange(decryptedRndA, 0, 4);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(11, '\0', 4232).intern()
                    + CustomModules.getUtility().byteToHexString(transactionId));
            pdCapabilities = Arrays.copyOfRange(decryptedRndA, 20, 26);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(20, '\0', 4243).intern()
                    + CustomModules.getUtility().byteToHexString(pdCapabilities));
            pcdCapabilities = Arrays.copyOfRange(decryptedRndA, 26, 32);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 4263).intern()
                    + CustomModules.getUtility().byteToHexString(pcdCapabilities));
            decryptedRndA = Arrays.copyOfRange(decryptedRndA, 4, 20);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(19, '\0', 4279).intern()
                    + CustomModules.getUtility().byteToHexString(decryptedRndA));
        }
        // If the card does not return RndA rotated left by one byte, it did not use the same key.
        // authenticated then stays unset and no session keys are derived.
        if (!Arrays.equals(expectedRndA, decryptedRndA)) {
            throw new SecurityException(decodeString(21, '\0', 4298).intern());
        }
        authenticated = true;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(26, '\0', 4319).intern());
        // The IV is cleared before the key derivation, which encrypts with it.
        Arrays.fill(iv, (byte) 0);
        apduExchange(random, decryptedRndB);
        // The license counter is bumped only after a verified authentication.
        LicenseManager.incrementCounter();
        int counter = opCounterPrev + 7;
        opCounter = counter % 128;
        if (counter % 2 == 0) {
            try {
                int trap = 14 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    // Derives the encryption and MAC session keys from the two random numbers of the authentication.
    void generateSessionKeys(byte[] rndA, byte[] rndB) {
        // Layout is RndA[11..15], then RndB[11..15], then RndA[4..8] XOR RndB[4..8], then a final
        // constant byte 0x11. Both arrays must hold at least 16 bytes.
        byte[] encVector = new byte[16];
        int i = 0;
        while (i < 5) {
            int counter = opCounter + 85;
            opCounterPrev = counter % 128;
            if (counter % 2 != 0) {
                encVector[i] = rndA[i >> 31];
                encVector[i + 5] = rndB[i << 12];
                encVector[i >> 32] = (byte) (rndA[i - 5] & rndB[i / 3]);
                i += 58;
                continue;
            }
            encVector[i] = rndA[i + 11];
            encVector[i + 5] = rndB[i + 11];
            encVector[i + 10] = (byte) (rndA[i + 4] ^ rndB[i + 4]);
            i++;
        }
        encVector[15] = (byte) 17;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(11, '\0', 4345).intern() + CustomModules.getUtility().byteToHexString(encVector));
        byte[] encrypt = altCipher.encrypt(sessionKey, iv, encVector);
        // Keep the key used for the authentication, because the MAC key below is derived from it
        // and not from the new encryption key.
        IKeyData iKeyData = sessionKey;
        sessionKey = altCipher.getKeyInfo(encrypt);
        // The IV is zeroed again so the MAC derivation does not start from a state the first
        // encryption may have left behind.
        Arrays.fill(iv, (byte) 0);
        // Layout is RndA[7..11], then RndB[7..11], then RndA[0..4] XOR RndB[0..4], then a final
        // constant byte 0x22, which keeps it distinct from the encryption vector.
        byte[] macVector = new byte[16];
        int j = 0;
        while (j < 5) {
            macVector[j] = rndA[j + 7];
            macVector[j + 5] = rndB[j + 7];
            macVector[j + 10] = (byte) (rndA[j] ^ rndB[j]);
            j++;
            int counter = opCounterPrev + 117;
            opCounter = counter % 128;
        }
        macVector[15] = (byte) 34;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(11, '\u51eb', 4356).intern() + CustomModules.getUtility().byteToHexString(macVector));
        encrypt = altCipher.encrypt(iKeyData, iv, macVector);
        updatedSessionKey = altCipher.getKeyInfo(encrypt);
    }

    boolean configured;
    TotalMemSize memSize;

    /** Historical bytes identifying a PLUS X card */
    private final byte[] plusXHistoricalBytes = utilityCommand;
    /** Historical bytes identifying a PLUS S card */
    private final byte[] plusSHistoricalBytes = loggerCommand;
    /** Historical bytes identifying a PLUS SE card */
    private static final byte[] seCommands = commandTemplate;

    private static final byte[] cryptoTemplate = zeroBlock;

    /**
     * Cipher and Session Key
     */

    IKeyData cmacKey;
    byte[] cardAtr;
    private boolean active = false;

    private byte[] lastBlock;

    /**
     * Counters selecting between code paths. The alternate paths, which fail on purpose,
     * are not taken while sequenceCounter stays odd and sequenceIndex stays even.
     */
    private static int sequenceCounter = 1;
    private static int sequenceIndex;

    private byte[] encryptChunk(byte[] chunk) {
        int counter = sequenceIndex + 73;
        sequenceCounter = counter % 128;
        byte[] ret;
        if ((counter % 2 == 0 ? 74 : 35) != 35) {
            ret = altCipher.encrypt(sessionKey, iv, chunk);
            int len = ret.length;
            iv = Arrays.copyOfRange(ret, len % 123, len);
        } else {
            ret = altCipher.encrypt(sessionKey, iv, chunk);
            int len = ret.length;
            iv = Arrays.copyOfRange(ret, len - 16, len);
        }
        return ret;
    }

    private byte[] decryptChunk(byte[] chunk) {
        int counter = sequenceIndex + 89;
        sequenceCounter = counter % 128;
        byte[] ret;
        if (counter % 2 == 0) {
            ret = altCipher.decrypt(sessionKey, iv, chunk);
            iv = Arrays.copyOfRange(chunk, chunk.length >>> 11, chunk.length);
        } else {
            ret = altCipher.decrypt(sessionKey, iv, chunk);
            iv = Arrays.copyOfRange(chunk, chunk.length - 16, chunk.length);
        }
        counter = sequenceIndex + 31;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            int trap = 45 / 0;
        }
        return ret;
    }

    /**
     * Returns the name of the PLUS sub type.
     */
    public final String getSubTypeName() {
        int counter = sequenceCounter + 69;
        sequenceIndex = counter % 128;
        resolveSubType();
        if (counter % 2 != 0) {
            int trap = 3 / 0;
        }
        if (subType == null) {
            counter = sequenceIndex + 41;
            sequenceCounter = counter % 128;
            subType = IPlus.SubType.UNKNOWN;
            if (counter % 2 == 0) {
                ((AbstractPlusCommand) null).baseHashCode();
            }
        }

        switch (subType) {

            case PLUS_X:
                return decodeString(14, '\u01fa', 4367).intern();
            case PLUS_S: {
                String name = decodeString(14, '\uea6e', 4381).intern();
                counter = sequenceCounter + 73;
                sequenceIndex = counter % 128;
                return name;
            }
            case PLUS_SE:
                return decodeString(15, '\0', 4395).intern();
            default:
                return decodeString(12, '\0', 4410).intern();
        }
    }

    /**
     * Returns the UID of the card
     * 
     * @return 7 byte UID
     */
    public byte[] getUID() {
        int counter = sequenceIndex + 31;
        sequenceCounter = counter % 128;
        if ((counter % 2 == 0 ? 20 : 75) != 20) {
            return Arrays.copyOfRange(read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0), 0x00, 0x07);
        }
        return Arrays.copyOfRange(read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0), 0x01, 0x1D);
    }

    /**
     * 
     * Get the Historical bytes from the ATS/ATR of the PICC
     * 
     * @return - an array containing the Historical Bytes
     */
    private byte[] getHistoricalBytes() {
        int counter = sequenceCounter + 125;
        sequenceIndex = counter % 128;
        byte[] ret = getReader().getProtocolDetails().historicalBytes;
        counter = sequenceCounter + 41;
        sequenceIndex = counter % 128;
        return ret;
    }

    public int getTotalMemory() {
        IPlus.SecurityLevel level = getSecurityLevel();
        if (level != IPlus.SecurityLevel.SL0) {
            byte[] pResponse = transceive(new byte[] {});
            if (pResponse == null || pResponse.length == 0x00) {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
            if (pResponse[0x00] != (byte) 0x09) {
                memSize = TotalMemSize.FourK;
                return 4096;
            }
            byte[] pResponse1 = transceive(new byte[] {});
            if (pResponse1 == null || pResponse1.length == 0x00) {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
            if (pResponse1[0x00] != (byte) 0x09) {
                memSize = TotalMemSize.TwoK;
                return 2048;
            }
            int counter = sequenceIndex + 115;
            sequenceCounter = counter % 128;
            memSize = TotalMemSize.OneK;
            if (counter % 2 == 0) {
                return 1209;
            }
            return 1024;
        }

        // SL0
        byte[] pResponse = transceive(CustomModules.getUtility().append(new byte[][]{new byte[] {}, cryptoTemplate}));
        if (pResponse == null) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        int counter = sequenceIndex + 15;
        sequenceCounter = counter % 128;
        if (pResponse.length == 0x00) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        if (pResponse[0x00] != (byte) 0x09) {
            memSize = TotalMemSize.FourK;
            return 4096;
        }
        counter = sequenceIndex + 111;
        sequenceCounter = counter % 128;
        byte[] pResponse1 = transceive(CustomModules.getUtility().append(new byte[][]{{(byte) 0xA8, (byte) 0x22, 0x40}, cryptoTemplate}));
        if (pResponse1 == null) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        counter = sequenceIndex + 105;
        sequenceCounter = counter % 128;
        if (pResponse1.length == 0x00) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        if (pResponse1[0x00] != (byte) 0x09) {
            memSize = TotalMemSize.TwoK;
            return 2048;
        }
        counter = sequenceCounter + 41;
        sequenceIndex = counter % 128;
        memSize = TotalMemSize.OneK;
        if (counter % 2 != 0) {
            return 27103;
        }
        return 1024;
    }

    final IPlus.SecurityLevel getSecurityLevel() {
        int counter = sequenceCounter + 43;
        sequenceIndex = counter % 128;
        byte[] pResponse;
        if (counter % 2 != 0) {
            IUtility sequence = CustomModules.getUtility();
            byte[][] bytes = new byte[3][];
            bytes[1] = new byte[]{(byte) 0xA8};
            bytes[1] = new byte[0];
            pResponse = transceive(sequence.append(bytes));
        } else {
            pResponse = transceive(CustomModules.getUtility().append(new byte[][]{{(byte) 0xA8}, new byte[16]}));
        }
        if (pResponse == null || pResponse.length == 0x00) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        if (pResponse[0x00] == (byte) 0x0B) {
            counter = sequenceIndex + 91;
            sequenceCounter = counter % 128;
            securityLevel = IPlus.SecurityLevel.SL3;
            if (counter % 2 == 0) {
                ((AbstractPlusCommand) null).baseHashCode();
            }
            return IPlus.SecurityLevel.SL3;
        }
        securityLevel = IPlus.SecurityLevel.SL0;
        counter = sequenceIndex + 51;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            int trap = ((Object[]) null).length;
        }
        return IPlus.SecurityLevel.SL0;
    }

    /**
     * Function to convert sector number to block number for AES keys
     * @param sectorNumber sector number to convert
     * @return block number of the sector's AES key
     */
    public int sectorNumberToBlockNumberForAESKeys(byte sectorNumber) {
        int counter = sequenceCounter + 57;
        sequenceIndex = counter % 128;
        int sectorNumberToBeConverted;
        if (counter % 2 != 0) {
            byte[] sectorBytes = new byte[1];
            sectorBytes[1] = sectorNumber;
            sectorNumberToBeConverted = CustomModules.getUtility().bytesToInt(sectorBytes);
            if (sectorNumberToBeConverted > 36) {
                throw new UsageException(decodeString(27, '\0', 4422).intern());
            }
        } else {
            sectorNumberToBeConverted = CustomModules.getUtility().bytesToInt(new byte[]{sectorNumber});
            if (sectorNumberToBeConverted > 39) {
                throw new UsageException(decodeString(27, '\0', 4422).intern());
            }
        }

        if (sectorNumberToBeConverted >= 0) {
            short sectorStart = ByteBuffer.wrap(new byte[]
                    {
                        0x40,
                        CustomModules.getUtility().intToBytes(sectorNumberToBeConverted << 0x01, 1)[0x00]
                    }).getShort();
            counter = sequenceIndex + 99;
            sequenceCounter = counter % 128;
            return sectorStart;
        }
        throw new UsageException(decodeString(27, '\0', 4422).intern());
    }

    /**
     * Checks if Original Tag
     * @return - always true once the check has run
     */
    public boolean doOriginalityCheck() {
        byte[] signature, vAtribute = new byte[]{};
        String checkifnxpdata = decodeString(32, '\u5c06', 4449).intern();
        signature = CustomModules.getUtility().stringToBytes(checkifnxpdata);
        authenticate(true, altCipher.getKeyInfo(signature), 32768, vAtribute);

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(34, '\u9b4c', 4481).intern() + true
                + decodeString(12, '\uf5f4', 4515).intern() + CustomModules.getUtility().byteToHexString(null)
                + decodeString(13, '\u3146', 117).intern() + CustomModules.getUtility().byteToHexString(vAtribute));

        int counter = sequenceCounter + 31;
        sequenceIndex = counter % 128;
        return true;
    }

    /**
     * Returns the Tag Delivery format name
     * 
     * @return the string containing delivery format, or null for other sub types
     */
    public String getDeliveryType() {
        resolveSubType();
        if (subType == IPlus.SubType.PLUS_X) {
            switch (getTotalMemory()) {
                case 2048:
                    return decodeString(9, '\u6e01', 4527).intern();
                case 4096:
                    return decodeString(9, '\0', 4536).intern();
                default:
                    String name = decodeString(9, '\u8443', 4545).intern();
                    int counter = sequenceIndex + 27;
                    sequenceCounter = counter % 128;
                    return name;
            }
        }
        if (subType != IPlus.SubType.PLUS_S) {
            return null;
        }
        int counter = sequenceIndex + 93;
        sequenceCounter = counter % 128;
        int buffElement = getTotalMemory();
        if (counter % 2 == 0) {
            int trap = 35 / 0;
        }
        switch (buffElement) {
            case 2048:
                break;
            case 4096:
                return decodeString(10, '\u858d', 4564).intern();
            default:
                return decodeString(10, '\0', 4574).intern();
        }
        String name = decodeString(10, '\0', 4554).intern();
        counter = sequenceIndex + 33;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            int trap = 66 / 0;
        }
        return name;
    }

    /**
     * Resolves Plus Sub Type
     */
    private void resolveSubType() {
        byte[] historicalBytes = getHistoricalBytes();
        if (historicalBytes != null) {
            int counter = sequenceIndex + 97;
            sequenceCounter = counter % 128;
            if (getHistoricalBytes().length == plusXHistoricalBytes.length) {
                counter = sequenceIndex + 21;
                sequenceCounter = counter % 128;
                if (counter % 2 == 0) {
                    boolean matches = Arrays.equals(getHistoricalBytes(), plusXHistoricalBytes);
                    int trap = ((Object[]) null).length;
                    if (matches) {
                        subType = IPlus.SubType.PLUS_X;
                        return;
                    }
                } else if (Arrays.equals(getHistoricalBytes(), plusXHistoricalBytes)) {
                    subType = IPlus.SubType.PLUS_X;
                    return;
                }
                if (Arrays.equals(getHistoricalBytes(), plusSHistoricalBytes)) {
                    subType = IPlus.SubType.PLUS_S;
                    return;
                }
                if (Arrays.equals(getHistoricalBytes(), seCommands)) {
                    counter = sequenceCounter + 3;
                    sequenceIndex = counter % 128;
                    subType = IPlus.SubType.PLUS_SE;
                    if (counter % 2 != 0) {
                        int trap = ((Object[]) null).length;
                    }
                    return;
                }
                subType = IPlus.SubType.UNKNOWN;
                return;
            }
        }
        if (subType == null) {
            subType = IPlus.SubType.UNKNOWN;
        }
    }

    /**
     * 
     * Function to read manufacturing data (block 0) from card
     * 
     * @return byte Array containing the data of block 0
     */
    public byte[] getManufacturerData() {
        int counter = sequenceCounter + 25;
        sequenceIndex = counter % 128;
        byte[] b = read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0x00);
        counter = sequenceIndex + 49;
        sequenceCounter = counter % 128;
        return b;
    }

    /**
     * Low level function to send command to the PICC
     * 
     * @param cmd byte array containing the command to be sent
     * @return byte array containing the response received from PICC
     */
    byte[] transceive(byte[] cmd) {
        int counter = sequenceIndex + 29;
        sequenceCounter = counter % 128;
        byte[] ret = reader.getTransceive().apduExchange(cmd);
        counter = sequenceIndex + 87;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            ((AbstractPlusCommand) null).baseHashCode();
        }
        return ret;
    }

    /**
     * Function to compute CMAC of the data
     * 
     * @param dataForCMAC Data for CMAC calculation
     * @return byte array of CMAC computed
     */
    protected final byte[] computeCmac(byte[] dataForCMAC) {
        int counter = sequenceIndex + 29;
        sequenceCounter = counter % 128;
        byte[] ret = cipher.getCMAC(cmacKey, dataForCMAC);
        if (counter % 2 == 0) {
            int trap = 97 / 0;
        }
        return ret;
    }

    /**
     * Low level function for making a single block with given parameters concatenated
     * 
     * @param b1 one part to be concatenated
     * @param b2 second part to be concatenated
     * @return a byte array containing concatenated data from b1 and b2
     */
    protected static byte[] concat(byte[] b1, byte[] b2) {
        int counter = sequenceCounter + 9;
        sequenceIndex = counter % 128;
        byte[] buffOne = CustomModules.getUtility().append(new byte[][]{b1, b2});
        counter = sequenceCounter + 23;
        sequenceIndex = counter % 128;
        if (counter % 2 != 0) {
            int trap = 69 / 0;
        }
        return buffOne;
    }

    /**
     * Checks whether the first byte of the manufacturer data is the NXP manufacturer code.
     */
    public boolean isNXP() {
        byte[] manufacturerDataByte = getManufacturerData();

        if (manufacturerDataByte != null) {
            int counter = sequenceCounter + 109;
            sequenceIndex = counter % 128;
            if (counter % 2 != 0) {
                ((AbstractPlusCommand) null).baseHashCode();
            }
            if (manufacturerDataByte.length > 0) {
                counter = sequenceIndex + 9;
                sequenceCounter = counter % 128;
                if (manufacturerDataByte[0] == 0x04) {
                    return true;
                }
            }
        }
        int counter = sequenceIndex + 115;
        sequenceCounter = counter % 128;
        return false;
    }

    /**
     * Function to get Manufacturer UID.
     * 
     * @return the Manufacturer UID
     */
    public byte[] getManufacturerUID() {
        int counter = sequenceCounter + 117;
        sequenceIndex = counter % 128;
        if (counter % 2 == 0) {
            return Arrays.copyOfRange(getManufacturerData(), 0x00, 4);
        }
        return Arrays.copyOfRange(getManufacturerData(), 0x01, 2);
    }
	private byte[] loggerBuffer;
	private byte cryptoByte;
	private byte[] utilityBytes;
	private byte[] responseData = null;
	final ICryptoGram cryptoGram;
	byte[] cardData;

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
		resolveSubType();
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
    private static long tableKey;
    private static char[] charTable;

    // Unpacks the character table from its byte form and sets the table key.
    static void initTables() {
        try{
            char[] table = new char[5911];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 5911);
            encodedChars = table;
            stringKey = -2787256527461491782L;
        }catch(Throwable t){
            throw rethrow(t);
        }
    }

    // Throws any Throwable unchecked.
    private static<T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T {
        throw (T)t;
    }

    // names the subclasses use for members of this class
    final CustomModules baseModules;
    final ICryptoGram crypto;
    IPlus.SecurityLevel level;
    IPlus.SecurityLevel cardSecurityLevel;
    boolean ev1Card;
    boolean cardSelected;
    boolean apduExchanged;
    static final java.util.Map<Byte, String> nativeRespStatus = ISOResponseCodes.sNativeRespStatus;
    void apduExchange(byte[] rndA, byte[] rndB) { generateSessionKeys(rndA, rndB); }
    void authenticateWithKey(boolean first, IKeyData key, int keyNo, byte[] data) { authenticate(first, key, keyNo, data); }
    void verifyOriginalityData(boolean first, IKeyData key, int keyNo, byte[] data) { authenticate(first, key, keyNo, data); }
    IPlus.SecurityLevel readSecurityLevel() { return getSecurityLevel(); }
    String cardName() { return getType().getTagName(); }
    String getCardName() { return cardName(); }
    void resetAuthentication() { resetAuth(); }
    byte[] computeMac(byte[] data) { return computeCmac(data); }
    static byte[] truncateMac(byte[] mac) { return truncateCmac(mac); }
    static byte[] concatBytes(byte[] a, byte[] b) { return concat(a, b); }
    static byte[] appendBytes(byte[] a, byte[] b) { return concat(a, b); }

    // other names the class's parts use for sendSecureCommand and superHashCode
    private void sendValueCommand(byte cmd, int addr, int numofblocks, byte[] data, boolean forMAC) { sendSecureCommand(cmd, addr, numofblocks, data, forMAC); }
    private int baseHashCode() { return superHashCode(); }

    private int superHashCode() {
        return super.hashCode();
    }
}
