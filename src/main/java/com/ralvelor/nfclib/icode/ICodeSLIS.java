/*
 * Adds read-EPC (0xA8), destroy (0xB9) and enable-privacy (0xBA) commands for the ICodeSLIS card
 * type, on top of ICodeSecurityCommands, with 40 blocks of 4 bytes. Each option form runs
 * validateFlags before sending an empty payload. The deprecated forms send option 0x20 unchecked.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

public class ICodeSLIS extends ICodeSecurityCommands  implements IICodeSLIS{

	ICodeSLIS(CustomModules m) {
		super(m);
		cardType = CardType.ICodeSLIS;
		blockSize = 4;
		numBlocks = 40;
	}

	@Override
	public byte[] readEPC(byte option) {
		ApduValidator.validateFlags(option);
		byte[] com= sendCommand((byte)0xA8, option, new byte[] {});
		return com;
	}

	@Override
	@Deprecated
	public byte[] destroy() {
		return sendCommand((byte)0xB9, (byte)0x20, new byte[] {});
	}

	@Override
	public byte[] destroy(byte option) {
		// Only validateFlags runs here, whereas ICodeSLIL's destroy(option) also calls
		// validateMode.
		ApduValidator.validateFlags(option);
		byte[] com = sendCommand((byte)0xB9, option, new byte[] {});
		return com;
	}

	@Override
	@Deprecated
	public byte[] enablePrivacy() {
		return sendCommand((byte)0xBA, (byte)0x20, new byte[] {});
	}

	@Override
	public byte[] enablePrivacy(byte option) {
		ApduValidator.validateFlags(option);
		byte[] com=sendCommand((byte)0xBA, option, new byte[] {});
		return com;
	}
}
