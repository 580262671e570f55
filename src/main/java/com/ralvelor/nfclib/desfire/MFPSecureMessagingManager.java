/*
 * Keeps one shared authentication state, the session data and the secure messaging handler that
 * fits that state. AES setup takes two calls in order: initiateAESSecureMessaging stores the key
 * number and random A, then setAESSessionKeysAndCryptoGram adds the session keys and switches to
 * AES mode. LRP setup installs the session data, the mode and the handler in one call, and later
 * LRP sessions reuse the stored data with a new master key. A reset, or a key change on the key in
 * use, returns to no authentication with a plain handler.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * A internal Utility class to maintain Authentication state, Secure session data and appropriate secure messaging method.
 */
@SuppressWarnings("PMD.LocalVariableCouldBeFinal")
final class MFPSecureMessagingManager {
    private static final String TAG = "MFPSecureMessagingManager";

    /**
     * The shared instance returned by getIns; the constructor is package-private, so other classes
     * in this package can still create separate instances.
     */
    private static final MFPSecureMessagingManager INS = new MFPSecureMessagingManager();
    private MFPCard.AuthState authState;
    private MFPSecureSessionData mSecureSessionData;

    private IMFPSecureMessagingType secureMessagingType;

    private ILogger mLogger;

    /**
     * Starts in the same state that resetAuthStateAndClearSecureSessionData leaves behind.
     */
    MFPSecureMessagingManager() {
        authState = MFPCard.AuthState.NoAuth;
        secureMessagingType = new NoSecureMessaging();
    }

    public final MFPCard.AuthState getAuthState() {
        return authState;
    }

    static MFPSecureMessagingManager getIns() {
        return INS;
    }

    //region AES
    final void initiateAESSecureMessaging(int keyNumber, byte[] randomA) {
        mSecureSessionData = new MFPSecureSessionData(keyNumber, randomA);
    }

    final void setAESSessionKeysAndCryptoGram(byte[] sessionKeyEnc, byte[] sessionKeyMac,
                                              ICryptoGram sV1, ICryptoGram sV2) {
        // Does nothing unless initiateAESSecureMessaging ran first, so authState stays unchanged.
        if (mSecureSessionData == null) {
            return;
        }
        authState = MFPCard.AuthState.AESAuthMode;
        // The session keys go into the session data before the AES handler is built from that same
        // object.
        mSecureSessionData.setSecureSessionKeys(sV2, sessionKeyEnc, sessionKeyMac);
        secureMessagingType = new MFPAESSecureMessaging(mSecureSessionData, sV1, sV2);
    }
    //endregion

    //region LRP
    final void initiateLRPSecureMessaging(int keyNumber, byte[] randomA, byte[] ivC,
                                          ICryptoGram crypto) {
        mSecureSessionData = new MFPSecureSessionData(keyNumber, randomA, ivC);
        authState = MFPCard.AuthState.LRPAuthMode;
        MFPLRPSecureMessaging secureMessaging = new MFPLRPSecureMessaging(mSecureSessionData, crypto);
        // Whatever the counter initialisation with 1 returns becomes the active handler.
        secureMessagingType = secureMessaging.initializeEncryptionDecryptionCounterBy(1);
    }

    final void initializeNonFirstLRPSecureMessaging(byte[] sessionKeyLRP, ICryptoGram crypto) {
        // Needs session data from an earlier LRP initiation; without it the call does nothing.
        if (mSecureSessionData == null) {
            return;
        }
        authState = MFPCard.AuthState.LRPAuthMode;
        mSecureSessionData.setSecureSessionMasterKeyLRP(sessionKeyLRP);
        secureMessagingType = new MFPLRPSecureMessaging(mSecureSessionData, crypto);
    }

    final IMFPSecureMessagingType getSecureMessagingType() {
        return secureMessagingType;
    }

    final boolean isAuthenticated() {
        // Any state other than NoAuth or Unknown counts as authenticated.
        return !(authState == MFPCard.AuthState.NoAuth || authState == MFPCard.AuthState.Unknown);
    }

    final int getCurrentAuthenticationKeyIndex() {
        if (mSecureSessionData != null) {
            return mSecureSessionData.getKeyNumber();
        }
        // -1 means there is no session data.
        return -1;
    }

    final void onChangeKeySuccessful(int modifiedKeyIndex) {
        // For example, after authenticating with key 0, changing key 0 ends the session, while
        // changing key 2 leaves it in place.
        if (mSecureSessionData != null &&
                mSecureSessionData.getKeyNumber() == modifiedKeyIndex) {
            resetAuthStateAndClearSecureSessionData();
        }
    }

    final void resetAuthStateAndClearSecureSessionData() {
        authState = MFPCard.AuthState.NoAuth;
        secureMessagingType = new NoSecureMessaging();
        // With the data set to null, the AES key setup and the non-first LRP setup do nothing
        // until a new initiate call.
        mSecureSessionData = null;
    }
    //endregion

}
