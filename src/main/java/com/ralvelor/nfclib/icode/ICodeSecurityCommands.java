package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;

/**
 * This abstract class implements the common security commands<br>
 * 
 */
abstract class ICodeSecurityCommands extends ICodeCommandBase implements
		IICodeSCommon {

	private static char[] encodedChars;
	private static long decodeKey;

	static {
		try {
			char[] chars = new char[515];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 515);
			encodedChars = chars;
			decodeKey = 3604572882475998878L;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * constructor
	 * 
	 * @param cModule
	 *            reference to the custom modules
	 */
	ICodeSecurityCommands(CustomModules cModule) {
		super(cModule);
	}

	/**
	 * this method sets the EAS AFI password for the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	public void setPasswordEASAFI(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(31, '\0', 12).intern());
		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x10;
		System.arraycopy(data, 0, sendData, 1, data.length);

		sendCommand((byte) 0xB3, (byte) 0x20, sendData);
	}

	/**
	 * this method sets the Destroy password for the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	public void setPasswordDestroy(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(32, '\ub59b', 43).intern());

		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x08;
		System.arraycopy(data, 0, sendData, 1, data.length);

		sendCommand((byte) 0xB3, (byte) 0x20, sendData);
	}

	/**
	 * this method sets the Privacy password for the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	public void setPasswordPrivacy(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(32, '\u9c59', 75).intern());

		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x04;
		System.arraycopy(data, 0, sendData, 1, data.length);

		sendCommand((byte) 0xB3, (byte) 0x20, sendData);
	}

	/**
	 * this method sets the read password for the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	@Deprecated
	public void setPasswordRead(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decode(12, '\ue02e', 0).intern(),
						decode(29, '\u81ad', 107).intern());
		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x01;
		System.arraycopy(data, 0, sendData, 1, data.length);

		sendCommand((byte) 0xB3, (byte) 0x20, sendData);
	}

	/**
	 * this method sets the write password for the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	@Deprecated
	public void setPasswordWrite(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(30, '\ud609', 136).intern());
		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x02;
		System.arraycopy(data, 0, sendData, 1, data.length);

		sendCommand((byte) 0xB3, (byte) 0x20, sendData);
	}

	/**
	 * this method sets the read password for the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 * @param dummy
	 *            dummy value
	 */
	@Override
	public void setPasswordRead(byte data[], byte dummy) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(29, '\u81ad', 107).intern()
								+ decode(8, '\u98de', 166).intern() + dummy);
		ApduValidator.validateFlags(dummy);
		writeWithHeader((byte) 0x01, data, dummy);
	}

	/**
	 * this method sets the write password for the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 * @param dummy
	 *            dummy value
	 */
	@Override
	public void setPasswordWrite(byte data[], byte dummy) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(30, '\ud609', 136).intern()
								+ decode(7, '\uef7a', 174).intern() + dummy);

		ApduValidator.validateFlags(dummy);
		writeWithHeader((byte) 0x02, data, dummy);
	}

	/**
	 * this method overwrites the read password of the reader with the specified
	 * password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	@Deprecated
	public void writePasswordRead(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
					decode(35, '\0', 181).intern());

		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x1;
		System.arraycopy(data, 0, sendData, 1, data.length);

		sendCommand((byte) 0xB4, (byte) 0x20, sendData);
	}

	/**
	 * this method overwrites the read password of the reader with the specified
	 * password and current password to write access is granted
	 * 
	 * @param data
	 *            New Password
	 * @param currentPassword Current Password used for access to secured area.
	 */
	@Override
	public void writePasswordRead(byte data[], byte currentPassword) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
				decode(35, '\0', 181).intern()
						+ decode(8, '\ua924', 216).intern() + currentPassword);
		ApduValidator.validateFlags(currentPassword);
		writePasswordWithHeader((byte) 0x01, data, currentPassword);
	}

	/**
	 * this method overwrites the write password of the reader with the
	 * specified password.
	 *  
	 * @param data
	 *            Password
	 */
	@Override
	@Deprecated
	public void writePasswordWrite(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
					decode(29, '\0', 224).intern());

		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x2;
		System.arraycopy(data, 0, sendData, 1, data.length);
		sendCommand((byte) 0xB4, (byte) 0x20, sendData);
	}

	/**
	 * this method overwrites the write password of the reader with the specified
	 * password and current password to write access is granted
	 * 
	 * @param data
	 *            New password.
	 * @param currentPassword
	 *            Current password used to access the secured area.
	 */
	@Override
	public void writePasswordWrite(byte data[], byte currentPassword) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
				decode(29, '\0', 224).intern()
						+ decode(8, '\ua924', 216).intern() + currentPassword);
		ApduValidator.validateFlags(currentPassword);
		writePasswordWithHeader((byte) 0x02, data, currentPassword);
	}

	/**
	 * this method locks the read password of the reader.
	 * 
	 * @param current
	 *            Password used for access to secured area.
	 */
	@Override
	public void lockPasswordRead(byte current) {
		ApduValidator.validateFlags(current);
		ApduValidator.validateFlags(current);
		sendCommand((byte) 0xB5, current, new byte[] { (byte) 0x01 });
	}

	/**
	 * this method locks the write password of the reader.
	 * 
	 * @param current
	 *            Password used for access to secured area.
	 */
	@Override
	public void lockPasswordWrite(byte current) {
		ApduValidator.validateFlags(current);
		ApduValidator.validateFlags(current);
		sendCommand((byte) 0xB5, current, new byte[] { (byte) 0x02 });
	}

	/**
	 * this method overwrites the EASAFI password of the reader with the
	 * specified password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	public void writePasswordEASAFI(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
					decode(30, '\uc12b', 253).intern());

		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x10;
		System.arraycopy(data, 0, sendData, 1, data.length);

		sendCommand((byte) 0xB4, (byte) 0x20, sendData);
	}

	/**
	 * this method overwrites the Destroy password of the reader with the
	 * specified password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	public void writePasswordDestroy(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
					decode(31, '\0', 283).intern());

		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x08;
		System.arraycopy(data, 0, sendData, 1, data.length);
		sendCommand((byte) 0xB4, (byte) 0x20, sendData);
	}

	/**
	 * this method overwrites the Privacy password of the reader with the
	 * specified password.
	 * 
	 * @param data
	 *            Password
	 */
	@Override
	public void writePasswordPrivacy(byte data[]) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
					decode(31, '\u3acd', 314).intern());

		int length = data.length + 1;
		byte sendData[] = new byte[length];

		sendData[0] = (byte) 0x4;
		System.arraycopy(data, 0, sendData, 1, data.length);
		sendCommand((byte) 0xB4, (byte) 0x20, sendData);
	}

	/**
	 * this method enables 64 bit password protection for the reader.
	 */
	@Override
	@Deprecated
	public void sixtyFourBitPasswordProtection() {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(30, '\ucbd6', 345).intern());
		sendCommand((byte) 0xBB, (byte) 0x20, new byte[] {});
	}

	/**
	 * this method enables 64 bit password protection for the reader with
	 * current password.
	 * 
	 * @param current
	 *            Password used for access to the secured area.
	 */
	@Override
	public void sixtyFourBitPasswordProtection(byte current) {
		ApduValidator.validateFlags(current);
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
					decode(30, '\ucbd6', 345).intern());
		sendCommand((byte) 0xBB, current, new byte[] {});
	}

	/**
	 * this method protects the specified pages with the page protection mode
	 * specified.
	 * 
	 * @param page
	 *            Page to protect.
	 * @param mode
	 *            Page protection mode.
	 */
	@Override
	@Deprecated
	public void protectPage(byte page, byte mode) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
				decode(20, '\0', 375).intern() + page
						+ decode(18, '\0', 395).intern() + mode);

		sendCommand((byte) 0xB6, (byte) 0x20, new byte[] { page, mode });
	}

	/**
	 * this method protects the specified pages with the page protection mode
	 * specified with current password.
	 * 
	 * @param page
	 *            Page to protect.
	 * @param mode
	 *            Page protection mode.
	 * @param current
	 *            Password used for access to secured area.
	 */
	@Override
	public void protectPage(byte page, byte mode, byte current) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
				decode(20, '\0', 375).intern() + page
						+ decode(18, '\0', 395).intern() + mode
						+ decode(8, '\ua924', 216).intern() + current);

		ApduValidator.validateFlags(current);
		sendCommand((byte) 0xB6, current, new byte[] { page, mode });
	}

	/**
	 * this method locks the page protection condition register.
	 * 
	 * @param register
	 *            Register page address.
	 * 
	 * @return Response of the command.
	 */
	@Override
	@Deprecated
	public byte[] lockPageProtectionCondition(byte register) {
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
						decode(36, '\u4988', 413).intern()
								+ register);
		return sendCommand((byte) 0xB7, (byte) 0x20, new byte[] { register });
	}

	/**
	 * this method locks the page protection condition register.
	 * 
	 * @param register
	 *            Register page address.
	 * @param current
	 *            Password used for access to secured area.
	 * 
	 * @return Response of the command.
	 */
	@Override
	public byte[] lockPageProtectionCondition(byte register, byte current) {
		ApduValidator.validateFlags(current);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
				decode(36, '\u4988', 413).intern()
						+ register + decode(7, '\0', 449).intern() + current);
		return sendCommand((byte) 0xB7, current, new byte[] { register });
	}

	/**
	 * this method retrieves the multiple blocks protection status.
	 * 
	 * @param startPage
	 *            Page address .
	 * @param numblock
	 *            Number of block to retrieve.
	 * 
	 * @return Blocks protection status.
	 */
	@Override
	@Deprecated
	public byte[] getMultipleBlockProtectionStatus(int startPage, int numblock) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
				decode(48, '\0', 456).intern()
						+ startPage + decode(11, '\uba48', 504).intern() + numblock);

		return sendCommand((byte) 0xB8, (byte) 0x20, new byte[] {
				(byte) startPage, (byte) (numblock - 1) });
	}

	/**
	 * this method retrieves the multiple blocks protection status.
	 * 
	 * @param startPage
	 *            Page address
	 * @param numblock
	 *            Number of block to retrieve
	 * @param dummyBlock
	 *            dummy value
	 * 
	 * @return Blocks protection status.
	 */
	@Override
	public byte[] getMultipleBlockProtectionStatus(int startPage, int numblock,
			byte dummyBlock) {
		ApduValidator.validateFlags(dummyBlock);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, decode(12, '\ue02e', 0).intern(),
				decode(48, '\0', 456).intern()
						+ startPage + decode(11, '\uba48', 504).intern() + numblock
						+ decode(7, '\0', 449).intern() + dummyBlock);

		return sendCommand((byte) 0xB8, dummyBlock, new byte[] {
				(byte) startPage, (byte) (numblock - 1) });
	}

	/**
	 * this method locks the read password of the reader.
	 */
	@Override
	@Deprecated
	public void lockPasswordRead() {
		sendCommand((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x01 });
	}

	/**
	 * this method locks the write password of the reader.
	 */
	@Override
	@Deprecated
	public void lockPasswordWrite() {
		sendCommand((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x02 });
	}

	/**
	 * this method locks the EASAFI password of the reader.
	 */
	@Override
	public void lockPasswordEASAFI() {
		sendCommand((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x10 });
	}

	/**
	 * this method locks the Destroy password of the reader.
	 */
	@Override
	public void lockPasswordDestroy() {
		sendCommand((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x08 });
	}

	/**
	 * this method locks the Privacy password of the reader.
	 */
	@Override
	public void lockPasswordPrivacy() {
		sendCommand((byte) 0xB5, (byte) 0x20, new byte[] { (byte) 0x04 });
	}

	/**
	 * Decodes a string of the given length from the character table, starting
	 * at the given offset and using the given key.
	 */
	private static String decode(int length, char key, int offset) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
		}
		return new String(chars);
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
