/*
 * Declares the tag-tamper card on top of INTag210u rather than INTag213215216, so it declares its
 * own configuration, mirroring, password and dynamic-lock methods. These cover raw reads of the
 * version, page ranges, counter and tamper status, password authentication and programming,
 * configuration bytes and their lock, mirror page and negative-password limit, and a custom tamper
 * message.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG 213 TT (tag tamper).
 */
public interface INTag213TagTamper extends INTag210u {

	/**
	 * Mirror options; the code is the 3-bit MIRROR_CONF value of the configuration page.
	 */
	enum MirrorType {
		/**
		 * Each code is a bit set: 1 for UID, 2 for NFC counter, 4 for tamper status. For example,
		 * UID_TT_ASCII_MIRROR is 1 + 4 = 5, unlike NTag210.MirrorType, which uses ordinals.
		 */
		NO_ASCII_MIRROR(0), UID_ASCII_MIRROR(1), NFC_CNT_ASCII_MIRROR(2), UID_NFC_CNT_ASCII_MIRROR(3),
		TT_ASCII_MIRROR(4), UID_TT_ASCII_MIRROR(5), NFC_CNT_TT_ASCII_MIRROR(6), UID_NFC_CNT_TT_ASCII_MIRROR(7);

		private final int code;

		MirrorType(int code) {
			this.code = code;
		}

		static int getCode(MirrorType type) {
			return type.code;
		}
	}

	NTag203x.CardDetails getCardDetails();

	byte[] getVersion();

	byte[] fastRead(int startPage, int endPage);

	byte[] readCounter();

	byte[] readTTStatus();

	void authenticatePwd(byte[] password, byte[] pack);

	boolean isPwdAuthenticated();

	void programPWDPack(byte[] password, byte[] pack);

	byte[] getConfigBytes();

	void writeConfigBytes(byte[] configBytes);

	void lockTheConfiguration();

	void enableConfigPwdProtection(boolean enable);

	void enableCounter(boolean enable);

	void enableMirroring(MirrorType mirrorType, int mirrorPage, byte byteIndex);

	void enablePasswordProtection(boolean onlyWrite, int startPage);

	void setMirrorPage(int startPage);

	void setNegativePwdLimit(byte maxInvalidPwdAttempts);

	void writeCustomTTMessage(byte[] customMessage);

	boolean isBlockOfPageLocked(int page);

	void lockBlockOfPage(int page);

	void blockDynamicLocking(int page);

	void lockTheBlockingOfAllDynamicPages();
}
