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
					this.sendWriteCommand((byte) command, address, address, payload, encrypted);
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
				this.sendWriteCommand((byte) command, address, address, payload, encrypted);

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
}
