package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.nio.ByteBuffer;

class DESFireEV1 implements IDESFireEV1 {
	static class NativeNdefInfo {
		int appId;
		int fileid;
		boolean isInfoValid = false;
	}

    private final TotalMemSize totalMemSize = TotalMemSize.Unknown;
    int mPiccFrameSize = 64;
    int mPCDFrameSize = 0xff;
    private static int flowCounter;
    int maxAPDULength = 60;
    private static final String TAG = "";
    int mPiccBaudRate;
    int mPCDBaudRate;
    IKeyData sessionKey;
    private int totalMem;
    private static int apduExchange = 1;
    ICryptoGram mEcbAESCryptogram;
    private ICryptoGram mECBdesCipher;
    private ICryptoGram mCBCdesCipher;
    private ICryptoGram mCbcAESCryptogram;
    PICCFrameSize piccFrameSize = PICCFrameSize.PICC_FRAME_SIZE_64;
    private static char[] decodedChars;

    DESFireConstants.SELECTED_ISO_FILE_TYPE mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
    private NativeNdefInfo infoObj = null;

    private static long decodeKey;
	private ProtocolDetails protdetObj = null;
    TotalMemSize mSize = TotalMemSize.Unknown;
    CardType mType = CardType.UnknownCard;
    protected boolean mIsT4T = false;
    private byte[] mUID;
    int mSelectedApplication = -1;
    boolean isPICCMasterApplicationSelected;
	final CustomModules modulesObj;
	IDESFireEV1.AuthType mCurrentAuth = IDESFireEV1.AuthType.Native;
	int mCurrentKeyNo;
	byte[] mIV;
	boolean mIsAuthenticated;
	IDESFireEV1.CommandSet mCmdSet = IDESFireEV1.CommandSet.Native;
	final IUtility mUtility;
    final ICrypto mCrypto;

    // Unpacks the encoded character table used to decode the class's strings.
    static {
        try {
            final char[] adinitializeDecryptRefValue = new char[10725];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer()
					.get(adinitializeDecryptRefValue, 0, 10725);
			decodedChars = adinitializeDecryptRefValue;
			decodeKey = -6792687248605700573L;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

}
