package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * Contains the various parameters used for MIFARE Identity Validation.
 *
 */

public class MIFAREIdentityValidationAttributes{
	
	private byte[] mUid;
	private byte[] mTmri;
	private byte[] mPtmri;
	private byte[] mTmc;
	private byte[] mFci;
	private byte[] mTmv;
	private byte[] mMst;
	private byte[] mCmd;
	private byte[] mFileNo;
	private byte[] mOffset;
	private byte[] mLength;
	private byte[] mData;

	private static char chars[] = {};
	private static long num = 912153599952849807L;
	
	
	/** 
	 * Sets the Tag Message Random Identifier (TMRI).
	 * @param tmri TMRI
	 */
	public void setTmri(byte[] tmri){
		this.mTmri = tmri;
	}
	
	/**
	 * Retrieves the set Tag Message Random Identifier(TMRI).
	 * @return TMRI
	 */
	public byte[] getTmri(){
		return this.mTmri;
	}
	
	/**
	 * Sets the Previous Tag Message Random Identifier(PTMRI).
	 * @param ptmri pTMRI
	 */
	public void setPtmri(byte[] ptmri){
		this.mPtmri = ptmri;
	}
	
	/**
	 * Retrieves the set Previous Tag Message Random Identifier(pTMRI) .
	 * @return pTMRI
	 */
	public byte[] getPtmri(){
		return this.mPtmri;
	}
	
	/**
	 * Sets the UID of the Tag.
	 * @param uid Tag UID
	 */
	public void setUid(byte[] uid){
		this.mUid = uid;
	}
	
	/**
	 * Retrieves the UID set for the Tag.
	 * @return Tag UID
	 */
	public byte[] getUid(){
		return this.mUid;
	}
	
	/**
	 * Sets the Tag Message Counter(TMC).
	 * @param tmc TMC 
	 */
	public void setTmc(byte[] tmc){
		this.mTmc = tmc;
	}

	/**
	 * Retrieves the set Tag Message Counter(TMC).
	 * @return TMC 
	 */
	public byte[] getTmc(){
		return this.mTmc;
	}
	
	/**
	 * Sets the File Configuration Information bytes.
	 * @param fci FCI
	 */
	public void setFci(byte[] fci){
		this.mFci = fci;
	}
	
	/**
	 * Retrieves the set File Configuration Information bytes.
	 * @return FCI
	 */
	public byte[] getFci(){
		return this.mFci;
	}
	
	/**
	 * Sets the Tag Message Verifier (TMV).
	 * @param tmv TMV
	 */
	public void setTmv(byte[] tmv){
		this.mTmv = tmv;
	}
	
	/**
	 * Retrieves the set TMV.
	 * @return TMV
	 */
	public byte[] getTmv(){
		return this.mTmv;
	}
	
	/**
	 * Sets the MST.
	 * @param mst MST
	 */
	public void setMst(byte[] mst){
		this.mMst = mst;
	}
	
	/**
	 * Retrieves the set MST.
	 * @return MST
	 */
	public byte[] getMst(){
		return this.mMst;
	}
	
	/**
	 * Sets the command information.
	 * @param cmd CMD
	 */
	public void setCommand(byte[] cmd){
		this.mCmd = cmd;
	}
	
	/**
	 * Retrieves the set command information.
	 * @return CMD
	 */
	public byte[] getCommand(){
		return this.mCmd;
	}
	
	/** 
	 * Sets the file number.
	 * @param fid FID
	 */
	public void setFileNo(byte[] fid){
		this.mFileNo = fid;
	}
	
	/**
	 * Retrieves the set file number.
	 * @return FID
	 */
	public byte[] getFileNo(){
		return mFileNo;
	}
	
	/**
	 * Sets the offset within the file data.
	 * @param offset Offset
	 */
	public void setOffset(byte[] offset){
		this.mOffset = offset;
	}
	
	/**
	 * Retrieves the offset within the file data.
	 * @return Offset
	 */
	public byte[] getOffset(){
		return this.mOffset;
	}
	
	/**
	 * Sets the length.
	 * @param length Length
	 */
	public void setLength(byte[] length){
		this.mLength = length;
	}
	
	/**
	 * Retrieves the length.
	 * @return Length
	 */
	public byte[] getLength(){
		return this.mLength;
	}
	
	/**
	 * Sets the data.
	 * @param data Variable Length Data
	 */
	public void setData(byte[] data){
		this.mData = data;
	}
	
	/**
	 * Retrieves the data.
	 * @return Variable Length Data Byte Array
	 */
	public byte[] getData(){
		return this.mData;
	}
	
	@Override
	public String toString(){
		return toJsonArray();
	}

	private String toJsonArray() {

		String rX = (decodeString(2, (char)0x9af7, 10)).intern();
		String rY = (decodeString(2, (char)0x0, 12)).intern();

		IUtility mUtility = CustomModules.getUtility();
		String mResultJson = (decodeString(1, (char)0x9b29, 0)).intern();
		if (mTmri != null && mTmri.length > 0) {
			mResultJson += (decodeString(9, (char)0x72ce, 1)).intern() + mUtility
					.byteToHexString(mTmri).replaceFirst(rX, "") + rY;
		}
		if (mPtmri != null && mPtmri.length > 0) {
			mResultJson += (decodeString(10, (char)0x0, 14)).intern() + mUtility
					.byteToHexString(mPtmri).replaceFirst(rX, "") + rY;
		} if (mFci != null && mFci.length > 0) {
			mResultJson += (decodeString(8, (char)0x0, 24)).intern() + mUtility
					.byteToHexString(mFci).replaceFirst(rX, "") + rY;
		}
		if (mUid != null && mUid.length > 0) {
			mResultJson += (decodeString(8, (char)0x5977, 32)).intern() + mUtility
					.byteToHexString(mUid).replaceFirst(rX, "") + rY;
		}
		if (mMst != null && mMst.length > 0) {
			mResultJson += (decodeString(8, (char)0xcf8e, 40)).intern() + mUtility
			.byteToHexString(mMst).replaceFirst(rX, "") + rY;
		}
		if (mTmc != null && mTmc.length > 0) {
			mResultJson += (decodeString(8, (char)0x0, 48)).intern() + mUtility
					.byteToHexString(mTmc).replaceFirst(rX, "") + rY;
		}
		if (mTmv != null && mTmv.length > 0) {
			mResultJson += (decodeString(8, (char)0x584, 56)).intern() + mUtility
					.byteToHexString(mTmv).replaceFirst(rX, "") + rY;
		}

		mResultJson += (decodeString(18, (char)0x0, 64)).intern();

		if (mCmd != null && mCmd.length > 0) {
			mResultJson += (decodeString(8, (char)0x629a, 82)).intern() + mUtility
					.byteToHexString(mCmd).replaceFirst(rX, "") + rY;
		} if (mFileNo != null && mFileNo.length > 0) {
			mResultJson += (decodeString(11, (char)0xffb3, 90)).intern() + mUtility
					.byteToHexString(mFileNo).replaceFirst(rX, "") + rY;
		} if (mOffset != null && mOffset.length > 0) {
			mResultJson += (decodeString(11, (char)0x0, 101)).intern() + mUtility
					.byteToHexString(mOffset).replaceFirst(rX, "") + rY;
		}
		if (mLength != null && mLength.length > 0) {
			mResultJson += (decodeString(11, (char)0x0, 112)).intern() + mUtility
					.byteToHexString(mLength).replaceFirst(rX, "") + rY;
		}
		if (mData != null && mData.length > 0) {
			mResultJson += (decodeString(9, (char)0x0, 123)).intern() + mUtility
					.byteToHexString(mData).replaceFirst(rX, "") + (decodeString(1, (char)0x9b20, 132)).intern();
		}

		mResultJson += (decodeString(2, (char)0x0, 133)).intern();
		mResultJson += (decodeString(1, (char)0x0, 135)).intern();

		return mResultJson;
	}

	private static int handlerIndex = 0;
	private static int apduIndex = 1;

	// Decodes a string from the character table by XOR with the index-scaled key and the given char.
	private static String decodeString(int length, char prefix, int position) {
		handlerIndex = apduIndex + 89;
		apduIndex = handlerIndex %128;
		int counter = 0;
		char[] decodedData = new char[length];
		apduIndex = handlerIndex + 25;
		apduIndex = apduIndex % 128;
		for (counter = 0; counter < length;) {
			apduIndex = handlerIndex + 89;
			handlerIndex = apduIndex % 128;
			decodedData[counter] = (char) ((chars[position + counter] ^ (counter * num))
					^ prefix);
			counter++;
			if (!(counter < length)) {
				apduIndex = handlerIndex + 71;
				handlerIndex = apduIndex %128;
			}
		}

		return new String(decodedData);
	}

}
