package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Implementation class for {@link IDESFireLight}
 *
 * */
class DESFireLightImpl implements IDESFireLight {

	// Counters stepped after each command; their parity selects the guard branches below.
	private static int stateIndex;
	private static int readerState;

	private final CustomModules customModules;

	/**
	 * First of three writeRecord overloads. Each one fills in what its caller left out and passes
	 * it down, and only the last builds and executes MFPWriteRecordCommand.
	 */
	@Override
	public void writeRecord(int fileNo, int offset, byte[] data) {
		logDebug(decryptString(58, '\u5b73', 3174).intern()+fileNo+		decryptString(17, '\uc6c1', 3232).intern()+offset+decryptString(7, '\0', 3249).intern()+CustomModules.getUtility().byteToHexString(data));

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());

		ParameterValidator.validateNullOrEmpty(data);

		// Settings are fetched through getFileSettings on every call. Callers that already hold
		// them can use the overload taking FileSettings and skip this lookup.
		MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
		writeRecord(fileNo, offset, data, fileSettings);

		int sum = readerState + 117;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] data,
			MFPDESFireFile.FileSettings fileSettings) {
		logDebug(decryptString(56, '\u01d5', 3256).intern()+fileNo+
				decryptString(17, '\uc6c1', 3232).intern()+offset+decryptString(7, '\0', 3249).intern()+
						CustomModules.getUtility().byteToHexString(data)+decryptString(16, '\0', 3312).intern()+fileSettings);

		// Arguments are checked again in every overload, so each public entry point validates its
		// own input even when it is reached through another overload.
		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());

		ParameterValidator.validateNullOrEmpty(data);

		// Settings must pass the record-file check before any of their fields are read below.
		ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

		// Only the communication mode, write access and read-write access are taken from the
		// settings; read access plays no part in a write.
		writeRecord(fileNo, offset, data, fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess());

		int sum = stateIndex + 25;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			int quotient = 85 / 0;
		}

	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] data,
			MFPCard.CommunicationMode commMode, byte writeAccess, byte readWriteAccess) {
		logDebug(decryptString(37, '\0', 3328).intern()+fileNo+
				decryptString(17, '\uc6c1', 3232).intern()+offset+decryptString(7, '\0', 3249).intern()+
						CustomModules.getUtility().byteToHexString(data)+decryptString(20, '\u2891', 3365).intern()+
							commMode+decryptString(14, '\u517f', 3385).intern()+writeAccess+decryptString(18, '\u3899', 2445).intern()+readWriteAccess);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());

		ParameterValidator.validateNullOrEmpty(data);

		ParameterValidator.validateCommunicationMode(commMode);

		ParameterValidator.validateAccessRights(decryptString(13, '\0', 3399).intern(), writeAccess,
				readWriteAccess);

		// The command is built only after every check has passed, so a failed check throws before
		// executeCommand runs.
		MFPWriteRecordCommand writeRecordCommand = new MFPWriteRecordCommand(
				fileNo, offset, data, commMode, writeAccess, readWriteAccess);
		MIFAREPrimeCommandController.INS.executeCommand(writeRecordCommand);

		// Logged only once executeCommand returns without throwing.
		logDebug(decryptString(24, '\0', 3412).intern());

		int sum = stateIndex + 97;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			int length = ((Object[]) null).length;
		}

	}

	/**
	 * Same three-level chain as writeRecord, with recordNo added and validated alongside offset.
	 */
	@Override
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data) {
		logDebug(decryptString(36, '\u5c15', 3436).intern()+fileNo+		decryptString(17, '\u63e6', 3472).intern()+recordNo+decryptString(10, '\0', 3489).intern()+offset+
					decryptString(8, '\u2a90', 3499).intern()+CustomModules.getUtility().byteToHexString(data));

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(recordNo, decryptString(13, '\0', 3507).intern());
		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
		ParameterValidator.validateNullOrEmpty(data);

		MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

		updateRecord(fileNo, recordNo, offset, data, fileSettings);

		int sum = stateIndex + 67;
		readerState = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (!oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	@Override
	public void updateRecord(int fileNo, int recordNo, int offset,
			byte[] data, MFPDESFireFile.FileSettings fileSettings) {
		logDebug(decryptString(56, '\u9448', 3520).intern()+fileNo+
				decryptString(17, '\u63e6', 3472).intern()+recordNo+decryptString(10, '\0', 3489).intern()+offset+
							decryptString(8, '\u2a90', 3499).intern()+CustomModules.getUtility().byteToHexString(data)+
							decryptString(15, '\u1bb5', 3576).intern()+fileSettings);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(recordNo, decryptString(13, '\0', 3507).intern());
		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
		ParameterValidator.validateNullOrEmpty(data);

		ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

		updateRecord(fileNo, recordNo, offset, data,
				fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(),
				fileSettings.getReadWriteAccess());

		int sum = stateIndex + 125;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	@Override
	public void updateRecord(int fileNo, int recordNo, int offset,
			byte[] data, MFPCard.CommunicationMode commMode, byte writeAccess,
			byte readWriteAccess) {
		logDebug(decryptString(56, '\u9448', 3520).intern()+fileNo+
				decryptString(17, '\u63e6', 3472).intern()+recordNo+decryptString(10, '\0', 3489).intern()+offset+
							decryptString(8, '\u2a90', 3499).intern()+CustomModules.getUtility().byteToHexString(data)+
							decryptString(21, '\0', 3591).intern()+commMode+decryptString(15, '\u9ab0', 3612).intern()+
							writeAccess+decryptString(17, '\0', 3627).intern()+readWriteAccess);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(recordNo, decryptString(13, '\0', 3507).intern());
		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
		ParameterValidator.validateNullOrEmpty(data);

		ParameterValidator.validateCommunicationMode(commMode);

		ParameterValidator.validateAccessRights(decryptString(24, '\ub969', 3644).intern(), writeAccess,
				readWriteAccess);

		MFPUpdateRecordCommand updateRecordCommand = new MFPUpdateRecordCommand(
				fileNo, recordNo, offset, data, commMode, writeAccess,
				readWriteAccess);
		MIFAREPrimeCommandController.INS.executeCommand(updateRecordCommand);

		logDebug(decryptString(26, '\u30eb', 3668).intern());

		int sum = readerState + 101;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			int length = ((Object[]) null).length;
		}

	}

	/**
	 * Same three-level chain. The settings overload also forwards read access, which the last
	 * overload checks together with the other two rights.
	 */
	@Override
	public void clearRecordFile(int fileNo) {
		logDebug(decryptString(40, '\u926b', 3694).intern()+fileNo);

		ParameterValidator.validateFileNumber(fileNo);

		MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
		clearRecordFile(fileNo, fileSettings);

		int sum = stateIndex + 75;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	@Override
	public void clearRecordFile(int fileNo, MFPDESFireFile.FileSettings fileSettings) {
		logDebug(decryptString(59, '\u624c', 3734).intern()+fileNo+
				decryptString(14, '\ue607', 3793).intern()+fileSettings);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

		// Unlike the write and update paths, clearing passes the file's read access along with
		// write and read-write access.
		clearRecordFile(fileNo, fileSettings.getCommunicationMode(),
				fileSettings.getReadAccess(), fileSettings.getWriteAccess(),
				fileSettings.getReadWriteAccess());

		int sum = stateIndex + 19;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	@Override
	public void clearRecordFile(int fileNo, MFPCard.CommunicationMode commMode,
			byte readAccess, byte writeAccess, byte readWriteAccess) {
		logDebug(decryptString(57, '\0', 3807).intern()+fileNo+
				decryptString(20, '\ud28e', 3864).intern()+commMode+decryptString(18, '\u3899', 2445).intern()+
						readWriteAccess+decryptString(13, '\u7592', 3884).intern()+readAccess+decryptString(15, '\0', 3897).intern()+writeAccess);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateCommunicationMode(commMode);

		// Three access bytes are checked here, against two for writeRecord and updateRecord.
		ParameterValidator.validateAccessRights(decryptString(12, '\0', 3912).intern(), readAccess, writeAccess,
				readWriteAccess);

		MFPClearRecordFileCommand clearRecordFileCommand = new MFPClearRecordFileCommand(
				fileNo, commMode, readAccess, readWriteAccess, writeAccess);
		MIFAREPrimeCommandController.INS.executeCommand(clearRecordFileCommand);

		logDebug(decryptString(30, '\uf064', 3924).intern());

		int sum = readerState + 35;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	@Override
	public byte[] commitTransaction(boolean replyExpected) {
		logDebug(decryptString(33, '\0', 3954).intern()+replyExpected);

		MFPCommitTransactionIDCCommand commitCommand = new MFPCommitTransactionIDCCommand(
				replyExpected);
		// The result of executeCommand is cast to byte[]; any other result type raises
		// ClassCastException here.
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(commitCommand);
		logDebug(decryptString(22, '\u81fa', 3987).intern());

		int sum = readerState + 79;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

		return response;
	}

	@Override
	public void abortTransaction() {
		logDebug(decryptString(27, '\0', 4009).intern());

		MFPAbortTransactionIDCCommand abortCommand = new MFPAbortTransactionIDCCommand();
		MIFAREPrimeCommandController.INS.executeCommand(abortCommand);

		logDebug(decryptString(20, '\0', 4036).intern());

		int sum = readerState + 95;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	@Override
	public byte[] commitReaderId(byte[] cmdData) {
		logDebug(decryptString(26, '\u1679', 4056).intern());
		logDebug(decryptString(51, '\0', 4082).intern()+
				CustomModules.getUtility().byteToHexString(cmdData));
		// This check runs after cmdData has already been written to the debug log, so rejected
		// input still appears there.
		ParameterValidator.validateCommitReaderIDParameter(cmdData);
		MFPCommitReaderIdCommand commitReaderIdCommand = new MFPCommitReaderIdCommand(
				cmdData);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(commitReaderIdCommand);
		logDebug(decryptString(42, '\0', 4133).intern()+
				CustomModules.getUtility().byteToHexString(response));

		int sum = readerState + 89;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

		return response;
	}

	@Override
	public void isoSelectPICC() {
		MFPSelectPICCCommand command = new MFPSelectPICCCommand();
		MIFAREPrimeCommandController.INS.executeCommand(command);

		int sum = readerState + 73;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	@Override
	public byte[] isoSelectApplicationByDFName(byte[] appId) {
		// The DF name is validated before it is logged, the reverse of the order used by most
		// methods in this class.
		ParameterValidator.validateFileDFName(appId);
		logDebug(decryptString(53, '\u90bd', 4175).intern()+CustomModules.getUtility().byteToHexString(appId));
		MFPSelectApplicationByDFName cmd = new MFPSelectApplicationByDFName(
				appId);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(cmd);
		logDebug(decryptString(37, '\ua34b', 4228).intern()+CustomModules.getUtility().dumpBytes(response));

		int sum = readerState + 73;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

		return response;
	}

	@Override
	public byte[] isoSelectApplicationOrFile(byte[] dfNameOrFID) {
		logDebug(decryptString(59, '\u0d6e', 4265).intern()+CustomModules.getUtility().byteToHexString(dfNameOrFID));
		MFPSelectApplicationOrFileCommand cmd = new MFPSelectApplicationOrFileCommand(
				dfNameOrFID);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(cmd);
		logDebug(decryptString(35, '\ud2a2', 4324).intern()+CustomModules.getUtility().byteToHexString(response));

		int sum = readerState + 19;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

		return response;
	}

	@Override
	public byte[] isoReadBinary(int offset, int length) {
		logDebug(decryptString(34, '\u6ff2', 4359).intern()+offset+decryptString(13, '\0', 4393).intern()+length);

		// Delegates with a null file ID. The three-argument overload checks offset and length but
		// hands fileId to MFPReadBinaryCommand as given.
		byte[] response = isoReadBinary(null, offset, length);

		int sum = readerState + 81;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			int arrayLength = ((Object[]) null).length;
		}

		return response;
	}

	@Override
	public byte[] isoReadBinary(byte[] fileId, int offset, int length) {
		logDebug(decryptString(34, '\0', 4406).intern()+CustomModules.getUtility().dumpBytes(fileId)+
				decryptString(9, '\uc722', 4440).intern()+offset+decryptString(13, '\uf821', 4449).intern()+length);

		ParameterValidator.validateNonNegative(offset, decryptString(7, '\0', 4462).intern());

		ParameterValidator.validateNonNegative(length, decryptString(12, '\0', 4469).intern());

		MFPReadBinaryCommand cmd = new MFPReadBinaryCommand(fileId, offset,
				length);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(cmd);
		logDebug(decryptString(25, '\ud0c7', 4481).intern()+CustomModules.getUtility().byteToHexString(response));

		int sum = stateIndex + 123;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			int quotient = 33 / 0;
		}

		return response;
	}

	@Override
	public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
		logDebug(decryptString(36, '\u9b29', 4506).intern()+CustomModules.getUtility().dumpBytes(fileId)+
				decryptString(9, '\uc722', 4440).intern()+offset+decryptString(6, '\0', 2499).intern()+
					CustomModules.getUtility().byteToHexString(data));

		ParameterValidator.validateNonNegative(offset, decryptString(7, '\0', 4462).intern());

		ParameterValidator.validateNullOrEmpty(data);

		MFPUpdateBinaryCommand cmd = new MFPUpdateBinaryCommand(fileId, offset,
				data);
		MIFAREPrimeCommandController.INS.executeCommand(cmd);

		int sum = readerState + 3;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	@Override
	public byte[] readSignature() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(32, '\0', 4558).intern());
		// Authentication state is read before getVersion runs, so the check below uses the state
		// as it was on entry to this method.
		boolean authenticated = MFPSecureMessagingManager.getIns()
				.isAuthenticated();
		byte[] versionBytes = getVersion();
		String versionString = CustomModules.getUtility().byteToHexString(
				versionBytes).substring(28, 42);
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(6, '\u3f68', 4590).intern()
						+ versionString + decryptString(11, '\u29a8', 4596).intern()
						+ authenticated);

		// Authentication is demanded only when the version slice equals this one fixed value; for
		// any other version the signature is read without it. The UsageException is thrown before
		// MFPReadSignatureCommand is built, so nothing is executed in that case.
		if (versionString.equals(decryptString(14, '\0', 4607).intern())) {
			int sum = stateIndex + 63;
			readerState = sum % 128;
			boolean evenSum = sum % 2 == 0;
			if (!authenticated)
				throw new UsageException(decryptString(91, '\u37c5', 4621).intern());
		}

		MFPReadSignatureCommand readSignatureCommand = new MFPReadSignatureCommand();
		byte[] ecSignature = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(readSignatureCommand);
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(26, '\ufd94', 4712).intern()
						+ CustomModules.getUtility().dumpBytes(ecSignature));

		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(19, '\0', 4738).intern() + ecSignature.length);

		int sum = readerState + 115;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			int quotient = 41 / 0;
		}

		return ecSignature;
	}

	@Override
	public byte[] getCardUID() {
		logDebug(decryptString(21, '\u6399', 4757).intern());
		MFPGetCardUIDCommand getCardUIDCmd = new MFPGetCardUIDCommand();
		byte[] cardUID = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(getCardUIDCmd);
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(19, '\u6c70', 4778).intern() + CustomModules.getUtility().dumpBytes(cardUID));

		int sum = readerState + 123;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

		return cardUID;
	}

}
