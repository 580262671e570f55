/*
 * Declares the ISO 15693 operations shared by the ICode cards: inventory, select, quiet and
 * reset-to-ready, single-block read, write and lock, AFI, DSFID and EAS handling, system
 * information, raw transceive, and NDEF reading, writing and T5T formatting. Many methods take the
 * request flags byte first, and some EAS methods also have a flag-less overload.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * ICode operations.
 */
public interface IICode {

	/**
	 * Details of an ICode card.
	 */
	class CardDetails {
		/**
		 * CardDetails is a plain holder with public mutable fields. It has no defaults beyond
		 * Java's, so whatever fills it decides which fields are set.
		 */
		public String deliveryType;
		public String cardName;
		public int userMemory;
		public byte[] cardSystemInfo;
		public int vendorID;
		public CardType cardType;
		public byte[] uid;
		public int maxTranscieveLength;
		public byte dsfid;
		public byte nfcVResponseFlags;
	}

	CardDetails getCardDetails();
	CardType getType();
	INdefMessage readNDEF();
	IReader getReader();
	String getDeliveryType();
	boolean isNXP();
	boolean isT5T();
	byte[] easAlarm();
	byte[] easAlarm(byte flags);
	byte[] getManufacturerUID();
	byte[] getSystemInfo(byte flags);
	byte[] getUID();
	byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask);
	byte[] lockBlock(byte flags, byte blockNumber);
	byte[] readSingleBlock(byte flags, byte blockNumber);
	byte[] transceive(byte[] commandAndData);
	int getBlocksize();
	int getNumBlocks();
	int getTotalMemory();
	void clear();
	void formatT5T();
	void lockAFI(byte flags);
	void lockDSFID(byte flags);
	void lockEAS();
	void lockEAS(byte flags);
	void resetEAS();
	void resetEAS(byte flags);
	void resetToReady(byte flags);
	void select(byte flags);
	void setEAS(byte flags);
	void stayQuiet(byte flags);
	void writeAFI(byte flags, byte afi);
	void writeDSFID(byte flags, byte dsfid);
	void writeNDEF(INdefMessage ndef);
	void writeSingleBlock(byte flags, byte blockNumber, byte[] data);
}
