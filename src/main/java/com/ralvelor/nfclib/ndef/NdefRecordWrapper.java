package com.ralvelor.nfclib.ndef;

import android.nfc.NdefRecord;

/***
 * Represents a record within an {@link NdefMessage NDEF message}. An NDEF
 * Record contains typed data, for more information about NDEF please see
 * {@link NdefMessage}.  
 *
 */
public class NdefRecordWrapper {

	/**
	 * Indicates that there is no type, id or payload for this record.
	 * <p/>
	 * When TNF is EMPTY the type, id, and payload should all be empty.
	 */
	public final static short TNF_EMPTY = 0x00;

	/***
	 * NFC Forum well-known type [NFC RTD]
	 * 
	 * @see NdefRecord#RTD_TEXT
	 * @see NdefRecord#RTD_URI
	 * @see NdefRecord#RTD_SMART_POSTER
	 * @see NdefRecord#RTD_ALTERNATIVE_CARRIER
	 * @see NdefRecord#RTD_HANDOVER_CARRIER
	 * @see NdefRecord#RTD_HANDOVER_REQUEST
	 * @see NdefRecord#RTD_HANDOVER_SELECT
	 */
	public final static short TNF_WELL_KNOWN = 0x01;

	/**
	 * Media-type as defined in RFC 2046 [RFC 2046]
	 * 
	 * @see NdefRecord#createMime(String, byte[])
	 */
	public final static short TNF_MIME_MEDIA = 0x02;

	/**
	 * Absolute URI as defined in RFC 3986 [RFC 3986].
	 * <p/>
	 * Use this structure if you wish the entire record would consist of only
	 * URI. Unlike {@link #TNF_WELL_KNOWN}, TNF_ABSOLUTE_URI does not allow
	 * including a URI identifier code field.
	 */
	public final static short TNF_ABSOLUTE_URI = 0x03;

	/**
	 * NFC Forum external type [NFC RTD]
	 * 
	 * @see NdefRecord#createExternal(String, String, byte[])
	 */
	public final static short TNF_EXTERNAL_TYPE = 0x04;

	/***
	 * Indicates that type, id, and payload is unknown.
	 * <p/>
	 * Unknown type does not imply unknown length, so the payload field should
	 * have non-zero length.
	 * <p/>
	 * When TNF is UNKNOWN the type and id should both be empty.
	 */
	public final static short TNF_UNKNOWN = 0x05;

	/**
	 * Indicates that payload is an intermediate or final chunk of a chunked
	 * NDEF Record
	 * <p/>
	 * When TNF is UNCHANGED then type, id, and payload should all be empty.
	 */
	public final static short TNF_UNCHANGED = 0x06;

	/**
	 * RTD type field for Text records.
	 */
	public final static byte[] RTD_TEXT = NdefRecord.RTD_TEXT;

	/**
	 * RTD type field for URI records.
	 * 
	 * @see #createUri(String)
	 */
	public final static byte[] RTD_URI = NdefRecord.RTD_URI;

	/**
	 * RTD type field for SMART_POSTER records.
	 */
	public final static byte[] RTD_SMART_POSTER = NdefRecord.RTD_SMART_POSTER;

	/**
	 * RTD type field for alternative carrier records.
	 */
	public final static byte[] RTD_ALTERNATIVE_CARRIER = NdefRecord.RTD_ALTERNATIVE_CARRIER;

	/**
	 * RTD type field for handover carrier records.
	 */
	public final static byte[] RTD_HANDOVER_CARRIER = NdefRecord.RTD_HANDOVER_CARRIER;

	/**
	 * RTD type field for handover request records.
	 */
	public final static byte[] RTD_HANDOVER_REQUEST = NdefRecord.RTD_HANDOVER_REQUEST;

	/**
	 * RTD type field for handover select records.
	 */
	public final static byte[] RTD_HANDOVER_SELECT = NdefRecord.RTD_HANDOVER_SELECT;

	private NdefRecord record;

	
	/***
	 * Constructs an NdefRecordWrapper around an existing NdefRecord.
	 * 
	 * @param record
	 *            the record to wrap
	 */
	public NdefRecordWrapper(NdefRecord record){
		this.record = record;
	}

	/***
	 * Constructs an NdefRecordWrapper from each of its four fields. No error checking is
	 * performed to ensure that the specified parameters conform to the NDEF
	 * specification.
	 * 
	 * @param tnf
	 *            must be a 3-bit value
	 * @param type
	 *            byte array, or null to indicate an empty type field
	 * @param id
	 *            byte array, or null to indicate an empty id field
	 * @param payload
	 *            byte array, or null to indicate an empty payload field
	 */
	public NdefRecordWrapper(short tnf, byte[] type, byte[] id, byte[] payload) {
		this.record = new NdefRecord(tnf, type, id, payload);
	}

	/***
	 * Constructs an NDEF record from a byte array.
	 * 
	 * @deprecated use {@link #NdefRecordWrapper(short, byte[], byte[], byte[])} instead,
	 *             or have NdefMessageWrapper parse the entire byte array
	 * @param data
	 *            an NDEF Record in byte array format
	 * @throws android.nfc.FormatException
	 *             if the data cannot be parsed
	 */
	@Deprecated
	public  NdefRecordWrapper(byte[] data) throws android.nfc.FormatException{
		this.record = new NdefRecord(data);
	}
	/***
	 * Helper to construct an NDEF Record containing a Uri.
	 * <p/>
	 * Use this helper to construct a {@link #TNF_WELL_KNOWN} {@link #RTD_URI}
	 * record containing a URI.
	 */
	public static NdefRecordWrapper createUri(android.net.Uri uri){
		return new NdefRecordWrapper(NdefRecord.createUri(uri));
	}
	
	/***
	 * Helper to construct an NDEF Record containing a URI given as a string.
	 * 
	 * @param uriString
	 * @return
	 */
	public static NdefRecordWrapper createUri(String uriString){
		return new NdefRecordWrapper(NdefRecord.createUri(uriString));
	}
	
	/**
	 * Helper to construct an NDEF Record containing mime-content.
	 * <p/>
	 * Use this will construct a {@link #TNF_MIME_MEDIA} NdefRecord.
	 * 
	 * @param mimeType
	 *            lower-cased, trimmed, mime-type
	 * @param mimeData
	 *            mime-content byte array
	 * @return
	 */
	public static NdefRecordWrapper createMime(String mimeType, byte[] mimeData){
		return new NdefRecordWrapper(NdefRecord.createMime(mimeType, mimeData));
	}
	
	/**
	 * Helper to construct an NdefRecordWrapper that contains an Android application
	 * record.
	 * <p/>
	 * Use this method to construct a {@link #TNF_EXTERNAL_TYPE} NDEF Record.
	 * 
	 * @param packageName
	 *            Java package name
	 * @return
	 */
	public static NdefRecordWrapper createApplicationRecord(String packageName) {
		return new NdefRecordWrapper(NdefRecord.createApplicationRecord(packageName));
	}
	
	/**
	 * Helper to construct an NdefRecordWrapper containing an
	 * {@link #TNF_EXTERNAL_TYPE}.
	 * 
	 * @param domain
	 *            external domain name (or Android package name) for the record.
	 * @param type
	 *            external type value
	 * @param data
	 *            raw byte data for the payload
	 * @return
	 */
	public static NdefRecordWrapper createExternal(String domain, String type, byte[] data){
		return new NdefRecordWrapper(NdefRecord.createExternal(domain, type, data));
	}
	
	/**
	 * Returns the 3-bit TNF.
	 * <p/>
	 * Use this value in a switch statement to determine how to interpret the
	 * type, id, and payload.
	 * 
	 * @return a 3-bit TNF constant
	 */
	public short getTnf(){
		return this.record.getTnf();
	}

	/**
	 * Returns the variable length type field.
	 * <p/>
	 * To determine how to interpret the type, check the {@link #getTnf() TNF}.
	 * 
	 * @return type as a byte array.
	 */
	public byte[] getType() { 
		return this.record.getType();
	}

	/**
	 * Returns the variable length id field.
	 * <p/>
	 * To determine how to interpret the ID, check the {@link #getTnf() TNF}.
	 * 
	 * @return id as a byte array.
	 */
	public byte[] getId(){
		return this.record.getId();
	}

	/**
	 * Returns the variable length payload field.
	 * <p/>
	 * To interpret the payload you must check the {@link #getTnf() TNF} and
	 * {@link #getType() type}.
	 * 
	 * @return payload as a byte array.
	 */
	public byte[] getPayload(){
		return this.record.getPayload();
	}

	/**
	 * Serialize an NDEF Record into byte array
	 * 
	 * @deprecated use {@link NdefMessage#toByteArray} instead
	 * @return byte array encoding of the NDEF Record.
	 */
	@Deprecated
	public byte[] toByteArray(){
		return this.record.toByteArray();
	}

	/**
	 * Returns the MIME type or null if TNF is not set to TNF_MIME_MEDIA.
	 * 
	 * @return MIME type as a string or null if this NdefRecordWrapper does not store
	 *         MIME record.
	 */
	public String toMimeType(){
		return this.record.toMimeType();
	}

	/**
	 * If TNF_WELL_KNOWN and RTD_URI, then also the URI. If TNF_ABSOLUTE_URI,
	 * then the URI
	 * 
	 * @return a URI
	 */
	public android.net.Uri toUri(){
		return this.record.toUri();
	}

	@Override
	public int hashCode(){
		return this.record.hashCode();
	}

	@Override
	public boolean equals(Object obj){
		return record.equals(obj);
	}
	
	@Override
	public String toString(){
		return this.record.toString();
	}
	public NdefRecord getNdefRecord(){
		return this.record;
	}
}
