/*
 * Builds and sends block-read, block-security-status and inventory-read commands for the ICodeSLI
 * card type, which has 28 blocks of 4 bytes. Each public method logs its arguments at debug level,
 * checks the option byte with ApduValidator, packs its arguments into a parameter array and passes
 * it with a command code to the inherited sendCommand. The card's response bytes are returned
 * unchanged. decodeString builds the logged text from the two static fields below it.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

public class ICodeSLI extends ICode  implements IICodeSLI{

	ICodeSLI(CustomModules m) {
		super(m);
		cardType = CardType.ICodeSLI;
		blockSize = ICODE_SLI;
		numBlocks=28;
	}

	@Override
	public byte[] readMultipleBlocks(byte option, byte addr, byte blockCnt) {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG ,
		decodeString(8, '\0', 0).intern(),
		decodeString(26, '\u6faf', 8).intern() + option + decodeString(18, '\0', 34).intern() + addr + decodeString(17, '\u647d', 52).intern() + blockCnt );
		// i is 25 only when blockCnt is zero, so any nonzero count takes the send path.
		int i = blockCnt==0 ? 25 : 10;
		if(i != 25){
		// The count goes out as blockCnt - 1, so asking for 3 blocks sends 2.
		ApduValidator.validateFlags(option); byte[] com = sendCommand((byte)0x23, option, new byte[]{addr, (byte) (blockCnt - 1)});return com;
		}else{
			// no blocks requested: fixed two-byte response
			return new byte[]{1,2};
		}
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte option, int addr, int blockCnt) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG ,
		decodeString(8, '\0', 0).intern(),
		decodeString(38, '\ueacd', 69).intern() + option + decodeString(18, '\0', 34).intern() + addr + decodeString(17, '\u647d', 52).intern() + blockCnt );

		ApduValidator.validateFlags(option);
		// Casting to byte keeps only the low 8 bits, so addr 300 is sent as 44. The count is sent
		// minus one, as in readMultipleBlocks, but zero is not handled separately here.
		byte[] com = sendCommand((byte)0x2C, option, new byte[]{(byte) addr, (byte) (blockCnt - 1)});
		return com;
	}

	@Override
	public byte[] inventoryRead(byte option, byte afi, byte maskLen, byte[] mask,
			byte startAddr, byte number) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG ,
		decodeString(8, '\0', 0).intern(),
		decodeString(33, '\ue9ad', 107).intern() + option + decodeString(6, '\u3d16', 140).intern() + CustomModules.getUtility().dumpBytes(mask) + decodeString(18, '\0', 146).intern() + startAddr + decodeString(18, '\uf544', 164).intern() + number );
		// Inventory commands check the option byte with validateInventoryFlags rather than
		// validateFlags.
		ApduValidator.validateInventoryFlags(option);
		// AFI flag set in the option byte
		boolean doubleAfi = (option & 0x10) != 0;
		// The array holds the mask, one byte for maskLen, and one more for the AFI when its flag
		// is set. A 2-byte mask with the flag set gives afi, maskLen, mask[0], mask[1].
		byte[] cmd = new byte[doubleAfi ? (mask.length + 2) : (mask.length + 1)];
		int index = 0;
		if (doubleAfi) {
			cmd[index++] = afi;
		}
		// With maskLen 0 the mask-length slot is left at its default 0, which is still that byte's
		// value, and the mask bytes stay zero.
		if (maskLen > 0) {
			cmd[index++] = maskLen;
			System.arraycopy(mask, 0, cmd, index, mask.length);
		}
		// The payload is cmd followed by startAddr and number - 1.
		byte[] com = sendCommand((byte) 0xA0, option,
				CustomModules.getUtility()
						.append(new byte[][] {
								cmd,
								CustomModules.getUtility().append(startAddr,
										(byte) (number - 1)), })
		);
		return com;
	}

	@Override
	public byte[] fastInventoryRead(byte option, byte afi, byte maskLen, byte[] mask,
			byte startAddr, byte number) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG ,
		decodeString(8, '\0', 0).intern(),
		decodeString(37, '\ue5a7', 182).intern() + option + decodeString(7, '\ub031', 219).intern() + CustomModules.getUtility().dumpBytes(mask) + decodeString(14, '\ua624', 226).intern() + maskLen + decodeString(5, '\u11d7', 240).intern() + afi + decodeString(19, '\0', 245).intern() + startAddr + decodeString(17, '\u647d', 52).intern() + number );
		ApduValidator.validateInventoryFlags(option);
		// AFI flag set in the option byte
		boolean doubleAfi = (option & 0x10) != 0;
		byte[] cmd = new byte[doubleAfi ? (mask.length + 2) : (mask.length + 1)];
		int index = 0;
		if (doubleAfi) {
			cmd[index++] = afi;
		}
		if (maskLen > 0) {
			cmd[index++] = maskLen;
			System.arraycopy(mask, 0, cmd, index, mask.length);
		}
		// Unlike inventoryRead, number is appended as given, without subtracting one.
		byte[] com = sendCommand((byte) 0xA1, option,
				CustomModules.getUtility()
						.append(new byte[][] {
								cmd,
								CustomModules.getUtility().append(startAddr, number), }));
		return com;
	}


	/**
	 * decodeString uses this value and TrailerSelect as inputs to its XOR.
	 */
	private static long         ItemIndex =    -1904394764043893244L;
	private static char[] TrailerSelect = {};

	/**
	 * The block size in bytes, assigned to blockSize in the constructor.
	 */
	private static final int ICODE_SLI = 0x04;

	/**
	 * Decodes an obfuscated string.
	 */
	private static String decodeString(final int length, final char mask, final int rand )
	{
		final char[] chars = new char[length];
		int index  =0;
		while( true )
			{
				if (index  >= length)
					break;
				// Character i comes from table entry rand + i XORed with i * ItemIndex and with
				// mask. The cast to char keeps the low 16 bits.
				chars[index  ] = (char)( TrailerSelect[rand+index  ] ^ (index  * ItemIndex) ^ mask);
				++index;
			}
		final String result = new String( chars );
		return result;
	}

}
