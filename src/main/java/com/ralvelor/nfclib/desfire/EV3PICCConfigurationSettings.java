/*
 * Builds the payload bytes of the EV3 card configuration command from settings gathered by
 * setters. Each setter stores its values and also sets the inherited option code, so the most
 * recent setter decides which configuration toByteArray encodes. The encoded output always starts
 * with that option byte, followed by data laid out for that option, and is null when no case
 * matches.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * This Class handles different bit settings for the configuration of the upgraded DESFire EV3 card Configuration Option byte
 * 
 */
public class EV3PICCConfigurationSettings extends EV2PICCConfigurationSettings{

	// Encoded message characters, decoded by decodeString
	private static char[] encodedChars = {};
	private static long charKey = 4774329048236844432L;

	byte[] atqa;

	byte vcTypeIdentifier;
	byte pdCap2_2;
	
	boolean useLegacyRandomID;
	
	public void setATQA(byte[] atqa) {
		this.atqa = atqa;
		this.option = 0x0C;
	}

	/**
	 * Requires useRandomID to be true already, so random ID must be enabled before this is called;
	 * otherwise a UsageException is thrown.
	 */
	public void setUseLegacyRandomID(boolean useLegacyRandomID) {
		if (!useRandomID) {
			throw new UsageException(decodeString(34, '\ue0fb', 0).intern());
		}
		this.useLegacyRandomID = useLegacyRandomID;
		this.option =0x00;
		
	}

	public void setVcTypeIdentifier(EV3VCTypeIdentifier vcTypeIdentifier) {
		this.vcTypeIdentifier = vcTypeIdentifier.getValue();
		this.option = 0x05;
	}

	/**
	 * Extends the inherited three-capability setter with pdCap2_2, which only the 0x05 layout
	 * writes, at index 6.
	 */
	public void setPCDCap(byte pdCap1_2, byte pdCap2_5, byte pdCap2_6, byte pdCap2_2) {
		super.setPCDCap(pdCap1_2, pdCap2_5, pdCap2_6);
		this.pdCap2_2 = pdCap2_2;
	}

	@Override
	byte[] toByteArray(){
		byte[] cardCmd=null;
		// Builds a fresh array on each call and only reads fields, so calling it twice gives equal
		// results.
		switch(option){
		// Bit flags: 0x08 VC auth mandatory, 0x04 proximity check mandatory, 0x02 random ID, 0x22
		// legacy random ID, 0x01 format disabled. For example, legacy random ID plus disabled
		// format gives {0x00, 0x23}.
		case 0x00:
			// PICC configuration bits
			byte opts=0;

			if(authVCMandatory){
				opts|=(0x01) << 3;
			}		
			if(pcMandatory){
				opts|=1 << 2;
			}

			if(useRandomID){
				if(!useLegacyRandomID) {
					opts|=(1 << 1);
				}else {
					opts|=((1 << 5)|(1 << 1));
				}
			}
			if(disableFormatCommand){
				opts|=1 ;
			}
			cardCmd=new byte[]{
					(byte)this.option,
					(byte)opts};
			break;

		// ATQA must be exactly two bytes, giving {0x0C, atqa[0], atqa[1]}.
		case 0x0C:
			// ATQA configuration
			if(atqa.length != 2) {
				throw new UsageException(decodeString(23, '\0', 34).intern());
			}
			cardCmd = new byte[3];
			cardCmd[0]=(byte)this.option;
			for(int i=1;i<=atqa.length;i++){
				cardCmd[i] = atqa[i-1];
			}
			break;

		// Key bytes start at index 1 and the key version is fixed at index 25, so the key may be
		// at most 24 bytes long.
		case 0x01:
			cardCmd = new byte[26];
			cardCmd[0]=(byte)this.option;
			for(int i=1;i<=appDefaultKey.length;i++){
				cardCmd[i] = appDefaultKey[i-1];
			}
			cardCmd[25]=appDefaultKeyVersion;
			break;
		case 0x02:
			cardCmd =new byte[this.userDefinedATS.length+1];
			cardCmd[0]=(byte)this.option;
			for (int i = 1; i <= this.userDefinedATS.length; i++) {
				cardCmd[i] = this.userDefinedATS[i - 1];
			}
			break;
		case 0x03:
			cardCmd = new byte[3];
			cardCmd[0]=(byte)this.option;
			cardCmd[1]=SAK1;
			cardCmd[2]=SAK2;
			break;
		case 0x04:
			// Disable the SAK shortening
			cardCmd = new byte[3];
			cardCmd[0]=(byte)this.option;
			cardCmd[1]=(byte)(0x00); // Shorten SAK value= 0x00
			cardCmd[2]=(byte)(0x00);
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
			break;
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
