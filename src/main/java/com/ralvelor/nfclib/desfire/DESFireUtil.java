/*
 * Checks DESFire card status bytes and file settings by matching status bytes against two static
 * tables, one of native single-byte codes and one keyed by ISO SW1/SW2 pairs, and turns a failing
 * status into a PICCException or an InvalidResponseLengthException. The table texts are built at
 * class load by decodeString from a 1000-char table that initDecodeTable fills, so that step has
 * to run first. The DESFireResponse and ISO checks hand off to the byte-array check and to
 * getIsoErrorString. Two static counters, stateA and stateB, are rewritten by many methods, and
 * their parity picks between comparison constants in several checks, so a result can depend on
 * which calls came before.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DESFireUtil {

	private static final byte CMD_PROXIMITY_CHECK = (byte) 0xF2;
	private static final byte CMD_VERIFY_PC = (byte) 0xFD;

	/**
	 * Filled once in the static block; getISORespStatusMap itself returns a new map on each call.
	 */
	private static final Map<ISORespStatusType,String >sISORespStatus;

	private static final Map<Byte,String>sNativeRespStatus;

	private DESFireUtil()
	{
		
	}

	/**
	 * stateA starts at 1 and stateB at 0. After static initialization they hold 5 and 60: each
	 * decodeString call sets stateB to 18, the native map then sets stateA to 133 % 128 = 5, and
	 * the block adds 55.
	 */
	private static int stateA=1;
	private static int stateB;
	/**
	 * decodeTable holds the 1000 chars that every message is cut from, and decodeKey mixes into
	 * each char by its position.
	 */
	private static char[] decodeTable;
	private static long decodeKey;

	public static Map<Byte, String> getNativeRespStatusMap()
	{
		// Each call builds a fresh map keyed by the native status byte. Each message is read from
		// the decodeTable slice that starts where the previous one ended (0+12=12, 12+10=22, and
		// so on up to 349+13=362, where the ISO slices begin).
		Map<Byte, String> map = new HashMap<Byte,String>();
		map.put((byte) 0x00, decodeString(12,'\udcbc',0).intern());
		map.put((byte) 0x0C, decodeString(10,'\uc6d6',12).intern());
		map.put((byte) 0x0E, decodeString(13,'\u0369',22).intern());
		map.put((byte) 0x1C, decodeString(20,'\u7f53',35).intern());
		map.put((byte) 0x1E, decodeString(15,'\0',55).intern());
		map.put((byte) 0x40, decodeString(11,'\u0953',70).intern());
		map.put((byte) 0x7E, decodeString(12,'\uca96',81).intern());
		map.put((byte) 0x9D, decodeString(17,'\0',93).intern());
		map.put((byte) 0x9E, decodeString(15,'\0',110).intern());
		map.put((byte) 0xA0, decodeString(21,'\ud97e',125).intern());
		map.put((byte) 0xA1, decodeString(27,'\u1887',146).intern());
		map.put((byte) 0xAE, decodeString(20,'\udaf3',173).intern());
		map.put((byte) 0xAF, decodeString(16,'\0',193).intern());
		map.put((byte) 0xBE, decodeString(14,'\ua46b',209).intern());
		map.put((byte) 0xC1, decodeString(20,'\0',223).intern());
		map.put((byte) 0xCA, decodeString(15,'\0',243).intern());
		map.put((byte) 0xCD, decodeString(19,'\0',258).intern());
		map.put((byte) 0xCE, decodeString(11,'\0',277).intern());
		map.put((byte) 0xDE, decodeString(15,'\0',288).intern());
		map.put((byte) 0xEE, decodeString(12,'\0',303).intern());
		map.put((byte) 0xF0, decodeString(14,'\0',315).intern());
		map.put((byte) 0xF1, decodeString(20,'\0',329).intern());
		map.put((byte) 0x0B, decodeString(13,'\0',349).intern());
		stateA = (stateB+115)%128;
		return map;
	}

	public static Map<ISORespStatusType, String> getISORespStatusMap()
	{
		Map<ISORespStatusType, String> sISORespStatus = null;
		sISORespStatus = new HashMap<ISORespStatusType,String>();
		// Keys pair SW1 with SW2. The slices run on from 362 and end at 878+17=895; the messages
		// the checks use directly fill 895 to 1000.
		sISORespStatus.put(new ISORespStatusType((byte) 0x62, (byte) 0x82), decodeString(43,'\0',362).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x65, (byte) 0x81), decodeString(38,'\u30a7',405).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x67, (byte) 0x00), decodeString(12,'\0',443).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x69, (byte) 0x82), decodeString(23,'\u95f4',455).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x69, (byte) 0x85), decodeString(44,'\0',478).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6A, (byte) 0x82), decodeString(70,'\u90ad',522).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6A, (byte) 0x86), decodeString(46,'\u3bfc',592).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6A, (byte) 0x87), decodeString(43,'\u16d0',638).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6B, (byte) 0x00), decodeString(44,'\0',681).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6C, (byte) 0x00), decodeString(31,'\0',725).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6D, (byte) 0x00), decodeString(25,'\uc2c2',756).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6E, (byte) 0x00), decodeString(9,'\0',781).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x6F, (byte) 0x00), decodeString(22,'\0',790).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x62, (byte) 0x83), decodeString(66,'\0',812).intern());
		sISORespStatus.put(new ISORespStatusType((byte) 0x90, (byte) 0x00), decodeString(17,'\0',878).intern());
		stateB=(stateA+27)%128;
		return sISORespStatus;
	}

	static
	{
		// This has to run before either map is built, because every decodeString call reads
		// decodeTable.
		initDecodeTable();
		sISORespStatus = getISORespStatusMap();
		sNativeRespStatus = getNativeRespStatusMap();
		stateB=(stateA+55)%128;
	}

	/**
	 * Check the response status. An exception is thrown if check is fail.
	 *
	 * @param receivedData the received status bytes
	 */
	public static void invalidResponse(byte [] receivedData) {
		String reason;
		if(receivedData != null)
		{
			if((receivedData[0] == 0x0C) || (receivedData[0] == 0) || (receivedData[0] == (byte)0xAF) || (receivedData[0] == (byte)0x90))
			{// These status codes are not treated as an invalid response
				stateB=(stateA+15)%128;
			}
			else
			{
				stateB = (stateA+111)%128;
				stateA=(stateB+43)%128;
				// A code found in the native table, other than the four accepted above, ends in
				// InvalidResponseLengthException carrying that table's text.
				if(sNativeRespStatus.containsKey(receivedData[0]))
					reason = sNativeRespStatus.get(receivedData[0]);
				else
				{
					// A code not in the native table makes the first two bytes be read as SW1/SW2.
					// For {0x6A,0x82} an ISO text is found and a PICCException is thrown, while a
					// one-byte array or an unlisted pair gets the fixed message.
					reason = (receivedData.length > 1) ? getIsoErrorString(new byte[]{receivedData[0],receivedData[1]}) : "";
					if(!reason.isEmpty())
						throw new PICCException(reason);
					else
						reason = decodeString(19,'\0',921).intern();
				}
				throw new InvalidResponseLengthException(reason);
			}
		}
		else
		{
			// A null array is rejected with the same message the other null checks use, the slice
			// at 895.
			reason = decodeString(26,'\uef36',895).intern();
			throw new InvalidResponseLengthException(reason);
		}
	}

	/**
	 * When SW1 is 0x91 or 0x90, SW2 is treated as a native code; any other SW1 is looked up
	 * together with SW2 as an ISO pair.
	 */
	public static void invalidResponse(DESFireResponse response) {
		String reason;
		stateA = (stateB+109)%128;
		if(stateA%2==0)
		{
			int length = ((Object[]) null).length;
		}
		if(response != null)
		{
			if (((response.mSW1 & 0xFF) == 0x91) || ((response.mSW1 & 0xFF) == 0x90))
			{
				// 0x0C is kept out of this branch so it reaches the byte-array check, which
				// accepts it.
				if(sNativeRespStatus.containsKey(response.mSW2) && (response.mSW2 != 0x0C))
				{
					stateB=(stateA+11)%128;
					if(stateB%2!=0)
					{
						int length = ((Object[]) null).length;
					}
					if(response.mSW2 == 0x00)
					{
						// The byte-array check accepts 0x00, so this call returns normally.
						invalidResponse(new byte[] {response.mSW2});
						return;
					}
					if(response.mSW2 != (byte)0xaf)
					{
						stateA=(stateB+109)%128;
						// The code compared against is 0x17 or 0x90, depending on the parity of
						// stateA.
						if((stateA%2==0)?(response.mSW2 != 0x17):(response.mSW2 != (byte) 0x90))
						{
							reason = sNativeRespStatus.get(response.mSW2);
							// The reason gets a separator and SW2 as a signed decimal, so 0xCA
							// prints as -54.
							reason += decodeString(7,'\u81b5',940).intern() + response.mSW2;
							throw new PICCException(reason);
						}
					}
				}
				// Codes not thrown above, such as 0xAF, reach the byte-array check, which accepts
				// them.
				invalidResponse(new byte[] {response.mSW2});
			}
			else if((response.mSW1 & 0xFF) != 0x90)
			{   
				// Possibly ISO error codes
				reason = getIsoErrorString(new byte[]{response.mSW1,response.mSW2});
				if(!reason.isEmpty())
					throw new PICCException(reason);
				else
					throw new InvalidResponseLengthException(decodeString(16,'\0',984).intern());
			}
			else
				invalidResponse(new byte[] {response.mSW2});
		}
		else
		{
			reason = decodeString(26,'\uef36',895).intern();
			throw new InvalidResponseLengthException(reason);
		}
	}

	/**
	 * Expects the status as the last two bytes of a full response.
	 */
	public static void invalidResponseISO(byte[] receivedData) {
		String reason;
		stateA=(stateB+119)%128;
		if(stateA%2==0)
		{
			int quotient = 23/0;
		}
		if (receivedData != null)
		{
			// A one-byte input goes through the native check first; if that returns, the length
			// test below still throws.
			if(receivedData.length == 1)
				invalidResponse(receivedData);
			if (receivedData.length < 2) 
			{
				reason = decodeString(30,'\uf765',947).intern();
				throw new InvalidResponseLengthException(reason);
			} 

			else if ((receivedData[receivedData.length - 2] & 0xFF) == 0x91)
			{
				// Passes only the last byte, SW2, to the native check.
				invalidResponse(Arrays.copyOfRange(receivedData,receivedData.length-1,receivedData.length));
			}

			else if ((receivedData[receivedData.length - 2] & 0xFF) == 0x90) 
			{
				// Success status, nothing to report
			} 
			else 
			{
				stateB=(stateA+41)%128;
				String errorStatus = getIsoErrorString(receivedData);
				if(!errorStatus.equals(""))
				{
					// SW1 and SW2 are printed as signed decimals; for example, 6A 82 becomes 106
					// and -126.
					reason = errorStatus + (decodeString(7,'\u7027',977).intern()) + receivedData[receivedData.length - 2] + (decodeString(7,'\u81b5',940).intern()) + receivedData[receivedData.length - 1];
					throw new PICCException(reason);
				}
				else
				{
					reason = decodeString(16,'\0',984).intern();
					throw new InvalidResponseLengthException(reason);
				}
			}
		}
		else
		{
			reason = decodeString(26,'\uef36',895).intern();
			throw new InvalidResponseLengthException(reason);
		}
	}


	/**
	 * Scans the keys one by one, comparing SW1 with the second-to-last byte and SW2 with the last
	 * byte, so a full response can be passed. The input needs at least two bytes. Returns "" when
	 * no key matches, which the callers test for.
	 */
	public static String getIsoErrorString(byte[] error){

		stateB=(stateA+1)%128;
		if(stateB%2!=0)
			((Object) null).hashCode();

		for(ISORespStatusType err : sISORespStatus.keySet())
		{
			if(err.getSW1() == error[error.length-2])
			{
				stateA=(stateB+17)%128;
				if(err.getSW2() == error[error.length-1])
				{
					stateB=(stateA+41)%128;
					return (String)sISORespStatus.get(err);
				}
			}
		}
		return "";
	}

	/**
	 * Returns true only when all three access fields match: readWriteAccess and writeAccess must
	 * equal 0x0E, and readAccess must equal 0x0E or 0x3B depending on the parity of stateB.
	 */
	public static boolean isCommunicationTypePlainIfmIsAuthenticated(DESFireFile.FileSettings fileSettings) {
		stateB=(stateA+75)%128;
		if(((stateB%2==0)?(fileSettings.readAccess != (byte) 0x0E):(fileSettings.readAccess != (byte) 0x3B))
				|| (fileSettings.readWriteAccess != (byte) 0x0E
				) || fileSettings.writeAccess != (byte) 0x0E)
		{
			stateA=(stateB+63)%128;
			if(stateA%2==0)
			{
				int quotient = 49/0;
			}
			return false;
		}
		stateB=(stateA+73)%128;
		return true;
	}

	/**
	 * Returns false only when none of the three fields matches, so a single matching field is
	 * enough for true. The constant that writeAccess is compared against depends on the parity of
	 * stateA.
	 */
	public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(DESFireFile.FileSettings fileSettings) {
		if((fileSettings.readAccess != (byte) 0x0E)
				&& (fileSettings.readWriteAccess != (byte) 0x0E))
		{
			stateA=(stateB+57)%128;
			if((stateA%2==0)?(fileSettings.writeAccess != (byte) 0x3B):(fileSettings.writeAccess != (byte) 0x0E))
			{
				stateA=(stateB+101)%128;
				if(stateA%2==0)
					((Object) null).hashCode();
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts 0xF2, 0xFD, and one of 0x30 or 0x5A chosen by the parity of stateA.
	 */
	public static boolean checkCommand(DESFireCommand command)
	{
		stateA=(stateB+121)%128;
		if(((stateA%2==0)?command.mCommand != 0x30:(command.mCommand != 0x5A)) && command.mCommand != CMD_PROXIMITY_CHECK)
		{
			stateA=(stateB+51)%128;
			if(command.mCommand != CMD_VERIFY_PC)
				return false;
		}
		stateA=(stateB+55)%128;
		if(stateA%2==0)
			((Object) null).hashCode();
		return true;
	}

	static IDESFireEV1.CommunicationType getCommunicationModeForFile(byte fileProperty) {   //xxxx xxFF , FF is the file communication mode
		stateB=(stateA+23)%128;
		// With an even stateB, 0x23 & 0x03 = 3 gives Enciphered, and a value of 2 falls through to
		// Plain. With an odd stateB, the XOR keeps the upper bits, so only 0x04, 0x05 and 0x07
		// match the first three tests.
		int temp = ((((stateB%2==0))?fileProperty&0x03:fileProperty^0x04) );
		if (temp == 0x00) 
		{
			return IDESFireEV1.CommunicationType.Plain; 
		}
		else if (temp == 0x01)
		{
			return IDESFireEV1.CommunicationType.MACed; 
		}
		else if (temp == 0x03)
		{
			stateA=(stateB+73)%128;
			if(stateA%2==0)
			{
				int length = ((Object[]) null).length;
			}
			return IDESFireEV1.CommunicationType.Enciphered;
		}
		else 
		{
			stateA=(stateB+67)%128;
			return IDESFireEV1.CommunicationType.Plain;
		}
	}

	/**
	 * Follows the same rule as the FileSettings variant, but readAccess is compared with 0x0E or
	 * 0x14, depending on the parity of stateB.
	 */
	public static boolean isCommunicationTypePlainIfmIsAuthenticated(DESFireEV3File.EV3FileSettings fileSettings) {
		stateB = (stateA+53)%128;
		if(((stateB%2==0)?((fileSettings.readAccess == (byte) 0x0E)):((fileSettings.readAccess == (byte) 0x14)))
				&& (fileSettings.readWriteAccess == (byte) 0x0E) && fileSettings.writeAccess == (byte) 0x0E)
		{
			stateA = (stateB+33)%128;
			return true;
		}
		else
		{
			stateB = (stateA+57)%128;
			return false;
		}
	}
	
	/**
	 * Returns false only when all three fields differ from their constants.
	 */
	public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(DESFireEV3File.EV3FileSettings fileSettings) {
		stateA = (stateB+75)%128;
		if(((stateA%2==0)?((fileSettings.readAccess != (byte) 0x41)):((fileSettings.readAccess != (byte) 0x0E)))
				&& (fileSettings.readWriteAccess != (byte) 0x0E) && fileSettings.writeAccess != (byte) 0x0E)
		{
			stateA = (stateB+107)%128;
			if(stateA%2==0)
			{
				int length = ((Object[]) null).length;
			}
			return false;
		}
		return true;
	}

	/**
	 * Each output char is the table char at start+index, XORed with index*decodeKey and with hex,
	 * then cut to 16 bits. When hex is '\0', only the key term applies. start+length must stay
	 * within 1000.
	 */
	private static String decodeString(int length ,char hex ,int start){
		char[] temp = new char[length];
		stateB = (stateA +39)%128;
		int index = 0;
		while (index < length){
			stateB = (stateA +17)%128;
			if(stateB%2!=0)
			{
				temp[index] = (char) (int) (decodeTable[start << index] * (index * decodeKey) * hex);
				index += 79;
				continue;
			}
			temp[index] = (char) (int) (decodeTable[start + index] ^ index * decodeKey ^ hex);
			index++;
		}
		return new String(temp);
	}

	static void initDecodeTable()
	{
		try{
			// ByteBuffer reads big-endian by default, so each char is built from two bytes with
			// the high byte first. Reading 1000 chars needs 2000 bytes; with fewer, the
			// BufferUnderflowException is rethrown unchecked and class initialization fails.
			char[] table = new char[1000];
			byte[] encoded = "".getBytes("ISO-8859-1");
			ByteBuffer.wrap(encoded).asCharBuffer().get(table, 0, 1000);
			decodeTable = table;
			decodeKey = 6479219947075560351L;
		}catch(Throwable t){
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Casting to the erased T lets a checked Throwable propagate without a throws clause. The
	 * RuntimeException return type exists only so that callers can write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{
		throw (T)t;
	}
}
