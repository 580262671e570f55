package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * NFC Forum Type 2 Tag NTAG210 (20 pages, user pages 4 to 15).
 */
public class NTag210 extends AbstractNTag implements INTag210 {

	/**
	 * Details of an NTAG21x card.
	 */
	public static class CardDetails {
		public byte[] uid = null;
		public byte[] atqa = null;
		public short sak = 0;
		public int maxTransceiveLength = -1;
		public int pageStart = 0;
		public int configStart = 0;
		public int pageSize = 4;
		public byte[] defaultBytes = null;
		public String tagName = null;
		public String tagNameFromType = null;
	}

	/**
	 * ASCII mirror options; the bits are the MIRROR_CONF field of the configuration page.
	 */
	public enum MirrorType {
		NO_ASCII_MIRROR, UID_ASCII_MIRROR, NFC_CNT_ASCII_MIRROR, UID_NFC_CNT_ASCII_MIRROR;

		static int mirrorBits(MirrorType type) {
			return type.ordinal();
		}
	}

	private static final byte[] versionBytes = {};

	static byte[] getVersionBytes() {
		return versionBytes;
	}

	NTag210(CustomModules module) {
		super(module);
		this.cardType = CardType.NTag210;
		this.maxBytes = 48;
		this.firstPage = 4;
		this.lastPage = 0x0F;
		this.maxPage = 0x13;
	}

	@Override
	public void authenticatePwd(byte[] password, byte[] pack) {
		authenticatePwd(this, password, pack);
	}

	/**
	 * PWD_AUTH (0x1B): sends the 4-byte password; the tag answers with its 2-byte PACK, which has to match.
	 */
	static void authenticatePwd(AbstractNTag tag, byte[] password, byte[] pack) {
		if (password == null || password.length != 4) {
			throw new UsageException();
		}
		byte[] response = tag.transceive(new byte[] { 0x1B, password[0], password[1], password[2], password[3] });
		if (response.length != 2 || (pack != null && !Arrays.equals(response, pack))) {
			throw new SecurityException();
		}
	}
}
