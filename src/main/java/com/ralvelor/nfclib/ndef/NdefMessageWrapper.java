package com.ralvelor.nfclib.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/**
 * Represents an NDEF Message.
 * 
 */
public class NdefMessageWrapper  implements INdefMessage{
	private NdefMessage message = null;	
	/**
	 * To construct u need to pass the NdefMessage.
	 * @param ndefMessage
	 */
	public NdefMessageWrapper(NdefMessage ndefMessage){
		message = ndefMessage;
	}
	/**
	 * To construct u need to pass the NdefRecordWrapper List.
	 * @param record
	 * @param records
	 */
	public NdefMessageWrapper(NdefRecordWrapper record, NdefRecordWrapper... records){
		NdefRecord rec[] = new NdefRecord[records.length];
		for(int i=0; i< records.length; i++){
			rec[i] = records[i].getNdefRecord();
		}
		message = new NdefMessage(record.getNdefRecord(), rec);
	}
	/**
	 * To construct u need to pass the byte[] .
	 * @param data
	 * @throws FormatException
	 */
	public NdefMessageWrapper(byte[] data) throws FormatException{
		try {
			message = new NdefMessage(data);
		} catch (android.nfc.FormatException e) {
			throw new FormatException(e.getMessage());
		}
	}
	/**
	 * To construct u need to pass the NdefRecordWrapper List.
	 * @param records
	 */
	public NdefMessageWrapper(NdefRecordWrapper[] records){
		NdefRecord rec[] = new NdefRecord[records.length];
		for(int i=0; i< records.length; i++){
			rec[i] = records[i].getNdefRecord();
		}
		message = new NdefMessage(rec);
	}
	/**
	 * Returns the List of Records in Ndef Message.
	 * @return
	 */
	public NdefRecordWrapper[] getRecords(){
		NdefRecord[] tempRecords = message.getRecords();
		NdefRecordWrapper[] records = new NdefRecordWrapper[tempRecords.length];
		for(int i=0; i< tempRecords.length; i++){
			records[i]= new NdefRecordWrapper(tempRecords[i]);
		}
		return records;
	}
	/**
	 * To get the byte array length of the NDEF message.
	 * @return
	 */
	public int getByteArrayLength(){
		return message.getByteArrayLength();
	}
	/**
	 * Returns the byte[] of an NDEF message.
	 */
	@Override
	public byte[] toByteArray(){
		return message.toByteArray();
	}
	@Override
	public int hashCode() {
		return message.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		return message.equals(obj);
	}
	@Override
	public String toString() {
		return message.toString();
	}
	/**
	 * To create the empty NDEF wrapper message.
	 * @return empty NDEF record
	 */
	public static NdefMessageWrapper getEmptyNdefRecord() {
		NdefRecordWrapper emptyRecord = new NdefRecordWrapper(NdefRecordWrapper.TNF_EMPTY, null, null, null);
		return new NdefMessageWrapper(emptyRecord);
	}

}
