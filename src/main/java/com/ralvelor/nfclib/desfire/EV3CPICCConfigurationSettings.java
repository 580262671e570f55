package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/** This Class handles different bit settings for the configuration of the upgraded DESfire EV3 card Configuration Option byte
 *         and sub Option byte
 *         
 *         Most of the bits are by Default disabled in the underlying card.
 */
public class EV3CPICCConfigurationSettings extends EV3PICCConfigurationSettings{
	// Encoded message characters, decoded by decodeString
	private static char[] encodedChars = {};
	private static long charKey = -1478136112433590756L;

	boolean enableNUID;

    /*
     * Sets the Enable NUID configuration.
     * 
     * @param enableNUID If true, this option is enabled on the PICC, else disabled.
     */
	public void setEnableNUID(boolean enableNUID) {
		this.enableNUID = enableNUID;
		this.option = 0x00;
	}

	@Override
	byte[] toByteArray(){
		byte[] cardCmd=null;
		switch(option){ 
		case 0x00: 
			// PICC configuration bits
			byte opts=0;
			if (enableNUID) {
				opts|=(1 << 6);						// 0x40
			}
			if(authVCMandatory){
				opts|=(0x01) << 3;					// 0x08		
			}		
			if(pcMandatory){
				opts|=1 << 2;						// 0x04
			}

			if(useRandomID){
				if(useLegacyRandomID){
					opts|=((1 << 5)|(1 << 1));			// 0x22
				}else{
					opts|=(1 << 1);						// 0x02
				}			
			}
			if(disableFormatCommand){
				opts|=1 ; 								// 0x01
			}
			cardCmd=new byte[]{
					option,
					opts};
			break;

		case 0x0C:
			// ATQA Configuration
			if(atqa.length != 2) {
				throw new UsageException(decodeString(23, '\uec75', 0).intern());
			}
			cardCmd = new byte[3];
			cardCmd[0]=(byte)option;
			for(int i=1;i<=atqa.length;i++){
				cardCmd[i] = atqa[i-1];
			}
			break;
		case 0x01: 
			// Default Key Settings Configuration 
			cardCmd = new byte[26];
			cardCmd[0] = (byte)option;
			for(int i=1;i<=appDefaultKey.length;i++){
				cardCmd[i] = appDefaultKey[i-1];
			}
			cardCmd[25] = appDefaultKeyVersion;
			break;
		case 0x02:
			cardCmd = new byte[userDefinedATS.length + 1];
			cardCmd[0] = (byte)option;
			for(int i=1;i<=userDefinedATS.length;i++){
				cardCmd[i] = userDefinedATS[i-1];
			}
			break;
		case 0x03:
			// SAK 1 and SAK 2
			cardCmd = new byte[3];
			cardCmd[0] = (byte)option;
			cardCmd[1] = SAK1;
			cardCmd[2] = SAK2;
			break;
		case 0x04:
			// Disable the SAK Shortening of Dedicated Container Applications 
			cardCmd = new byte[3];
			cardCmd[0] = (byte)option;
			cardCmd[1] = 0;
			cardCmd[2] = 0;
			break;
		case 0x05:
			// VCType Identifier and PCD capabilities
			cardCmd = new byte[11];
			cardCmd[0] = (byte)option;
			cardCmd[2] = vcTypeIdentifier;
			cardCmd[4] = pdCap1_2;
			cardCmd[6] = pdCap2_2;
			cardCmd[9] = pdCap2_5;
			cardCmd[10] = pdCap2_6;
			break;		
		case 0x06: 
			// VCInstallationId or DF Name Configuration 
			if(vcIID!=null){			
				cardCmd = new byte[18];
				cardCmd[0] = (byte)option;
				cardCmd[1] = (byte)vcIID.length;
				System.arraycopy(vcIID, 0, cardCmd, 2, vcIID.length);
			}else if(isoDFName!=null) {
				cardCmd = new byte[18];
				cardCmd[0] = (byte)option;
				cardCmd[1] = (byte)isoDFName.length;
				System.arraycopy(isoDFName, 0, cardCmd, 2, isoDFName.length);		
			}else if(oldIsoDFNameForDamApplication!=null && newIsoDFNameForDamApplication!=null) {
				cardCmd = new byte[26];
				cardCmd[0] = (byte)option;
				cardCmd[1] = (byte)newIsoDFNameForDamApplication.length;
				System.arraycopy(newIsoDFNameForDamApplication, 0, cardCmd, 2, newIsoDFNameForDamApplication.length);
			}

	}

return cardCmd;
}

	// Decodes a message stored in encodedChars
	private static String decodeString(int length, char key, int offset) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (int) (encodedChars[offset + i] ^ i * charKey ^ key);
		}
		return new String(chars);
	}
}
