/*
 * Implements the identity card operations by sending each one through a DESFire EV2 helper that
 * the constructor creates and switches to the ISO command set. Read operations select the
 * application by RID, authenticate with a key number, and then read either the manufacturer UID or
 * data file 0. Transaction methods check the optional fields, join them, and then either commit
 * them as the reader ID or write them as a record to file 1. getMIFAREIdentityValidationAttributes
 * runs all of these steps in order on the one shared helper, so each card command follows the ones
 * before it. Messages and analytics event names are built by decodeString from static tables.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MIFAREIdentity implements IMIFAREIdentity{

	/**
	 * Every card command goes through this single helper, so select and authenticate calls made
	 * earlier apply to the reads and commits that follow.
	 */
	private final IDESFireEV2 desfireObj;
	private final CardType type = CardType.MIFAREIdentity;
	private IdentityFCIInfoForC1Type fciInfo = null;
	private static final byte[] RID = {};

	private static char[] encodedChars;
	private static long xorKey;

	/**
	 * Runs once when the class loads, so encodedChars and xorKey are set before any decodeString
	 * call, including the calls made from instance methods.
	 */
	static
	{
		initDecodeTables();
	}

	private static final String CATEGORY_TAG_OPERATION = "Tag Operation";

	private static final String EVENT_STR_TOKEN = "";
	private static final String ACTION_ISSUE_TRANSACTION = "Issue Transaction";
	private static final String ACTION_READ_MIFARE_SECURE_TOKEN = "Read MIFARE Secure Token";


	private static final String MIFAREIDENTITY = "MIFARE IDENTITY";
	MIFAREIdentity(CustomModules customModules) {
		desfireObj =  new MIFAREIdentityHelper(customModules);
		// Set once at construction, so every later command uses the ISO command set.
		desfireObj.setCommandSet(IDESFireEV1.CommandSet.ISO);
	}

	public static byte[] getRID() {
		// Returns a copy, so callers cannot change the shared static array.
		return Arrays.copyOfRange(RID, 0, RID.length);
	}

	@Override
	public byte[] selectMIFAREIdentityAppAndReturnFCI(){
		byte[] fci = desfireObj.isoSelectFile(false, (byte)0x04, true, RID);
		return fci;
	}

	@Override
	public void authenticate(int aid, IKeyData key){
		// A new one-byte array is passed as the extra data for the EV2 first authentication.
		byte[] authData = new byte[1];
		desfireObj.authenticateEV2First(aid, key, authData);
	}

	@Override
	public byte[] getApplicationUID(IKeyData readerNonce)
	{
		// Checked before any card command, so nothing is sent to the card when the key is missing.
		if(readerNonce == null)
		{
			throw new UsageException(decodeString(38, '\0', 0).intern());
		}

		// The select must come before authentication. The UID path uses key number 4, while the
		// token read uses key number 1.
		selectMIFAREIdentityAppAndReturnFCI();
		authenticate(4, readerNonce);

		return desfireObj.getManufacturerUID();
	}
	@Override
	public byte[] readMIFARESecureToken(IKeyData readerNonce, int offset, int requestedLength)
	{
		if(readerNonce == null)
		{
			// The same event is sent on both branches, so it is recorded whether or not the call
			// then throws.
			AnalyticsTracker.getInstance().sendEvent(decodeString(84, '\0', 38).intern());
			throw new UsageException(decodeString(45, '\u218b', 122).intern());
		}
		else
		{

			AnalyticsTracker.getInstance().sendEvent(decodeString(84, '\0', 38).intern());
		}

		selectMIFAREIdentityAppAndReturnFCI();
		authenticate(1, readerNonce);

		// Reads file 0 at the caller's offset and length once key 1 has authenticated.
		return desfireObj.readData(0, offset, requestedLength);
	}

	@Override
	public byte[] commitTransaction(){
		return desfireObj.commitAndGetTransactionMac();
	}


	@Override
	public byte [] issueTransaction(IMIFAREIdentity.IssueTransactionParams params){
		AnalyticsTracker.getInstance().sendEvent(decodeString(77, '\0', 167).intern());
		// Each field is optional, and a null field skips its check. A field that is present must
		// have an exact length: posId 5 bytes, unixTime 4, GPS 6, summary 1, so a full set joins
		// to 16 bytes.
		if(params.getPosId() != null) {
			if(params.getPosId().length != 5)
			{
				throw new UsageException(decodeString(34, '\0', 244).intern());
			}
		}

		if(params.getUnixTime() != null) {
			if (params.getUnixTime().length != 4)
			{
				throw new UsageException(decodeString(37, '\0', 278).intern());
			}
		}

		if(params.getGpsCoordinates() != null) {
			if (params.getGpsCoordinates().length != 6)
			{
				throw new UsageException(decodeString(42, '\0', 315).intern());
			}
		}

		if(params.getTransactionSummary() != null) {
			if (params.getTransactionSummary().length != 1)
			{
				throw new UsageException(decodeString(46, '\0', 357).intern());
			}
		}

		// Fields are joined in a fixed order: POS ID, time, GPS, summary.
		return desfireObj.commitReaderId(CustomModules.getUtility().append(new byte[][]{params.getPosId(), params.getUnixTime(), params.getGpsCoordinates(), params.getTransactionSummary()}));
	}

	@Override
	public void writeOfflineTransaction(IMIFAREIdentity.IssueTransactionParams params)
	{
		AnalyticsTracker.getInstance().sendEvent(decodeString(77, '\0', 167).intern());
		// Repeats the same length checks as issueTransaction.
		if(params.getPosId() != null) {
			if(params.getPosId().length != 5)
			{
				throw new UsageException(decodeString(34, '\0', 244).intern());
			}
		}

		if(params.getUnixTime() != null) {
			if (params.getUnixTime().length != 4)
			{
				throw new UsageException(decodeString(37, '\0', 278).intern());
			}
		}

		if(params.getGpsCoordinates() != null) {
			if (params.getGpsCoordinates().length != 6)
			{
				throw new UsageException(decodeString(42, '\0', 315).intern());
			}
		}

		if(params.getTransactionSummary() != null) {
			if (params.getTransactionSummary().length != 1)
			{
				throw new UsageException(decodeString(46, '\0', 357).intern());
			}
		}

		byte[] offlineTransactionInput = CustomModules.getUtility().append(new byte[][]{params.getPosId(), params.getUnixTime(), params.getGpsCoordinates(), params.getTransactionSummary()});

		// Writes the joined fields to record file 1 using enciphered communication.
		desfireObj.writeRecord(1, 0, offlineTransactionInput, IDESFireEV1.CommunicationType.Enciphered);
	}

	@Override
	public List<byte[]> readOfflineTransaction()
	{
		byte[] offlineTransaction = desfireObj.readRecords(1, 0, 0);
		// The returned bytes are split into 32-byte records. For example, 70 bytes gives
		// recordCount 2, covering bytes 0–31 and 32–63, and the last 6 bytes are dropped.
		int recordCount = offlineTransaction.length / 32;

		int offset = 0;
		List<byte[]> offlineTransactions = new ArrayList<byte[]>();
		for(int i = 0; i < recordCount; offset += 32, i += 1)
		{
			offlineTransactions.add(Arrays.copyOfRange(offlineTransaction, offset, offset + 32));
		}
		return offlineTransactions;
	}

	@Override
	public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IMIFAREIdentity.IssueTransactionParams params, IKeyData applicationMasterKey, IKeyData mstReadKey, int offset, int length){
		MIFAREIdentityValidationAttributes mifareIdentityValidationAttributes = new MIFAREIdentityValidationAttributes();

		// Steps run in this order: select, key 4 and the UID, key 1 and the token read, reader-ID
		// commit, and final commit.
		byte[] fci = selectMIFAREIdentityAppAndReturnFCI();
		authenticate(4, applicationMasterKey);
		byte[] uid = desfireObj.getManufacturerUID();
		mifareIdentityValidationAttributes.setUid(uid);
		mifareIdentityValidationAttributes.setFci(fci);

		authenticate(1, mstReadKey);
		byte[] mst = desfireObj.readData(0, offset, length);
		mifareIdentityValidationAttributes.setMst(mst);

		// This call also checks the field lengths. If a check fails, it throws, and the partly
		// filled attributes object is never returned.
		byte[] ptmri = issueTransaction(params);
		// Rebuilds the same joined bytes that issueTransaction sent, so tmri matches what was
		// committed.
		byte[] tmri = CustomModules.getUtility().append(new byte[][]{params.getPosId(), params.getUnixTime(), params.getGpsCoordinates(), params.getTransactionSummary()});
		mifareIdentityValidationAttributes.setPtmri(ptmri);
		mifareIdentityValidationAttributes.setTmri(tmri);

		mifareIdentityValidationAttributes.setCommand(new byte[] {(byte) 0xAD});
		mifareIdentityValidationAttributes.setFileNo(new byte[] {(byte) 0x00});
		// Offset and length are stored as 4-byte fields next to the fixed command and file number.
		mifareIdentityValidationAttributes.setOffset(CustomModules.getUtility().intToBytes(offset, 4));
		mifareIdentityValidationAttributes.setLength(CustomModules.getUtility().intToBytes(length,4));
		mifareIdentityValidationAttributes.setData(mst);
		byte[] tmc_and_tmv = commitTransaction();
		// The commit result is split into bytes 0–3 for tmc and bytes 4–11 for tmv. If the result
		// is shorter than 12 bytes, Arrays.copyOfRange pads tmv with zeros.
		mifareIdentityValidationAttributes.setTmc(Arrays.copyOfRange(tmc_and_tmv, 0, 4));
		mifareIdentityValidationAttributes.setTmv(Arrays.copyOfRange(tmc_and_tmv, 4, 12));

		return mifareIdentityValidationAttributes;
	}

	@Override
	public IReader getReader()
	{
		return desfireObj.getReader();
	}


	@Override
	public String getDeliveryType()
	{
		// getCardDetails throws this same message.
		throw new NotSupportedException(decodeString(19, '\u3d82', 403).intern());
	}

	@Override
	public CardType getType()
	{
		return type;
	}

	@Override
	public int getTotalMemory()
	{
		return desfireObj.getTotalMemory();
	}

	@Override
	public byte[] getUID()
	{
		return desfireObj.getUID();
	}

	@Override
	public byte[] getManufacturerUID()
	{
		return desfireObj.getManufacturerUID();
	}

	@Override
	public boolean isNXP()
	{
		return desfireObj.isNXP();
	}

	@Override
	public CardDetails getCardDetails()
	{
		throw new NotSupportedException(decodeString(19, '\u3d82', 403).intern());
	}

	@Override
	public byte[] selectVirtualCard(byte[] aaid, IKeyData vcsk_issue_connect, IKeyData vcsk_connect)
	{
		return desfireObj.selectVirtualCard(aaid, vcsk_issue_connect, vcsk_connect);
	}

	@Override
	public byte[] commitTranscation()
	{
		// Does the same as commitTransaction.
		return desfireObj.commitAndGetTransactionMac();
	}

	// Decodes a string of len chars from the encoded table, starting at keyStart.
	private static String decodeString(int len, char xorFrom, int keyStart){
		char[] out = new char[len];
		for(int i=0;i<len; i++){
			// Each output char is the table char XOR i*xorKey XOR xorFrom, cut down to 16 bits. At
			// i = 0, only xorFrom applies. keyStart + len must not exceed encodedChars.length.
			out[i] = (char) (int) (encodedChars[keyStart + i] ^ i * xorKey ^ xorFrom);
		}
		return new String(out);
	}
	static void initDecodeTables()
	{
		// Called only from the static initializer. A second call would set the same values again.
		encodedChars = new char[]{};
		xorKey = 3765883740989540302L;
	}
}
