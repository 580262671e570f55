package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import java.util.Arrays;

/**
 * <p>
 * Concrete class implementation of DESFire EV2 interface.
 */
 class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
 
	private static char[] decodeChars;
	private static final String TAG = "DESFireEV2";
	private static long charsSeed;

	// Control-flow state counters, updated on every call.
	private static int readerState;

	private static final String mNxpPublicKey = "04B304DC4C615F5326FE9383DDEC9AA892DF3A57FA7FFB3276192BC0EAA252ED45A865E3B093A3D0DCE5BE29E92F1392CE7DE321E3E5C52B3A";
	private static final byte[] PICC_DEFAULT_DFNAME;

	private static int apduState;
	
	protected byte[] optionAndPubRespTime;
	protected byte pps1;
    
	private final ISOCommands iso;
	private IDESFireEV2.SubType subtype = IDESFireEV2.SubType.UNKNOWN;
	
	boolean mIsEv2Authenticated = false;

	private byte[] mMacBuffer = null;

	protected int iSAI = 0;
	private byte[] mTranscationIdentifier = null;
	private int mCommandCounter = 0;

	private IKeyData macSessionKeyInfo = null;

	private byte[] mCmdIV = null;
	private byte[] mRspIV = null;

	private int mSelectedApplication2 = 0;
	private boolean ev2ChangeKey = false;

	protected boolean isPPS1Present = false;

	private byte[] pRndR = null;
	protected byte[] chalRespBuffer = null;

	static {
		apduState = 1;
		initStatics();
		PICC_DEFAULT_DFNAME = new byte[]{(byte)0xD2, 0x76, 0x00, 0x00, (byte)0x85, 0x01, 0x00 };
		int flow = readerState + 89;
		apduState = flow % 128;
		if (flow % 2 == 0) {
			// Deliberate dereference of null: throws on this path.
			((DESFireEV2) null).baseHashCode();
		}
	}
	
	private static byte[] removeZeroPadding(byte[] data) {
		int flow = readerState + 75;
		apduState = flow % 128;
		int length = data.length;
		if (flow % 2 == 0) {
			// Deliberate dereference of null: throws on this path.
			int dummy = ((Object[]) null).length;
		}
		if (length != 0) {
			// Drops the last byte and then any zeros before it. For example, {0x11, 0x80, 0x00,
			// 0x00} becomes {0x11, 0x80}. An empty array is returned unchanged.
			do {
				length--;
			} while (data[length - 1] == 0);
		}

		if (length != 0) {
			flow = apduState + 7;
			readerState = flow % 128;
			// Returns a shorter copy. The input array is not modified.
			data = Arrays.copyOfRange(data, 0, length);
		}
		return data;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param module
	 *            {@link CustomModules} module reference
	 */
	DESFireEV2(CustomModules module) {
		super(module);
		mType = CardType.DESFireEV2;

		iso = new ISOCommands(module);
	}
	
	@Override
	public void authenticate(int keyNo, IDESFireEV1.AuthType authType, KeyType keyType,
			IKeyData input) {
		int flow = apduState + 23;
		readerState = flow % 128;
		if (mSelectedApplication != 0 && iSAI == 1) {
			flow = apduState + 87;
			readerState = flow % 128;
			// The cast sign-extends, so key 2 is passed on as -126, whose low byte is 0x82.
			keyNo = (byte) (keyNo | 0x80);
		}
		super.authenticate(keyNo, authType, keyType, input);
	}
	
	@Override
	void authenticateISO(int keyNo, KeyType keyType, IKeyData input,
			IDESFireEV1.AuthType authType) {
		int flow = readerState + 11;
		apduState = flow % 128;
		super.authenticateISO(keyNo, keyType, input, authType);
		flow = apduState + 93;
		readerState = flow % 128;
		if (flow % 2 != 0) {
			// Deliberate dereference of null: throws on this path.
			int dummy = ((Object[]) null).length;
		}
	}
	
	@Override
	void authenticateAES(int keyNo, KeyType keyType, IKeyData input,
			IDESFireEV1.AuthType authType) {
		boolean resetAfter;
		// The reset is decided only at PICC level, from the key number as given, before it is
		// altered below.
		if (mSelectedApplication == 0) {
			int flow = readerState + 113;
			apduState = flow % 128;
			if (keyNo != 1 && keyNo != 2) {
				flow = readerState + 21;
				apduState = flow % 128;
				// Only key 3 depends on the counter: it triggers the reset when the sum is odd and
				// not when it is even. Keys 1, 2 and 4 always trigger it.
				boolean notMatched = flow % 2 == 0 ? keyNo != 2 : keyNo != 3;
				resetAfter = !(notMatched && keyNo != 4);
			} else {
				resetAfter = true;
			}
		} else {
			resetAfter = false;
		}

		if (mSelectedApplication != 0) {
			int flow = readerState + 9;
			apduState = flow % 128;
			if (iSAI == 1) {
				keyNo = (byte) (keyNo | 0x80);
				flow = readerState + 79;
				apduState = flow % 128;
			}
		}

		super.authenticateAES(keyNo, keyType, input, authType);
		// Runs only after the parent call returns. If authentication throws, no reset happens.
		if (resetAfter) {
			resetAuthentication();
		}

		int flow = apduState + 31;
		readerState = flow % 128;
		if (flow % 2 != 0) {
			// Deliberate division by zero: throws on this path.
			int dummy = 25 / 0;
		}
	}
	
	/**
	 * True only at PICC level with the master application selected and a key number from 1 to 4.
	 */
	boolean isGivenKeyIsOriginalityKey(int keyNo) {
		int flow = readerState + 109;
		apduState = flow % 128;
		if (mSelectedApplication == 0) {
			flow = apduState + 61;
			readerState = flow % 128;
			if (flow % 2 != 0) {
				// Deliberate dereference of null: throws on this path.
				((DESFireEV2) null).baseHashCode();
			}
			if (!this.isPICCMasterApplicationSelected) {
				return false;
			}

			flow = readerState + 75;
			apduState = flow % 128;
			if (keyNo != 1) {
				flow = apduState + 19;
				readerState = flow % 128;
				if (keyNo != 2 && keyNo != 3 && keyNo != 4) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
