/*
 * Static argument checks that card-command wrappers run before building a command. Each method
 * tests its inputs against fixed length, range or flag rules and throws UsageException on the
 * first rule that fails; an empty or null status response throws InvalidResponseLengthException
 * instead. When nothing fails the method returns and changes nothing. Error texts come from one
 * character table filled at class load and sliced by decryptString, so every throw site passes a
 * length, key and start offset. A few checks reuse others, such as the value-file and read-data
 * checks.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Package-private holder of static validators; it has no instance state, and the only shared state
 * is the message table and its key, which are written once in the static initializer and read by
 * decryptString.
 */
class ParameterValidator {

	/**
	 * Backing table for every error message; callers address slices of it by start offset and
	 * length, so the offsets used below must stay inside its bounds.
	 */
	private static char[] encodedStrings;
	/**
	 * Mixed into every character that decryptString produces, multiplied by the character's
	 * position.
	 */
	private static long stringKey;

	static {
		// Runs once when the class loads; any throwable, checked or not, is rethrown through
		// sneakyThrow so the initializer needs no throws clause, and a failure here surfaces as an
		// initialization error on first use of the class.
		try {
			char[] chars = new char[4045];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 4045);
			encodedStrings = chars;
			stringKey = 2123141877966991589L;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Accepts command indexes 1 to 8 only; both out-of-range sides throw the same message. A null
	 * key is tolerated only when enableUnmodTime is true and the auth type is neither Native nor
	 * ISO. Example: index 3, null key, enableUnmodTime true, Native throws at the second key
	 * check.
	 */
	static void validateProximityCheckParam(IKeyData keyData, int commandIndex, boolean enableUnmodTime, IDESFireEV1.AuthType authType)
	{
		if ( (commandIndex > 0) )  
		{
			if( (commandIndex <= 8)  )  
			{
				if ( (keyData == null) ) 
				{
					if (!enableUnmodTime)
					{
						throw new UsageException(decryptString( 140, (char)33945,   3816 ).intern());
					}
				}
				// Runs even when the first key check passed, so a null key with enableUnmodTime
				// set is still rejected for Native and ISO authentication.
				if (  (authType == IDESFireEV1.AuthType.Native) || (authType == IDESFireEV1.AuthType.ISO) )  
				{
					if ( (keyData == null) ) 
					{
						throw new UsageException(decryptString( 89, (char)0,   3956 ).intern());
					}
				}
			}
			else
			{
				throw new UsageException(decryptString( 66,  (char) 45645 ,  3750 ).intern());
			}
		}else{
			throw new UsageException(decryptString( 66,  (char) 45645 ,  3750 ).intern());
		}
	}
	
	
	
	//Validations on calculate MAC response for MI Smart App Chaining APIs
	static void validateGenerateMISmartAppMACWithISO(byte[] isoFileID, EV3ApplicationKeySettings as, byte[] tornType, byte[] isoDFName, byte[] challenge) {
		
		
		// isoFileID must be non-null and exactly three bytes here, unlike the two-byte rule in
		// validateISOFileID.
		if (isoFileID == null) {
			throw new UsageException(decryptString( 37,  (char) 11432,   3473 ).intern());
		} else {
			if (isoFileID.length != 3) {
				throw new UsageException(decryptString( 38,  (char) 0,   3510 ).intern());
			}
		}
		if (tornType.length != 32) {
			throw new UsageException(decryptString( 47,  (char) 0,   3548 ).intern());
		}
		
		// The application settings must carry an ISO file identifier for this variant; the same
		// message is used by validateCreateMISmartApplicationParameters.
		if(!as.isIsoFileIdentifierPresent()){
			throw new UsageException(decryptString( 66,  (char) 14162 ,   0 ).intern());
		}
		
		
		if (isoDFName == null) {
			throw new UsageException(decryptString( 35,  (char) 43393,   3595 ).intern());
		} else {
			if (isoDFName.length != 2) {
				throw new UsageException(decryptString( 45,  (char) 55784,   3630 ).intern());
			}

		}
		
		// The challenge is optional; when given it may hold 0 to 16 bytes, so a 17-byte challenge
		// throws.
		if(challenge != null){
			
			if( (challenge.length >16)  )
			{
				throw new UsageException(decryptString( 53,  (char) 0 ,   138 ).intern());
			}
		}
		
	}

	
	
	/**
	 * Same file-ID and 32-byte checks as the ISO variant, without the settings, DF name or
	 * challenge rules; a null file ID gets its own message before the length test.
	 */
	static void validateGenerateMISmartAppMAC(byte[] isoFileID, byte[] tornType) {
		if (isoFileID == null ) {
			throw new UsageException(decryptString( 38,  (char) 60028 ,   3675 ).intern());
		}
		if (isoFileID.length != 3) {
			throw new UsageException(decryptString( 38,  (char) 0 ,   3510 ).intern());
		}
		if (tornType.length != 32) {
			throw new UsageException(decryptString( 37,  (char) 0 ,   3713 ).intern());
		}
	}

	/**
	 * Rejects a null ID or any length other than two bytes.
	 */
	static void validateISOFileID(byte[] isoFileID) { // Validate ISOFileID
		if (isoFileID == null || isoFileID.length != 2 || (isoFileID == new byte[] { 0, 0 }) || (isoFileID == new byte[] { 63, 0 }) || (isoFileID == new byte[] { 63, -1 })) {
			throw new UsageException(decryptString( 41,  (char) 48755 ,   3349 ).intern());
		}
	}
	
	/**
	 * Accepts one or two bytes; null and empty both throw.
	 */
	static void validateFileIdentifier(byte[] isoFileIdentifier) {
		if (isoFileIdentifier == null || isoFileIdentifier.length == 0 || isoFileIdentifier.length > 2) {
			throw new UsageException(decryptString( 22,  (char) 0 ,   1617 ).intern());
		}
	}

	 /**
	  * Accepts file numbers 1 to 3 inclusive; 0 and negatives throw with the same text as
	  * validateFileNumber.
	  */
	 static void validateNTAG424DNAFileNumber(int fileNumber ) {
		if (fileNumber <= 0 || fileNumber > 3) {
			throw new UsageException(decryptString( 32,  (char) 32051 ,   829 ).intern());
		}
	}

	 /**
	  * When UID mirroring is on, the SDM access-right key must be exactly 2; with mirroring off
	  * any key passes.
	  */
	 static void validateNTAG424DNASDMOptions(int SDMAccessRightKey, boolean isUIDMirroringEnabled) {
		if (isUIDMirroringEnabled) {
			if (SDMAccessRightKey == 2) {

			} else {
				throw new UsageException(decryptString( 56,  (char) 0 ,   861 ).intern());
			}
		}
	}
 
	 /**
	  * Only a null check; every enum constant is accepted.
	  */
	 static void validateHardwareOptionForNull(MFPCard.HardwareOption randomid) {
		if (randomid == null) {
			throw new UsageException(decryptString( 35,  (char) 0 ,   2514 ).intern());
		}

	}

	 /**
	  * Walks the SDM settings in a fixed order: access-rights shape, the upper nibble rules, the
	  * TT status offset, the lower nibble rules, then the read-counter limit. Every offset field
	  * checked must be exactly three bytes. All checks after the null test are skipped when SDM is
	  * disabled.
	  */
	 static void validateNTAG424DNATTFileSettings( NTAG424DNATTFileSettings settings ) {
	if (settings == null) {
		throw new UsageException(decryptString( 34,  (char) 7616 ,   2549 ).intern());
	}

	//SDM
	if( settings.isSDMEnabled() ){
		// The access rights must be present and two bytes long before either nibble is read below.
		if( (settings.getSdmAccessRights() == null)  )
		{
			throw new UsageException(decryptString( 55,  (char) 0 ,   2583 ).intern());
		}
		
		if( (settings.getSdmAccessRights().length != 2) )
		{
			throw new UsageException(decryptString( 55,  (char) 0 ,   2583 ).intern());
		}
		// Upper nibble of the second access-rights byte. Example: 0xE2 is the byte -30; shifting
		// gives -2 through sign extension and masking with 0xF leaves 0xE, so the sign never leaks
		// into the result.
		byte sdmPiccRights =(byte) ((settings.getSdmAccessRights()[1] >> 4) & (char)0xf);
		
		// Nibble 0xE requires the UID offset when UID mirroring is on and the read-counter offset
		// when the read counter is on; other nibble values skip both.
		if((sdmPiccRights == 0x0e)){
			
			if(settings.isUIDMirroringEnabled()){
				if( (settings.getUidOffset() == null) )
				{
					throw new UsageException(decryptString( 50,  (char) 0 ,   2638 ).intern());
				}
				if( (settings.getUidOffset().length != 3)  )
				{
					throw new UsageException(decryptString( 50,  (char) 0 ,   2638 ).intern());
				}
			}
			if( (sdmPiccRights == 0x0e)	){
				if( (settings.isSDMReadCounterEnabled()) ){
					if( (settings.getSdmReadCounterOffset() == null) ){
						throw new UsageException(decryptString( 63,  (char) 0 ,   2688 ).intern());
					}
					if( (settings.getSdmReadCounterOffset().length != 3)  )
					{
						throw new UsageException(decryptString( 63,  (char) 0 ,   2688 ).intern());
					}
				}
			}
		}
		// Nibble values 0 to 4 instead require a three-byte PICC data offset; 5 to 13 and 15 need
		// none of these offsets.
		if( (sdmPiccRights >= 0x00 && sdmPiccRights <= 0x04) )
		{
			if(settings.getPiccDataOffset() == null){
				throw new UsageException(decryptString( 51,  (char) 0 ,   2751 ).intern());
			}
			if( (settings.getPiccDataOffset().length != 3) ){
				throw new UsageException(decryptString( 51,  (char) 0 ,   2751 ).intern());
			}
		}
		//TT Status
		if( (settings.isTTStatusEnabled()) ){
			if( (settings.getTtStatusOffset() == null) || (settings.getTtStatusOffset().length != 3) ){
				throw new UsageException(decryptString( 55,  (char) 0 ,   3112 ).intern());
			}
		}
		// Lower nibble of the same byte. Any value but 0xF requires the MAC input offset, and with
		// file-data encryption on, also the encryption offset, encryption length and MAC offset.
		// Example: 0xE2 gives 2, so these offsets are checked.
		byte sdmAccessRight = (byte) (settings.getSdmAccessRights()[1] & 0x0f);
		if( !(sdmAccessRight == 0xF) )
		{
			if(settings.getSdmMacInputOffset() == null){
				throw new UsageException(decryptString( 60,  (char) 41418 ,   2802 ).intern());
			}
			if( (settings.getSdmMacInputOffset().length != 3) ) 
			{
				throw new UsageException(decryptString( 60,  (char) 41418 ,   2802 ).intern());
			}
			if((settings.isSDMEncryptFileDataEnabled())){
			
				if((settings.getSdmEncryptionOffset() == null)){
					throw new UsageException(decryptString( 67,  (char) 0 ,   2862 ).intern());
				}
				if((settings.getSdmEncryptionOffset().length != 3)){
					throw new UsageException(decryptString( 67,  (char) 0 ,   2862 ).intern());
				}


				if((settings.getSdmEncryptionLength() == null)){
					throw new UsageException(decryptString( 67,  (char) 33011 ,   2929 ).intern());
				}
				if((settings.getSdmEncryptionLength().length != 3)){
					throw new UsageException(decryptString( 67,  (char) 33011 ,   2929 ).intern());
				}
				
				if(settings.getSdmMacOffset() == null){
					throw new UsageException(decryptString( 54,  (char) 5453 ,   2996 ).intern());
				}
				if(settings.getSdmMacOffset().length != 3){
					throw new UsageException(decryptString( 54,  (char) 5453 ,   2996 ).intern());
				}
				
				
			}
		}
		// The read-counter limit is checked independently of both nibbles.
		if((settings.isSDMReadCounterLimitEnabled())){
			if(settings.getSdmReadCounterLimit() == null){
				throw new UsageException(decryptString( 62,  (char) 0 ,   3050 ).intern());
			}
			if(settings.getSdmReadCounterLimit().length != 3){
				throw new UsageException(decryptString( 62,  (char) 0 ,   3050 ).intern());
			}
		}
		
	}

}

	 
	/**
	 * Same 1 to 3 rule and message as validateNTAG424DNAFileNumber, written as nested branches.
	 */
	static void validateNTAG424TTDNAFileNumber(int fileNumber ){
		if( (fileNumber > 0) ){ 
			if((fileNumber <= 3) ){
			}else{
				throw new UsageException(decryptString( 32,  (char) 32051 ,   829 ).intern());
			}
		}else{
			throw new UsageException(decryptString( 32,  (char) 32051 ,   829 ).intern());
		}
	}
	
	/**
	 * Null and empty responses get the same message; any non-empty length passes.
	 */
	static void validateGetTTStatusResponse(byte[] ResponseFromTheCard) {
		if( (ResponseFromTheCard != null) ) {
			if (ResponseFromTheCard.length == 0) {
				throw new InvalidResponseLengthException(decryptString( 39, (char) 0, 3310).intern());
			}
		} else {
			throw new InvalidResponseLengthException(decryptString( 39, (char) 0, 3310).intern());
		}
	}

	/**
	 * Null check only; field values are checked in validateSetValueConfigParams.
	 */
	static void validateValueFileConfigurationStructure(ValueFileConfigurationStructure vfCS) {
		if (vfCS == null) {
			throw new UsageException(decryptString( 53,  (char) 0 ,   3257 ).intern());

		}
	}
	
	
	/**
	 * Null check only, with a different message from validateFileRenamingConfiguration.
	 */
	static void validateFileRenamingConfigurationStructure(FileRenamingConfigurationStructure frCS) {
		if (frCS == null) {
			throw new UsageException(decryptString( 56,  (char) 17295 ,   3201 ).intern());

		}
	}

	/**
	 * A file number of -1 stands for "not given". The first file needs both numbers in 0 to 31.
	 * The second file needs both or neither; its IDs depend on the first file's ID being set.
	 */
	static void validateFileRenamingConfiguration(FileRenamingConfigurationStructure frCS) {
		if (frCS == null) {
			throw new UsageException(decryptString( 51,  (char) 0 ,   1674 ).intern());
		}
		// Both numbers of the first file are required
		if ((frCS.getFirstFileOldNumber() == -1) || (frCS.getFirstFileNewNumber() == -1)) {
			throw new UsageException(decryptString( 73,  (char) 0 ,   1725 ).intern());
		}
		if ((frCS.getFirstFileOldNumber() < 0) || (frCS.getFirstFileOldNumber() > 31)) {
			throw new UsageException(decryptString( 43,  (char) 0 ,   1798 ).intern());
		}
		if ((frCS.getFirstFileNewNumber() < 0) || (frCS.getFirstFileNewNumber() > 31)) {
			throw new UsageException(decryptString( 43,  (char) 16459 ,   1841 ).intern());
		}
		// The second file needs either both numbers or none
		if (((frCS.getSecondFileOldNumber() == -1) && (frCS.getSecondFileNewNumber() != -1))
				|| ((frCS.getSecondFileNewNumber() == -1) && (frCS.getSecondFileOldNumber() != -1))) {
			throw new UsageException(decryptString( 74,  (char) 56057 ,   1884 ).intern());
		}
		if ((frCS.getSecondFileOldNumber() != -1)
				&& ((frCS.getSecondFileOldNumber() < 0) || (frCS.getSecondFileOldNumber() > 31))) {
			throw new UsageException(decryptString( 44,  (char) 0 ,   1958 ).intern());
		}
		if ((frCS.getSecondFileNewNumber() != -1)
				&& ((frCS.getSecondFileNewNumber() < 0) || (frCS.getSecondFileNewNumber() > 31))) {
			throw new UsageException(decryptString( 44,  (char) 0 ,   2002 ).intern());
		}
		// A new ID, when given, is two bytes and neither 00 00 nor FF FF.
		if ((frCS.getFirstFileNewID() != null) && (frCS.getFirstFileNewID().length != 2)) {
			throw new UsageException(decryptString( 76,  (char) 0 ,   2046 ).intern());
		}
		if ((frCS.getFirstFileNewID() != null)
				&& (Arrays.equals(frCS.getFirstFileNewID(), new byte[] { 0, 0 })
				|| Arrays.equals(frCS.getFirstFileNewID(), new byte[] {})
				|| Arrays.equals(frCS.getFirstFileNewID(), new byte[] { -1, -1 }))) {
			throw new UsageException(decryptString( 65,  (char) 0 ,   2122 ).intern());
		}
		// A second new ID is accepted only alongside a first new ID, and once a first ID and a
		// full second pair are set, the second ID becomes required.
		if ((frCS.getSecondFileNewID() != null) && (frCS.getFirstFileNewID() == null)) {
			throw new UsageException(decryptString( 70,  (char) 0 ,   2187 ).intern());
		}
		if ((frCS.getFirstFileNewID() != null) && (frCS.getSecondFileOldNumber() != -1)
				&& (frCS.getSecondFileNewNumber() != -1) && (frCS.getSecondFileNewID() == null)) {
			throw new UsageException(decryptString( 70,  (char) 0 ,   2187 ).intern());
		}
		if ((frCS.getSecondFileNewID() != null) && (frCS.getSecondFileNewID().length != 2)) {
			throw new UsageException(decryptString( 77,  (char) 0 ,   2257 ).intern());
		}
		if ((frCS.getSecondFileNewID() != null)
				&& (Arrays.equals(frCS.getSecondFileNewID(), new byte[] { 0, 0 })
				|| Arrays.equals(frCS.getSecondFileNewID(), new byte[] {})
				|| Arrays.equals(frCS.getSecondFileNewID(), new byte[] { -1, -1 }))) {
			throw new UsageException(decryptString( 66,  (char) 0 ,   2334 ).intern());
		}
	}
	
	
	/**
	 * Checks the file number through validateFileNumber, then requires lower limit ≤ upper limit
	 * and lower ≤ value ≤ upper. Example: limits 0 and 100 with value 150 throws the value
	 * message; limits 100 and 0 throw the limit message before the value is looked at.
	 */
	static void validateSetValueConfigParams(ValueFileConfigurationStructure vfCS) {
		
		
		if ( vfCS == null  ) 
		
 		{ 
			
			throw new UsageException(decryptString( 42,  (char) 0 ,   1575 ).intern());
		}
		else{
			// The catch rethrows the same exception unchanged, so the file-number message reaches
			// the caller as is.
			try {
				validateFileNumber(vfCS.getFileNumber());
			} catch (Exception e) {
			   throw e;
			}
			
			if (vfCS.getLowerLimit() <= vfCS.getUpperLimit()) {
				if( (vfCS.getValue() >= vfCS.getLowerLimit())  ) 
				{
					if( (vfCS.getValue() <= vfCS.getUpperLimit())  )
					{
						
					}
					else 
					{
						throw new UsageException(decryptString( 59,  (char) 0 ,   1516 ).intern());
					}
				}
				else 
				{
					throw new UsageException(decryptString( 59,  (char) 0 ,   1516 ).intern());
				}
			} else {
				throw new UsageException(decryptString( 56,  (char)48241,   1460 ).intern());
			}
			
			
		}
		
	}
	
	
	 /**
	  * Only a non-null array of exactly two bytes passes; null and wrong length share one message.
	  */
	 static void validatePDCap2DataLength(byte[] pdCap2) {
		
		if( (pdCap2 != null)  ) 
		{
			if( (pdCap2.length == 2) ) 
			{
				
			} 
			else 
			{
				throw new UsageException(decryptString( 86,  (char) 53110 ,   1374 ).intern());
			}
		}
		else 
		{
			throw new UsageException(decryptString( 86,  (char) 53110 ,   1374 ).intern());
		}
	}
	
	
	/**
	 * The message is built as a table text, the file number, then a second table text, so the
	 * rejected number appears in it.
	 */
	static void validateValueFile(int fileNo, MFPDESFireFile.FileSettings fs) {
		
		if ( !( fs.fileType == MFPDESFireFile.FileType.VALUE_FILE  ) )  
		{
			throw new UsageException(decryptString( 32,  (char)9143 ,   1239 ).intern() + fileNo + decryptString( 28,  (char) 0 ,   1271 ).intern() );
		}
		else 
		{
			
		}
	}
	
	/**
	 * Passes only when the settings report limited credit as enabled.
	 */
	static void validateLimitedCreditValueEnabled(MFPDESFireFile.ValueFileSettings vfs){
	
		if( (vfs.isLimitedCreditValueEnabled()) )
		{
			
		}
		else
		{
			throw new UsageException(decryptString( 44,  (char) 0 ,   1299 ).intern());
		}
	}
	
	/**
	 * The array must hold 5 to 20 bytes inclusive.
	 */
	static void validateforvalidATS(byte[] vcATS) {
		if (vcATS.length < 5 || vcATS.length > 20) {
			throw new UsageException(decryptString( 31,  (char)4997 ,   1343 ).intern());
		}
	}
	
	static void validateDataFileType(MFPDESFireFile.FileSettings fileSettings) {
		if (fileSettings.fileType != MFPDESFireFile.FileType.DATA_FILE) {
			throw new UsageException(decryptString( 17,  (char)12228 ,   1639 ).intern());
		}
	}
	
	
	/**
	 * Requires exactly 16 bytes.
	 */
	static void validateKeyLength(byte[] bytes) {
		if (bytes.length != 16)
			throw new UsageException(decryptString( 18,  (char) 17816 ,   1656 ).intern());
	}

	/**
	 * Accepts a name of 1 to 16 bytes; null and empty throw.
	 */
	static void validateFileDFName(byte[] dfName) {
		if (dfName == null || dfName.length == 0 || dfName.length > 16) {
			throw new UsageException(decryptString( 63,  (char) 30459 ,   395 ).intern());
		}
	}
	
	/**
	 * File numbers 0 to 31 inclusive pass; the same message serves the two- and three-file checks
	 * above.
	 */
	static void validateFileNumber(int fileNumber) {
		if (fileNumber < 0 || fileNumber > 31) {
			throw new UsageException(decryptString( 32,  (char) 32051 ,   829 ).intern());
		}
	}
	
	
	/**
	 * The ID must be three bytes and may not be 00 00 00; any other value, including one with a
	 * single zero byte, passes.
	 */
	static void validateAppIDForDeleteAppDESFireEV3(byte[] AID) { //Validate AID Parameter

		if( (AID == null)  ) 
		{
			throw new UsageException(decryptString( 41,  (char)37679,   218).intern());
		}
		else 
		{
		if( (AID.length != 3) 	)
			{
				throw new UsageException(decryptString( 38,  (char)0,   259).intern());
			}
			else
			{
				if( (AID[0] == 0)  )
					{
						if( (AID[1] == 0)  )
							{
								if(AID[2] == 0){
									
									throw new UsageException(decryptString( 32,  (char)58180,   297).intern());
								}
							}
					}
			}
		}
	}
	
	
	
	/**
	 * Null and zero-length arrays share one message.
	 */
	static void validateNullOrEmpty(byte[] appID) {

		if( (appID == null) ) 
		{
			throw new UsageException(decryptString( 26,  (char)39026 ,   917).intern());
		}
		else 
		{
		if( (appID.length == 0)  ) 
			{
				throw new UsageException(decryptString( 26,  (char)39026 ,   917).intern());
			}
		}
	}
	
	
	/**
	 * The caller's text is appended to a shared table text, which validateNotNull and
	 * validateAccessRights also use.
	 */
	static void validateNonNegative(int fileNumber , String message) {
		if (fileNumber < 0) {
			throw new UsageException(decryptString( 20,  (char)14529 ,   943).intern() + message);
		}
	}
	
	

	/**
	 * Throws the shared prefix with nothing appended.
	 */
	static void validateNotNull(Object message) {
		if (message == null) {
			throw new UsageException(decryptString( 20,  (char)14529 ,   943).intern());
		}
	}
	
	
	/**
	 * Nothing is checked while keyData is false; when true, commandIndex must be above 0 and
	 * enableUnmodTime must not be negative, with the index checked first.
	 */
	static void validateSetFailedAuthenticationParams(boolean keyData, int commandIndex, int enableUnmodTime) {
		
		if ( (keyData == false) ) 
		{
			
		}
		else
		{
			if ( (commandIndex > 0) ) 
			{
			      if ( (enableUnmodTime < 0) ) 
			      {
			    	  throw new UsageException(decryptString( 47,  (char) 0,  1192).intern());
			      } 
			     else  
			     {
				}
			}
			else
			{
				throw new UsageException(decryptString( 48,  (char)41208 , 1144 ).intern());
			}
		}
		
	}
	/**
	 * Only a null check; every enum constant is accepted.
	 */
	static void validateRandomIDTypeForNull(MFPCard.RandomIDType randomid) {
		if (randomid == null) {
			throw new UsageException(decryptString( 34,  (char) 0 ,   3167 ).intern());
		}

	}
	
	
	/**
	 * Applies the same SDM rules as validateNTAG424DNATTFileSettings, with no TT status check,
	 * written with inverted conditions and empty branches. Every offset field checked must be
	 * exactly three bytes.
	 */
	static void validateFileSettings(NTAG424DNAFileSettings settings) {
		if (settings == null) {
			throw new UsageException(decryptString( 34,  (char) 7616 ,   2549 ).intern());
		}
		if (settings.isSDMEnabled())
		{
			if ((settings.getSdmAccessRights() == null) || !(settings.getSdmAccessRights().length == 2)) 
			{
				throw new UsageException(decryptString( 55,  (char) 0 ,   2583).intern());
			}
			// Upper nibble of the second access-rights byte, masked after the sign-extending shift
			// so 0xE2 gives 0xE.
			byte sdmPiccRights = (byte) ((settings.getSdmAccessRights()[1] >> 4) & (char)0xf);
			if (!((sdmPiccRights == 0x0e))) 
			{
			} else {
				if (!(settings.isUIDMirroringEnabled())) 
				{
				} else {
					if (!((settings.getUidOffset() != null))) 
					{
						throw new UsageException(decryptString( 50,  (char) 0 ,   2638).intern());
					} else {
						if (!(settings.getUidOffset().length == 3))
						{
							throw new UsageException(decryptString( 50,  (char) 0 ,   2638).intern());
						}
					}
				}
				if (!((sdmPiccRights == 0x0e))) 
					{
					} else {
					if (!(settings.isSDMReadCounterEnabled())) 
						{
						} else {
						if (!((settings.getSdmReadCounterOffset() != null))) 
						{
							throw new UsageException(decryptString( 63,  (char) 0 ,   2688).intern());
						} else {
							if (!(settings.getSdmReadCounterOffset().length == 3)) 
							{
								throw new UsageException(decryptString( 63,  (char) 0 ,   2688).intern());
							}
						}
					}
				}
			}
				// Runs outside the 0xE branch, so nibble values 0 to 4 always require the PICC
				// data offset.
				if ((sdmPiccRights >= 0x00 && sdmPiccRights <= 0x04))
				{
					
					if (!((settings.getPiccDataOffset() != null)))
					{
						throw new UsageException(decryptString( 51,  (char) 0 ,   2751).intern());
					} else {
						
						if (!(settings.getPiccDataOffset().length == 3))
						{
							throw new UsageException(decryptString( 51,  (char) 0 ,   2751).intern());
						}
					}
				}
			// The double negation means the MAC-related offsets are checked for every lower nibble
			// except 0xF.
			byte sdmAccessRight = (byte) (settings.getSdmAccessRights()[1] & 0x0f);
			if (!(!(sdmAccessRight == 0xF))) 
			{
			} 
			else 
			{
				if (!((settings.getSdmMacInputOffset() != null))) 
				{
					throw new UsageException(decryptString( 60,  (char) 41418 ,   2802).intern());
				} 
				else 
				{
					if (!(settings.getSdmMacInputOffset().length == 3)) 
					{
						throw new UsageException(decryptString( 60,  (char) 41418 ,   2802).intern());
					}
				}
				if (!(settings.isSDMEncryptFileDataEnabled()))
					{
					} else {
					if (!((settings.getSdmEncryptionOffset() != null))) 
					{
						throw new UsageException(decryptString( 67,  (char) 0 ,   2862).intern());
					} 
					else 
					{
						if (!(settings.getSdmEncryptionOffset().length == 3))
						{
							throw new UsageException(decryptString( 67,  (char) 0 ,   2862).intern());
						}
					}
					if (!((settings.getSdmEncryptionLength() != null))) 
					{
						throw new UsageException(decryptString( 67,  (char) 33011 ,   2929).intern());
					} 
					else
					{
						if (!(settings.getSdmEncryptionLength().length == 3))
						{
							throw new UsageException(decryptString( 67,  (char) 33011 ,   2929).intern());
						}
					}
						if (!((settings.getSdmMacOffset() != null))) 
						{
							throw new UsageException(decryptString( 54,  (char) 5453 ,   2996).intern());
						} else {
							if (!(settings.getSdmMacOffset().length == 3)) 
							{
								throw new UsageException(decryptString( 54,  (char) 5453 ,   2996).intern());
							}
						}
					}
				}
			
			// The read-counter limit check runs whenever SDM is enabled, whatever either nibble
			// holds.
			if (!(settings.isSDMReadCounterLimitEnabled()))
				{
					
				} 
			else 
				{
				if (!((settings.getSdmReadCounterLimit() != null)))
				{
					throw new UsageException(decryptString( 62,  (char) 0 ,   3050).intern());
				} else {
					if (!(settings.getSdmReadCounterLimit().length == 3)) 
					{
						throw new UsageException(decryptString( 62,  (char) 0 ,   3050).intern());
					}
				}
			}
		}
	}

	
	/**
	 * The data must be non-empty and the offset non-negative; the data is checked first, so a null
	 * buffer with a negative offset reports the buffer message.
	 */
	static void validateUpdateBinaryParamsFor424DNA(int offset, byte[] dataBuffer) {
		if (dataBuffer == null || dataBuffer.length <= 0) {
			throw new UsageException(decryptString( 50,  (char) 22224 ,   2400).intern());
		}

		else {
			if (offset < 0) {
				throw new UsageException(decryptString( 64,  (char) 35935 ,   2450).intern());
			}

		}

    	
	}
	
	/**
	 * Key numbers 0 to 4 are accepted.
	 */
	static void validateGetKeyVersionKeyNumber(byte keyNumber ) {
		if( (keyNumber < 0 ) || (keyNumber > 4 ) )
		{
			throw new UsageException(decryptString( 54,  (char) 0 ,   458 ).intern());
		}
	}
	/**
	 * Key numbers 0 to 5 pass, then the entropy array must be non-null and non-empty; the key
	 * check comes first.
	 */
	static void validateAuthenticateLRPNonFirstParams(int keyNumber, byte[] lrpEntropy){
		if( (keyNumber < 0 ) )
		{
			throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
		}
		else
		{
			if( (keyNumber > 5) )
			{		
				throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
			}
			else
			{
				if(  (lrpEntropy == null ) )
				{
					throw new UsageException(decryptString( 27,  (char) 60959 ,   368 ).intern());
				}
				else
				{
					if( (lrpEntropy.length == 0 ) )
					{
						throw new UsageException(decryptString( 27,  (char) 60959 ,   368 ).intern());
					}
					else{
						
					}
				}
				
			}
		}
	}
	/**
	 * Same 0 to 5 key range; the non-empty rule here is applied to kuc.
	 */
	static void validateAuthenticateLRPFirstParams(int keyNumber, byte[] kuc, byte[] lrpEntropy){
		if( (keyNumber < 0 ) )
		{
			throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
		}
		else
		{
			if( (keyNumber > 5) )
			{		
				throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
			}
			else
			{
				if(  (kuc == null ) )
				{
					throw new UsageException(decryptString( 27,  (char) 60959 ,   368 ).intern());
				}
				else
				{
					if( (kuc.length == 0 ) )
					{
						throw new UsageException(decryptString( 27,  (char) 60959 ,   368 ).intern());
					}
					else{
						
					}
				}
				
			}
		}
	}
	/**
	 * Key numbers 0 to 5 and a non-null key; the key's contents are not inspected.
	 */
	static void validateAuthenticateEV2NonFirst(int keyNumber, IKeyData key) {
		if( (keyNumber < 0 ) )
		{
			throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
		}
		else
		{
			if( (keyNumber > 5) )
			{		
				throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
			}
			else
			{
				if( (key == null ) )
				{
					throw new UsageException(decryptString( 27,  (char) 60959 ,   368 ).intern());
				}
				else
				{
					
				}
			}
		}
	}
	/**
	 * Same key-number and null-key rules as the non-first variant.
	 */
	static void validateAuthenticateEV2FirstParams(int keyNumber, IKeyData key, byte[] challenge ) {
		if( (keyNumber < 0 ) )
		{
			throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
		}
		else
		{
			if( (keyNumber > 5) )
			{		
				throw new UsageException(decryptString( 39,  (char) 0 ,   329 ).intern());
			}
			else
			{
				if( (key == null ) )

				{
					throw new UsageException(decryptString( 27,  (char) 60959 ,   368 ).intern());
				}
				else
				{
					
				}
			}
		
		}
	}
	/**
	 * Checks in order: settings present, communication mode not Unknown, file type is a record
	 * file; the last message ends with the record-file type name.
	 */
	static void validateFileSettingsForRecordFile(MFPDESFireFile.FileSettings fileSettings){
		if( (fileSettings == null ) )
		{
			throw new UsageException(decryptString( 35,  (char) 51575 ,   963 ).intern());
		}
		else
		{
			if ((fileSettings.getCommunicationMode() == MFPCard.CommunicationMode.Unknown))
			{
				throw new UsageException(decryptString( 54,  (char) 49219 ,   998 ).intern());
			}
			else 
			{
				if( ! (fileSettings.getFileType() == MFPDESFireFile.FileType.RECORD_FILE  )  ) 
				{
					throw new UsageException(decryptString( 20,  (char) 43055 ,   1052 ).intern() + MFPDESFireFile.FileType.RECORD_FILE  );
				}
				else 
				{
				}
			}
		}	
	}


	/**
	 * Null and Unknown share one message; every other mode passes.
	 */
	static void validateCommunicationMode(MFPCard.CommunicationMode commMode ) {
		if( (commMode == null ) )
		{
			throw new UsageException(decryptString( 42,  (char)58181 ,   1072).intern());
		}
		else
		{
			if ((commMode == MFPCard.CommunicationMode.Unknown))
			{
				throw new UsageException(decryptString( 42,  (char)58181 ,   1072).intern());
			}
			else 
			{
			}
		}	
	}
	
	/**
	 * Only a non-null array of exactly 16 bytes passes.
	 */
	static void validateCommitReaderIDParameter(byte[] ticTokRef){
		if( (ticTokRef == null ) ) {
			throw new UsageException(decryptString( 30,  (char) 28800 ,   1114 ).intern());
		}
		else if( (ticTokRef.length == 16) ) 
		{
			
		}
		else 
		{
			throw new UsageException(decryptString( 30,  (char) 28800 ,   1114 ).intern());
		}
	}
	
	/**
	 * A null array returns at once and an empty one passes. Each byte must be 0 to 4, 0xE or 0xF;
	 * for example 0x05 throws with the method name appended to the shared text.
	 */
	static void validateAccessRights(String methodName, byte... accessRights) {
		if ((accessRights == null)) {
			return;
		}

		if (accessRights.length > 0) {
			for (byte b : accessRights) {
				if (!(b == 0x00 || b == 0x01 || b == 0x02 || b == 0x03 || b == 0x04 || b == 0x0E || b == 0x0F)) {
					throw new UsageException(decryptString( 20,  (char) 14529 ,   943).intern() + methodName);
				}
			}
		}
	}
	/**
	 * dfName is required and may hold up to 16 bytes, zero included. isoFileID is optional; when
	 * given it must be two bytes and neither 00 00 nor FF FF.
	 */
	static void validateSetConfigDFNameAndISOFileID(byte[] dfName, byte[] isoFileID) {
		if(dfName != null) {
			if( (dfName.length <= 16) )
			{
				if(isoFileID != null) {
					if(isoFileID.length != 2){
						throw new UsageException(decryptString( 22,  (char) 0 ,   1617).intern());
					}
				}

				if(isoFileID != null) {
					if( Arrays.equals(isoFileID, new byte[] { 0, 0 }) || Arrays.equals(isoFileID, new byte[] {}) || Arrays.equals(isoFileID, new byte[] {}) || Arrays.equals(isoFileID, new byte[] { -1, -1 })) 
					{
						throw new UsageException(decryptString( 22,  (char) 0 ,   1617).intern());
					}
				}
			}
			else
			{
				throw new UsageException(decryptString( 63,  (char)30459 , 395 ).intern());
			}
		}
		else
		{
			throw new UsageException(decryptString( 63,  (char)30459 , 395 ).intern());
		}
	}

	/**
	 * Requires a mode, a file number 0 to 31, an offset from 0 to fileSize - 1 and a length from 0
	 * to fileSize - offset. Example: size 32, offset 30, length 3 fails because only 2 bytes
	 * remain; with size 0 every offset fails.
	 */
	static void validateReadDataParams(MFPCard.CommunicationMode commMode, byte fileNo, int offset, int length, int fileSize) {
		if( (commMode == null ) )
		{
			throw new UsageException(decryptString( 36,  (char)0 ,   532).intern());
		}
		else
		{
			if( (fileNo > 31) || (fileNo < 0) ) 
			{
				throw new UsageException(decryptString( 65,  (char) 0 ,   568).intern());
			}
			else
			{
				if( (offset < 0) || (offset > fileSize - 1) )
				{
					throw new UsageException(decryptString( 54,  (char) 59278 ,   633).intern());
				}
				else 
				{
					if( (length >= 0) )
					{
						// The double negation reduces to length ≤ fileSize - offset, so a length
						// that reaches exactly the end of the file passes.
						if( !(!(length <= fileSize - offset)) ) 
						{
							
						} 
						else
						{
							throw new UsageException(decryptString( 50,  (char) 51558 ,   687).intern());
						}
					} 
					else 
					{
						throw new UsageException(decryptString( 50,  (char) 51558 ,   687).intern());
					}
				}
			}
		}	
	}

	/**
	 * The type check runs first, so only data and transaction MAC files reach the size lookup; the
	 * communication mode then comes from the settings themselves.
	 */
	static void validateReadDataParamsWithFileSettings(byte fileNo, int offset, int length,  MFPDESFireFile.FileSettings fileSettings){
		if(fileSettings == null  ){
			throw new UsageException(decryptString( 31,  (char) 57164,   737 ).intern());
		}else {
			validateReadDataFileType(fileSettings);
			int fileSize = readDataGetFileSize(fileSettings);
			validateReadDataParams(fileSettings.getCommunicationMode(), fileNo, offset, length, fileSize);
		}
	}

	/**
	 * Checks the file number range, then the settings and their communication mode, then a 16-byte
	 * key, and finally requires a write-access value of exactly 15.
	 */
	static void validateCreateTMACParams(int fileNumber, MFPDESFireFile.TransactionMACFileSettings settings, byte[] tmacKey) {
		validateFileNumber(fileNumber);
		if (settings == null) {
			throw new UsageException(decryptString( 31,  (char) 57164,   737 ).intern());
		}
		if (settings.getCommunicationMode() == null) {
			throw new UsageException(decryptString( 36,  (char) 0 ,   532).intern());
		}
		if (tmacKey.length != 16) {
			throw new UsageException(decryptString( 33,  (char) 0 ,   768).intern());
		}
		if (settings.getWriteAccess() != 15) {
			throw new UsageException(decryptString( 28,  (char) 0 ,   801).intern());
		}
	}
	
	/**
	 * Only data files and transaction MAC files may be read through the read-data path.
	 */
	private static void validateReadDataFileType(MFPDESFireFile.FileSettings fileSettings){
		if(! ((fileSettings.fileType == MFPDESFireFile.FileType.DATA_FILE) ||   (fileSettings.fileType == MFPDESFireFile.FileType.TRANSACTION_MAC_FILE) ) )
			throw new UsageException(decryptString( 20,  (char)0,   512 ).intern());
		
	}
	
	/**
	 * Data files report the size held in their settings, transaction MAC files a fixed 12 bytes,
	 * and any other type 0. The cast applies only to the data-file branch.
	 */
	static int readDataGetFileSize(MFPDESFireFile.FileSettings fileSettings){
		int fileSize = 0;
		
		if( !(fileSettings.fileType == MFPDESFireFile.FileType.DATA_FILE)  )
		{
			if( (fileSettings.fileType == MFPDESFireFile.FileType.TRANSACTION_MAC_FILE)  )
			{
				fileSize = 12;
			}
				
		}
		else{
			fileSize = ((MFPDESFireFile.DataFileSettings)fileSettings).fileSize;
			
		}
		
		return fileSize;
	}

	/**
	 * Only DataStandard files are checked, after a cast to the standard data settings; every other
	 * file type passes once it is non-null. The SDM rules mirror validateFileSettings.
	 */
	static void validateFileSettingsForDESFire(DESFireEV3File.EV3FileSettings file) {
		if( (file == null ) )
		{
			throw new UsageException(decryptString( 34,  (char) 7616 ,   2549 ).intern());
		}
		else
		{
			
			if (!(file.type == DESFireEV3File.EV3FileType.DataStandard))
			{
			} else {
				byte sdmPiccRights;

				DESFireEV3File.StdEV3DataFileSettings dataFile = (DESFireEV3File.StdEV3DataFileSettings) file;

				if (!(dataFile.isSDMEnabled())) 
				{
				} 
				else
				{
					if (!(((dataFile.getSdmAccessRights() != null) && (dataFile.getSdmAccessRights().length == 2)))) 
					{
						throw new UsageException(decryptString( 55,  (char) 0 ,   2583).intern());
					}
					// Upper nibble of the second access-rights byte, masked so 0xE2 gives 0xE
					// despite the sign extension.
					sdmPiccRights = (byte) ((dataFile.getSdmAccessRights()[1] >> 4) & (char)0xf);
					if ((sdmPiccRights == 0x0e)) 
					{
						if (!(dataFile.isUIDMirroringEnabled()))
						{
							
						} 
						else 
						{
							if (!((dataFile.getUidOffset() != null))) 
							{
								throw new UsageException(decryptString( 50,  (char) 0 ,   2638).intern());
							}
							if (!(dataFile.getUidOffset().length == 3)) 
							{
								throw new UsageException(decryptString( 50,  (char) 0 ,   2638).intern());
							}
						}
					}
					if (!((sdmPiccRights == 0x0e))) 
					{

					} 
					else 
					{
						if (!(dataFile.isSDMReadCounterEnabled())) 
						{

						}
						else
						{
							if (!(((dataFile.getSdmReadCounterOffset() != null) && (dataFile
									.getSdmReadCounterOffset().length == 3)))) 
							{
								throw new UsageException(decryptString( 63,  (char) 0 ,   2688).intern());
							}
						}
					}
					if ((!(sdmPiccRights >= 0x00 && sdmPiccRights <= 0x04))) 
					{
					} 
					else 
					{
						if (!(((dataFile.getPiccDataOffset() != null) && (dataFile.getPiccDataOffset().length == 3)))) 
						{
							throw new UsageException(decryptString( 51,  (char) 0 ,   2751).intern());
						}
					}
					// Lower nibble; 0x0F skips the MAC input and encryption offset checks.
					byte sdmAccessRight = (byte) (dataFile.getSdmAccessRights()[1] & 0x0F);
					if (!((sdmAccessRight == 0x0F))) 
					{
						if (!((dataFile.getSdmMacInputOffset() != null) && (dataFile.getSdmMacInputOffset().length == 3))) 
						{
							throw new UsageException(decryptString( 60,  (char) 41418 ,   2802).intern());
						}

						if (!(dataFile.isSDMEncryptFileDataEnabled())) 
						{
						} 
						else 
						{
							if (!((dataFile.getSdmEncryptionOffset() != null) && (dataFile.getSdmEncryptionOffset().length == 3))) 
							{
								throw new UsageException(decryptString( 67,  (char) 0 ,   2862).intern());
							}

							if (!((dataFile.getSdmEncryptionLength() != null) && (dataFile.getSdmEncryptionLength().length == 3))) 
							{
								throw new UsageException(decryptString( 67,  (char) 33011 ,   2929).intern());
							}
							if (!((dataFile.getSdmMacOffset() != null) && (dataFile.getSdmMacOffset().length == 3))) 
							{
								throw new UsageException(decryptString( 54,  (char) 5453 ,   2996).intern());
							}
						}
					}

					if (!(dataFile.isSDMReadCounterLimitEnabled())) 
					{
					} 
					else
					{
						if (((dataFile.getSdmReadCounterLimit() != null) && (dataFile.getSdmReadCounterLimit().length == 3))) 
						{
						} 
						else 
						{
							throw new UsageException(decryptString( 62,  (char) 0 ,   3050).intern());
						}
					}
				}
			}
		}
	}

	/**
	 * Only rejects negatives; there is no upper bound here, unlike validateFileNumber.
	 */
	static void validateFileNumberForDESFire(int fileNumber) {
		if (fileNumber < 0) {
			throw new UsageException(decryptString( 32,  (char) 32051 ,   829 ).intern());
		}
	}

	/**
	 * Transaction MAC file types are refused in the ISO file ID creation path.
	 */
	static void validateTMACFileCreationWithISOFID(DESFireEV3File.EV3FileType filetype) {
		if((filetype == DESFireEV3File.EV3FileType.TransactionMac))
		{
			throw new UsageException(decryptString( 47,  (char)8339,   3426 ).intern());
		}
	}
	/**
	 * Value file types are refused in the ISO file ID creation path.
	 */
	static void validateValueFileCreationWithISOFID(DESFireEV3File.EV3FileType filetype) {
		if((filetype == DESFireEV3File.EV3FileType.Value))
		{
			throw new UsageException(decryptString( 36,  (char) 0 ,   3390 ).intern());
		}
	}

	/**
	 * The UID must be exactly seven bytes.
	 */
	static void validateUIDForNXPDAMKeyDerivation(byte[] uid) {
		if (uid.length != 7) {
			throw new UsageException(decryptString( 27,  (char) 0 ,   191 ).intern());
		}
	}

	/**
	 * The settings must flag an ISO file identifier, otherwise this throws immediately. Because of
	 * that, the second flag test always takes its else branch, which requires a non-null two-byte
	 * isoFileID. isoDFName is optional, up to 16 bytes.
	 */
	static void validateCreateMISmartApplicationParameters(EV3ApplicationKeySettings as, byte[] isoFileID, byte[] isoDFName) {
		if (!(!(as.isIsoFileIdentifierPresent()))) {
		} else {
			throw new UsageException(decryptString( 66,  (char) 14162 ,   0).intern());
		}
		if (!(as.isIsoFileIdentifierPresent())) {

		} else {
			if (!(isoFileID == null)) {
			} else {
				throw new UsageException(decryptString( 28,  (char) 0 ,   66 ).intern());
			}
			if ((isoFileID.length != 2)) 
			{
				throw new UsageException(decryptString( 44,  (char)31804,   94 ).intern());
			}
		}

		if ((!(isoDFName == null))) {
			if (!(!(isoDFName.length > 16))) 
			{

			} 
			else 
			{
				throw new UsageException(decryptString( 53,  (char) 0 ,   138 ).intern());
			}
		}
	}

	// Decodes a message from the encoded string table
	private static String decryptString(int length, char key, int offset) {
		// Character i of the slice is table[offset + i] XOR (i × stringKey) XOR key, cut to 16
		// bits by the casts. Reading past the table end throws ArrayIndexOutOfBoundsException, so
		// the offset plus the length must stay within it.
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (int) (encodedStrings[offset + i] ^ i * stringKey ^ key);
		}
		return new String(chars);
	}

	/**
	 * Erasure turns the cast into a no-op, so the original throwable, checked or not, propagates
	 * without a throws clause. The RuntimeException return type only lets callers write "throw
	 * sneakyThrow(...)"; the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


	/** Rejects set-configuration data that could not be generated (null or empty), with the caller's message. */
	static void validateSetConfigDataGeneration(byte[] configData, String message) {
		// Unlike the others, this check throws the caller's message as given, with nothing taken
		// from the table.
		if (configData == null || configData.length == 0) {
			throw new UsageException(message);
		}
	}
}
