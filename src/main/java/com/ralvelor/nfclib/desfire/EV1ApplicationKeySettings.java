package com.ralvelor.nfclib.desfire;

import com.support.cipher.TableBlockCipher;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
*
*
* This class represents Application Key Settings for DESFire EV1 cards
* 
*/

public class EV1ApplicationKeySettings extends EV1KeySettings {
		
	static final byte APP_MASTERKEY_CHANGEABLE = 0x01;
	static final byte AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT = 0x02;
	static final byte AUTH_NOT_REQUIRED_FILE_CONFIG_DATA = 0x04;
	static final byte APP_KEYSETTINGS_CHANGEABLE = 0x08;
	private static final byte ISO_FILE_IDENTIFIER_PRESENT = 0x20;
	
	private boolean appMasterKeyChangeable;
	private boolean authenticationRequiredForFileManagement;
	private boolean authenticationRequiredForFileConfigurationData;
	private boolean appKeySettingsChangeable;
	private boolean isoFileIdentifierPresent;
	byte appKeyChangeAccessRight;
	private int maxNumberOfApplicationKeys;
	private KeyType keyTypeOfApplicationKeys = KeyType.UNKNOWN;
	EV1ApplicationKeySettings(){}
	/**
	 * Instantiates a new EV1 application key settings.
	 * 
	 * @param appSettings the app settings on application
	 * @param keySettingsOne the key settings one on application
	 */
	public EV1ApplicationKeySettings(byte appSettings,byte keySettingsOne){
		
		setAppMasterKeyChangeable(((appSettings&APP_MASTERKEY_CHANGEABLE)  == APP_MASTERKEY_CHANGEABLE));
		
		setAuthenticationRequiredForFileManagement((appSettings & AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT ) != AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT);
		
		setAuthenticationRequiredForFileConfigurationData((appSettings & AUTH_NOT_REQUIRED_FILE_CONFIG_DATA) != AUTH_NOT_REQUIRED_FILE_CONFIG_DATA);
		
		setAppKeySettingsChangeable((appSettings&APP_KEYSETTINGS_CHANGEABLE) == APP_KEYSETTINGS_CHANGEABLE);
		
		appKeyChangeAccessRight = (byte) ((((byte) (appSettings & 0xF0)) >> 4) & 0xF);
		
		setMaxNumberOfApplicationKeys((byte) (keySettingsOne&0xF));
		
		setKeyTypeOfApplicationKeys(EV1ApplicationKeySettings.getKeyTypeBaseOnKeySettingBytes(keySettingsOne));
		
		setIsoFileIdentifierPresent((keySettingsOne & ISO_FILE_IDENTIFIER_PRESENT) == ISO_FILE_IDENTIFIER_PRESENT);
	}

	/**
	 * Instantiates a new EV1 application key settings from the two settings bytes.
	 * 
	 * @param keySettings the app settings byte followed by the key settings one byte
	 */
	public EV1ApplicationKeySettings(byte[] keySettings){
		if (keySettings == null || keySettings.length < 2) {
			throw new UsageException(decryptString(28, '\0', 16).intern());
		}
		
		setAppMasterKeyChangeable(((keySettings[0]&APP_MASTERKEY_CHANGEABLE)  == APP_MASTERKEY_CHANGEABLE));
		
		setAuthenticationRequiredForFileManagement((keySettings[0] & AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT ) != AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT);
		
		setAuthenticationRequiredForFileConfigurationData((keySettings[0] & AUTH_NOT_REQUIRED_FILE_CONFIG_DATA) != AUTH_NOT_REQUIRED_FILE_CONFIG_DATA);
		
		setAppKeySettingsChangeable((keySettings[0]&APP_KEYSETTINGS_CHANGEABLE) == APP_KEYSETTINGS_CHANGEABLE);
		
		appKeyChangeAccessRight = (byte) ((((byte) (keySettings[0] & 0xF0)) >> 4) & 0xF);
		
		setMaxNumberOfApplicationKeys((byte) (keySettings[1]&0xF));
		
		setKeyTypeOfApplicationKeys(EV1ApplicationKeySettings.getKeyTypeBaseOnKeySettingBytes(keySettings[1]));
		
		setIsoFileIdentifierPresent((keySettings[1] & ISO_FILE_IDENTIFIER_PRESENT) == ISO_FILE_IDENTIFIER_PRESENT);
	}
	

	/**
	 * gets {@link KeyType} from bytes.
	 * 
	 * @param keySettingsOne the key settings one on application
	 * @return the key type based on keySettingsOne
	 */
	static KeyType getKeyTypeBaseOnKeySettingBytes(byte keySettingsOne) {
		KeyType tempKeyType = null;
		if (((byte)(keySettingsOne & 0xC0)) == 0x40)
		{
			tempKeyType = KeyType.THREE_KEY_THREEDES;
		}
		else if (((byte)(keySettingsOne & 0xC0)) == 0x00)
		{
			tempKeyType = KeyType.TWO_KEY_THREEDES;
		}
		else if (((byte)(keySettingsOne & 0xC0)) == (byte) 0x80)
		{
			tempKeyType = KeyType.AES128;
		}
		else
		{
			throw new UsageException(decryptString(16, '\0', 0).intern());
		}
		return tempKeyType;
	}
	static EV1ApplicationKeySettings createEV1ApplicationKeySettings(byte[] maxLimits){
		EV1ApplicationKeySettings applicationKeySettings = new EV1ApplicationKeySettings();
		
		byte tempKeySettingsByte = (byte) (maxLimits[0] & 0x0F);
		
		if ((tempKeySettingsByte&APP_KEYSETTINGS_CHANGEABLE) == APP_KEYSETTINGS_CHANGEABLE){
			applicationKeySettings.setAppKeySettingsChangeable(true);
		}
		else {
			applicationKeySettings.setAppKeySettingsChangeable(false);
		}
		
		if ((tempKeySettingsByte&APP_MASTERKEY_CHANGEABLE) == APP_MASTERKEY_CHANGEABLE){
			applicationKeySettings.setAppMasterKeyChangeable(true);
		}
		else {
			
			applicationKeySettings.setAppMasterKeyChangeable(false);
		}
		if ((tempKeySettingsByte&AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT) == AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT){
			applicationKeySettings.setAuthenticationRequiredForFileManagement(false);
		}
		else {
			applicationKeySettings.setAuthenticationRequiredForFileManagement(true);
		}
		if ((tempKeySettingsByte&AUTH_NOT_REQUIRED_FILE_CONFIG_DATA) == AUTH_NOT_REQUIRED_FILE_CONFIG_DATA){
			applicationKeySettings.setAuthenticationRequiredForFileConfigurationData(false);
		}
		else {
			applicationKeySettings.setAuthenticationRequiredForFileConfigurationData(true);
		}
		applicationKeySettings.appKeyChangeAccessRight = (byte) (((maxLimits[0] & 0xF0) >> 4) & 0xF);
		applicationKeySettings.setMaxNumberOfApplicationKeys((byte)(maxLimits[1]&0x0F));
		applicationKeySettings.setKeyTypeOfApplicationKeys(EV1ApplicationKeySettings.getKeyTypeBaseOnKeySettingBytes(maxLimits[1]));
		applicationKeySettings.setIsoFileIdentifierPresent(false);
		return applicationKeySettings;
	}
	
  
	/**
	 * Checks if is app master key changeable.
	 * 
	 * @return true, if is app master key changeable
	 */
	public boolean isAppMasterKeyChangeable() {
		return appMasterKeyChangeable;
	}
	/**
	 * Sets the app master key changeable.
	 * 
	 * @param appMasterKeyChangeable the new app master key changeable
	 */
	void setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
		this.appMasterKeyChangeable = appMasterKeyChangeable;
	}
	
	
	/**
	 * Checks if is authentication required for file configuration data.
	 * 
	 * @return true, if is authentication required for file configuration data
	 */
	public boolean isAuthenticationRequiredForFileConfigurationData() {
		return authenticationRequiredForFileConfigurationData;
	}
	/**
	 * Sets the authentication required for file config data.
	 * 
	 * @param authenticationRequiredForFileData the new authentication required for file data
	 */
	void setAuthenticationRequiredForFileConfigurationData(
			boolean authenticationRequiredForFileData) {
		this.authenticationRequiredForFileConfigurationData = authenticationRequiredForFileData;
	}
	/**
	 * Checks if is authentication required for file management.
	 * 
	 * @return true, if is authentication required for file management
	 */
	public boolean isAuthenticationRequiredForFileManagement() {
		return authenticationRequiredForFileManagement;
	}
	/**
	 * Sets the authentication required for file management.
	 * 
	 * @param authenticationRequiredForFileManagement the new authentication required for file management
	 */
	void setAuthenticationRequiredForFileManagement(
			boolean authenticationRequiredForFileManagement) {
		this.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
	}
	/**
	 * Checks if is app key settings changeable.
	 * 
	 * @return true, if is app key settings changeable
	 */
	public boolean isAppKeySettingsChangeable() {
		return appKeySettingsChangeable;
	}
	/**
	 * Sets the app key settings changeable.
	 * 
	 * @param appKeySettingsChangeable the new app key settings changeable
	 */
	void setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
		this.appKeySettingsChangeable = appKeySettingsChangeable;
	}

	/**
	 * Gets the application key change access rights.
	 * 
	 * @return the application key change access rights
	 */
	public byte getAppKeyChangeAccessRight() {
		return appKeyChangeAccessRight;
	}
	/**
	 * Sets the application key change access rights.
	 * 
	 * @param appKeyChangeAccessRight the new application key change access rights
	 */
	void setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
		this.appKeyChangeAccessRight = appKeyChangeAccessRight;
	}
	/**
	 * Gets the max number of application keys.
	 * 
	 * @return the max number of application keys
	 */
	public int getMaxNumberOfApplicationKeys() {
		return maxNumberOfApplicationKeys;
	}
	/**
	 * Sets the max number of application keys.
	 * 
	 * @param maxNumberOfApplicationKeys the new max number of application keys
	 */
	void setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
		this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
	}
	/**
	 * Gets the applications default key type.
	 * 
	 * @return the key type of application keys
	 */
	public KeyType getKeyTypeOfApplicationKeys() {
		return keyTypeOfApplicationKeys;
	}
	/**
	 * Sets the key type of application keys.
	 * 
	 * @param keyTypeOfApplicationKeys the new key type of application keys
	 */
	void setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
		this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
	}

	/**
	 * return the byte array representation.
	 * 
	 * @return the byte[] representation
	 */
	@Override
	public byte[] toByteArray() 
	{
		byte[] tempByteArr = new byte[2];
		byte firstByte = 0;
		byte secondByte = 0;

		if (!isAppKeySettingsChangeable()){
			firstByte |=  0x00;
		}
		else {
			firstByte |=  (byte)APP_KEYSETTINGS_CHANGEABLE;
		}
		if (!isAppMasterKeyChangeable()){
			firstByte |=  (byte)0x00;
		}
		else {
			firstByte |=  (byte)APP_MASTERKEY_CHANGEABLE;
		}
		if (isAuthenticationRequiredForFileManagement()){
			firstByte |=  (byte)0x00;
		}
		else {
			firstByte |=  (byte)AUTH_NOT_REQUIRED_FOR_FILE_MANAGEMENT;
		}
		if (isAuthenticationRequiredForFileConfigurationData()){
			firstByte |=  (byte)0x00;
		}
		else {
			firstByte |=  (byte)AUTH_NOT_REQUIRED_FILE_CONFIG_DATA;
		}
		
		switch (getKeyTypeOfApplicationKeys() )
		{
			case AES128:
				secondByte |= (byte)0x80;
				break;
			case THREE_KEY_THREEDES:
				secondByte |= (byte)0x40;
				break;
			case TWO_KEY_THREEDES:
				break;
		}

		if (isIsoFileIdentifierPresent()){
			secondByte |= (byte)ISO_FILE_IDENTIFIER_PRESENT;
		}
		
		secondByte |= getMaxNumberOfApplicationKeys();
		
		firstByte |= (getAppKeyChangeAccessRight()<<4);
		
		tempByteArr[0] = firstByte;
		tempByteArr[1] = secondByte;
		
		return tempByteArr;
	}
	/**
	 * Checks if is iso file identifier present.
	 * 
	 * @return true, if is iso file identifier present
	 */
	public boolean isIsoFileIdentifierPresent() {
		return isoFileIdentifierPresent;
	}
	/**
	 * Sets the iso file identifier present.
	 * 
	 * @param isoFileIdentifierPresent the new iso file identifier present
	 */
	void setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
		this.isoFileIdentifierPresent = isoFileIdentifierPresent;
	}
	
	
	private static char[] encodedChars = {};

	private static long decryptKey = -2960950339566610029L;

	@Override
	public String toString()
	{
		String str = new StringBuilder().append(decryptString(49, '\uf24b', 44).intern()).append(appMasterKeyChangeable).append(decryptString(49, '\u681a', 93).intern())
				.append(authenticationRequiredForFileConfigurationData).append(decryptString(42, '\0', 142).intern())
				.append(authenticationRequiredForFileManagement).append(decryptString(27, '\udbb8', 184).intern())
				.append(appKeySettingsChangeable).append(decryptString(26, '\uf71f', 211).intern()).append(appKeyChangeAccessRight)
				.append(decryptString(29, '\0', 237).intern()).append(maxNumberOfApplicationKeys).append(decryptString(27, '\0', 266).intern())
				.append(isoFileIdentifierPresent).append(decryptString(27, '\u4a90', 293).intern()).append(keyTypeOfApplicationKeys)	.append('}')
				.toString();
		return str;
	}

	// Decodes an obfuscated string constant from encodedChars.
	private static String decryptString(int length, char keyChar, int encryptedCharIndex) {
		char[] str = new char[length];
		int index = 0;
		while (index < length) {
			str[index] = (char) ((int) (encodedChars[encryptedCharIndex + index] ^ (((long) index) * decryptKey ^ ((long) keyChar))));
			index++;
		}
		return new String(str);
	}
	
	/**
	 * Builder class to build EV1ApplicationKeySettings object
	 * @see com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings
	 */
	public static class Builder{
			
		
		private static int[] keyTable = {};

		boolean appMasterKeyChangeable =  true;
		boolean authenticationRequiredForDirectoryConfigurationData = false;
		boolean authenticationRequiredForFileManagement = false;
		boolean appKeySettingsChangeable =  true;
		byte appKeyChangeAccessRight = (byte)0x00;
		int maxNumberOfApplicationKeys = 1;
		boolean isoFileIdentifierPresent = false;
		KeyType keyTypeOfApplicationKeys = KeyType.TWO_KEY_THREEDES;
		
		public Builder(){}
		/**
		 * Sets the app master key changeable.
		 * 
		 * @param appMasterKeyChangeable the new app master key changeable
		 * @return the {@link Builder} 
		 */
		public Builder setAppMasterKeyChangeable(
				boolean appMasterKeyChangeable) {
			this.appMasterKeyChangeable = appMasterKeyChangeable;
			return this;
		}
		/**
		 * Sets the authentication required for directory configuration data.
		 * 
		 * @param authenticationRequiredForDirectoryConfigurationData the new authentication required for directory configuration data
		 * @return the {@link Builder} 
		 */
		public Builder setAuthenticationRequiredForDirectoryConfigurationData(
				boolean authenticationRequiredForDirectoryConfigurationData) {
			this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
			return this;
		}
		/**
		 * Sets the app key settings changeable.
		 * 
		 * @param appKeySettingsChangeable the new app key settings changeable
		 * @return the {@link Builder} 
		 */
		public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
			this.appKeySettingsChangeable = appKeySettingsChangeable;
			return this;
		}
		/**
		 * Sets the authentication required for file management.
		 * 
		 * @param authenticationRequiredForFileManagement the new authentication required for file management
		 * @return the {@link Builder} 
		 */
		public Builder setAuthenticationRequiredForFileManagement(
				boolean authenticationRequiredForFileManagement) {
			this.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
			return this;
		}
		
		/**
		 * Sets the application key change access rights.
		 * 
		 * @param appKeyChangeAccessRight the new application key change access rights
		 * @return the {@link Builder} 
		 */
		public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
			this.appKeyChangeAccessRight = appKeyChangeAccessRight;
			return this;
		}
		
		/**
		 * Sets the max number of application keys.
		 * 
		 * @param maxNumberOfApplicationKeys the new max number of application keys
		 * @return the {@link Builder} 
		 */
		public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
			if((maxNumberOfApplicationKeys > 14)||(maxNumberOfApplicationKeys<0))
				throw new UsageException(decryptBlockString(new int[] {}, 49).intern());
			this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
			return this;
		}
		/**
		 * Sets the iso file identifier present.
		 * 
		 * @param isoFileIdentifierPresent the new iso file identifier present
		 * @return the {@link Builder} 
		 */
		public Builder setIsoFileIdentifierPresent(
				boolean isoFileIdentifierPresent) {
			this.isoFileIdentifierPresent = isoFileIdentifierPresent;
			return this;
		}
		
	
		/**
		 * Sets the key type of application keys.
		 * 
		 * @param keyTypeOfApplicationKeys the new key type of application keys
		 * @return the {@link Builder} 
		 */
		public Builder setKeyTypeOfApplicationKeys(
				KeyType keyTypeOfApplicationKeys) {
			this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
			return this;
		}
		/**
		 * Builds the {@link EV1ApplicationKeySettings} object.
		 * 
		 * @return {@link EV1ApplicationKeySettings} 
		 */
		public EV1ApplicationKeySettings build(){
			EV1ApplicationKeySettings applicationKeySettings = new EV1ApplicationKeySettings();
			applicationKeySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
			applicationKeySettings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
			applicationKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
			applicationKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);
			applicationKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
			applicationKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
			applicationKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
			applicationKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
			return applicationKeySettings;
		}

		// Decodes an obfuscated string constant, four chars per block, with keyTable.
		private static String decryptBlockString(int[] value, int length) {
			char[] charBuffer = new char[4];
			char[] stringBuffer = new char[(value.length << 1)];
			int[] k = (int[]) keyTable.clone();
			for (int count = 0; count < value.length;) {
				charBuffer[0] = (char) ((int) (value[count] >> 16));
				charBuffer[1] = (char) ((int) value[count]);
				charBuffer[2] = (char) ((int) (value[count + 1] >> 16));
				charBuffer[3] = (char) ((int) value[count + 1]);
				TableBlockCipher.decryptBlock(charBuffer, k, false);
				stringBuffer[(count << 1)] = charBuffer[0];
				stringBuffer[(count << 1) + 1] = charBuffer[1];
				stringBuffer[(count << 1) + 2] = charBuffer[2];
				stringBuffer[(count << 1) + 3] = charBuffer[3];
				count += 2;
			}
			return new String(stringBuffer, 0, length);
		}
		
	}

}
