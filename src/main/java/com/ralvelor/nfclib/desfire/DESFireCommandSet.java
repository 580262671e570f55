package com.ralvelor.nfclib.desfire;

class DESFireCommandSet {
	
	
	public static final byte KSTWO_KSTTHREE_PRESENCE= (byte)0x10;
	
	static final byte KSTHREE_APPLICATION_KEY_SETS_ENABLED  =  (byte)0x01;
	
	static final byte KSTHREE_APPLICATION_SPECIFIC_VCKEYS_ENABLED = (byte)0x02;
	
	static final byte KSTHREE_APPLICATION_SPECIFIC_CAPABILITY_DATA_ENABLED = (byte)0x04;
	
	
	
	// --------------------------------------------------------------------------
	// Command negative responses
	// --------------------------------------------------------------------------

	/** Operation OK
	 */
	static final byte RESP_OPERATION_OK = (byte) 0x00;

	/** Operation OK
	 */
	static final byte CMD_OPERATION_OK = (byte) 0x00;
	
	/** No changes done to backup files, CommitTransaction / AbortTransaction not necessary
	 */
	static final byte RESP_NO_CHANGES = (byte) 0x0C;

	/** Insufficient NV-Memory to complete command
	 */
	static final byte RESP_OUT_OF_EEPROM = (byte) 0x0E;

	/** Command code not supported
	 */
	static final byte RESP_ILLEGAL_COMMAND_CODE = (byte) 0x1C;

	/** CRC or MAC does not match data. Padding bytes not valid
	 */
	static final byte RESP_INTEGRITY_ERROR = (byte) 0x1E;

	/** Invalid key number specified
	 */
	static final byte RESP_NO_SUCH_KEY = (byte) 0x40;

	/** Length of command string invalid
	 */
	static final byte RESP_LENGTH_ERROR = (byte) 0x7E;

	/** Current configuration/status does not allow the requested command
	 */
	static final byte RESP_PERMISSION_DENIED = (byte) 0x9D;

	/** Value of the parameter(s) invalid
	 */
	static final byte RESP_PARAMETER_ERROR = (byte) 0x9E;

	/** Requested AID not present on PICC
	 */
	static final byte RESP_APP_NOT_FOUND = (byte) 0xA0;

	/** Unrecoverable error within application, application will be disabled
	 */
	static final byte RESP_APP_INTEGRITY_ERROR = (byte) 0xA1;	

	/** Current authentication status does not allow the requested command
	 */
	static final byte RESP_AUTHENTICATION_ERROR = (byte) 0xAE;

	/** Additional data frame is expected to be sent Not Supported by ISO14443-4
	 */
	static final byte RESP_ADDITIONAL_FRAME = (byte) 0xAF;

	/** Attempt to create file with duplicate file identifier
	 */
	static final byte RESP_DUPLICATE_ERROR = (byte) 0xDE;

	/** Unrecoverable error within PICC, PICC will be disabled
	 */
	static final byte RESP_EEPROM_ERROR = (byte) 0xEE;

	/** Previous Command was not fully completed Not Supported by ISO14443-4
	 */
	static final byte RESP_COMMAND_ABORTED = (byte) 0xCA;

	/** PICC was disabled by an unrecoverable error
	 */
	static final byte RESP_CARD_DISABLED_ERROR  = (byte) 0xCD;

	/** Number of Applications limited, no additional CreateApplication possible
	 */
	static final byte RESP_COUNT_ERROR = (byte) 0xCE;

	/** Data length of file not entered properly
	 */
	static final byte RESP_BOUNDARY_ERROR = (byte) 0xBE;

	/** Secure messaging (MACing) not operational due to Leakage resilient Primitive
	 */
	static final byte RESP_CARD_INTEGRITY_ERROR = (byte) 0xC1;	

	/** Requested file ID not found
	 */
	static final byte RESP_FILE_NOT_FOUND = (byte) 0xF0;

	/** Unrecoverable error within file, file will be disabled.
	 */
	static final byte RESP_FILE_INTEGRITY_ERROR  = (byte) 0xF1;

	/** Unknown error
	 */
	static final byte RESP_UNKNOWN_ERROR = (byte) 0x0b;	

	/**Verify PC - Operation OK
	 */
	static final byte RESP_PC_OPERATION_OK  = (byte)0x90;

	/**Verify PC - Command Aborted
	 */
	static final byte RESP_PC_COMMAND_ABORTED  = (byte)0xCA;

	/**Verify PC - either
	 *<p> 1.P2 != 0x00
	 *<p> 2.Unknown P2 value
	 *<p> 3.Invalid Le value
	 */
	static final byte RESP_PC_COMMAND_OVERFLOW  = (byte)0x07;

	/**Verify PC - Authentication Error
	 *<p> 1.Authentication Command in a wrong state
	 *<p> 2.No Active transaction exists
	 */
	static final byte RESP_PC_ERROR_COMMAND_INVALID  = (byte)0x0B;

	/**Verify PC - Either
	 *<p> 1.Data passed for VC Slot is Invalid
	 *<p> 2.Unknown P1 Value
	 */
	static final byte RESP_PC_ERROR_FORMAT  = (byte)0x0C;

	/**Proximity & Origin Check (PC) - Command OC Operation OK
	 */
	static final byte RESP_PC_OC_OPERATION_OK  = (byte)0x90;

	// --------------------------------------------------------------------------
	// Commands
	// --------------------------------------------------------------------------
	/** Create an application on the PICC
	 */
	static final byte CMD_CREATE_APP = (byte) 0xCA;

	/** Create Delegate Application on the PICC
	 */
	static final byte CMD_CREATE_DELEGATE_APP = (byte) 0xC9;

	/** Delete an application from the PICC
	 */
	static final byte CMD_DELETE_APP = (byte) 0xDA;

	/** Get a list of all applications on the PICC
	 */
	static final byte CMD_GET_AIDS = (byte) 0x6A;

	/** Get Delegated Application Info
	 */
	static final byte CMD_GET_DELGATE_APP_INFO = (byte) 0x69;

	/** Get a list of all file IDs in the selected application
	 */
	static final byte CMD_GET_FIDS = (byte) 0x6F;

	/** Get a list of all ISO file IDs, and DF names in the selected application
	 */
	static final byte CMD_GET_ISO_FIDS = (byte) 0x61;

	/** Get a list of all ISO DF names in selected application
	 */
	static final byte CMD_GET_DF_NAMES = (byte) 0x6D;

	/** Select an application for further operation
	 */
	static final byte CMD_SELECT_APP = (byte) 0x5A;

	/** Create a backup data file in the active application
	 */
	static final byte CMD_CREATE_BACKUP_FILE = (byte) 0xCB;

	/** Create a data file in the active application
	 */
	static final byte CMD_CREATE_DATA_FILE = (byte) 0xCD;

	/** Create a value file in the active application
	 */
	static final byte CMD_CREATE_VALUE_FILE = (byte) 0xCC;

	/** Create a cyclic record file in the active application
	 */
	static final byte CMD_CREATE_CYCLIC_FILE = (byte) 0xC0;

	/** Create a linear record file file in the active application
	 */
	static final byte CMD_CREATE_LINEAR_FILE = (byte) 0xC1;

	/** Create a cyclic transaction file file in the active application
	 */
	static final byte CMD_CREATE_TRANSCATION_FILE = (byte) 0xCE;

	/** Create a cyclic transaction file file in the active application
	 */
	static final byte CMD_CREATE_TRANSACTION_FILE = (byte) 0xCE;

	/** Delete a file in the active application
	 */
	static final byte CMD_DELETE_FILE = (byte) 0xDF;

	/** Get the settings of a file in the active application
	 */
	static final byte CMD_GET_FILE_SETTINGS = (byte) 0xF5;

	/** Change the settings of a file in the active application
	 */
	static final byte CMD_CHG_FILE_SETTINGS = 0x5F;

	/** Authenticate with a DES or 2K3DES session key
	 */
	static final byte CMD_AUTHENTICATE = (byte) 0x0A;

	/** Authenticate with an AES session key
	 */
	static final byte CMD_AUTHENTICATE_AES = (byte) 0xAA;

	/** Authenticate with a EV2 First auth
	 */
	static final byte CMD_EV2_AUTH_FIRST = (byte) 0x71;

	/** Authenticate with a EV2 Non First auth
	 */
	static final byte CMD_EV2_AUTH_NON_FIRST = (byte) 0x77;


	static final byte CMD_EV2_CHANGE_KEY = (byte)0xC6;

	/** Authenticate with a ISO DES or 3K 3DES session key
	 */
	static final byte CMD_AUTHENTICATE_ISO = 0x1A;

	/** Delete the ISO Application data from the PICC
	 */
	static final byte CMD_FORMAT_CARD = (byte) 0xFC;

	/** Initialize Change Key Command. 
	 * Applications only
	 */
	static final byte CMD_INITIALIZE_KEYSET = (byte) 0x56;

	/** Finalize Change Key Command. 
	 * Applications only
	 */
	static final byte CMD_FINALIZE_KEYSET = (byte) 0x57;

	/** Roll the Key Set version.
	 * Applications only
	 */
	static final byte CMD_ROLL_KEYSET = (byte) 0x55;

	/** Change the key of application. \n 
	 * Cryptographic key and the key category byte into the command are automatically 
	 * enciphered and protected by a CRC.
	 */
	static final byte CMD_CHG_KEY = (byte) 0xC4;

	/** Change the key settings.
	 */
	static final byte CMD_CHG_KEY_SETTINGS = (byte) 0x54;

	/** Get the application Master Key settings
	 */
	static final byte CMD_GET_KEY_SETTINGS = (byte) 0x45;

	/** Get the key version of a key
	 */
	static final byte CMD_GET_KEY_VERSION = (byte) 0x64;

	/** This Command shall only be supported in combination with MIFARE DESFire EV1 
	 * compatible IC platforms. Stateless write of user data, at any position, to the active 
	 * Data File for which no temporary storage shall be allocated and no temporary backup 
	 * shall be conducted. Boundary checking and key verification shall be performed to 
	 * ensure data integrity. 
	 */
	static final byte CMD_WRITE_DATA = (byte) 0x3D;

	/**This Command shall only be supported in combination with MIFARE DESFire EV1 
	 * compatible IC platforms.Stateless write of user data, at any position,to the active Record File 
	 * for which no temporary storage shall be allocated and no temporary backup shall be 
	 * conducted. Boundary checking and key verification shall be performed to ensure data integrity.  
	 */
	static final byte CMD_WRITE_RECORD = (byte) 0x3B;

	/** Proximity & Origin Check - Get Card UID
	 */
	static final byte CMD_GET_CARD_UID = (byte) 0x51;

	/** This Command shall only be supported in combination with MIFARE DESFire EV1 
	 * compatible IC platforms. Stateless reading of user data, at any position, from a Standard 
	 * Data File or the most recent record of a Cyclic or Linear Record File. Boundary checking 
	 * and key verification shall be performed to ensure data integrity.  
	 */
	static final byte CMD_READ_DATA = (byte) 0xBD;

	/**Read records from a record file
	 */
	static final byte CMD_READ_RECORDS = (byte) 0xBB;

	/**This Command returns the total and the remaining free memory available for creating new files and applications on the DESFire card.
	 * Memory re-org is never required after calling this command
	 */
	static final byte CMD_GET_FREE_MEMORY = (byte) 0x6E;

	//ISO Command
	/**This Command is used to select the 1st level DF in context of requesting the specified key.
	 */
	static final byte CMD_ISO_SELECT_FILE = (byte)0xA4;

	/**This Command is used to retrieve the Random Challenge from the PICC
	 */
	static final byte CMD_ISO_GET_CHALLENGE = (byte)0x84;

	/**External authenticate the PCD using Random Challenge.
	 */
	static final byte CMD_ISO_EXT_AUTHENTICATE = (byte)0x82;

	/**Internal Authenticate the PICC using Random Challenge.
	 */
	static final byte CMD_ISO_INT_AUTHENTICATE = (byte)0x88;

	/**Used to write plain data to the binary result set.
	 */
	static final byte CMD_ISO_UPDATE_BINARY = (byte)0xD6;

	/**Used to read the data from Binary result set.
	 */
	static final byte CMD_ISO_READ_BINARY = (byte)0xB0;

	/**Used to add the data to Record result set.
	 */
	static final byte CMD_ISO_APPEND_RECORD = (byte)0xE2;

	/**Used to read data from the specified record or current record or all 
	 * records from start to current record.
	 */
	static final byte CMD_ISO_READ_RECORD = (byte)0xB2;

	/**Select VC command.
	 */
	static final byte CMD_SELECT_VC = (byte) 0x40;

	/**Deselect command.
	 */
	static final byte CMD_DESELECT_VC = (byte) 0x48;

	/**This Command is used to move all active VCLabels to ActiveArea. 
	 */
	static final byte CMD_VC_SUPPORT = (byte) 0x42;

	/**This Command is used to move all active VCLabels to ActiveArea. 
	 */
	static final byte CMD_VC_SUPPORT_LAST = (byte) 0X4B;


	/**This Command reads the originality signature.
	 */
	static final byte CMD_READ_SIG = (byte) 0x3C;

	/**This Command is used to instruct the IC platform to preform a proximity check for Prepare Proximity & Origin Check.
	 */
	static final byte CMD_PREPARE_PC = (byte)0xF0;

	/**This Command is used to Verify Verification Certificate  for Proximity & Origin Check.
	 */
	static final byte CMD_VERIFY_PC = (byte)0xFD;

	/**This Command is used to perform the proximity check for Proximity & Origin Check.
	 */
	static final byte CMD_PROXIMITY_CHECK = (byte)0xF2;

	// AdditionalFrame 
	static final byte CMD_ADDITIONAL_FRAME = (byte) 0xAF;

	//card commands 
	static final byte CMD_RATS = (byte)0xE0;

	//for sake of GetVersion
	static final byte CMD_GET_VERSION = (byte)0x60;

	static final byte CMD_CLEAR_RECORDS = (byte)0xEB;

	static final byte CMD_LIMITED_CREDIT = (byte)0x1c;

	static final byte CMD_COMMIT_READER_ID = (byte) 0xC8;

	static final byte CMD_COMMIT_TRANSACTION = (byte) 0xC7;
	static final byte CMD_ABORT_TRANSACTION = (byte) 0xA7;

	static final byte CMD_GET_CREDIT = (byte) 0x6C;
	static final byte CMD_GET_VALUE = (byte) 0x6C;

	static final byte CMD_SET_CONFIG = (byte) 0x5C;
	static final byte CMD_GET_FILE_COUNTERS = (byte) 0xF6;

	static final byte CMD_UPDATE_RECORD = (byte) 0xDB;

	static final byte CMD_UPDATE_RECORD_L4_CHAINING = (byte) 0xBA;

	static final byte CMD_WRITE_RECORD_L4_CHAINING = (byte) 0x8B;

	static final byte CMD_READ_RECORDS_L4_CHAINING = (byte) 0xAB;
	static final byte CMD_READ_DATA_L4_CHAINING = (byte) 0xAD;

	static final byte CMD_WRITE_DATA_L4_CHAINING = (byte) 0x8D;

	static final byte CMD_DEBIT  = (byte)0xDC;
	static final byte CMD_CREDIT = (byte)0x0C;
}
