/*
 * Declares byte-array and conversion helpers: append overloads that join single bytes and arrays,
 * concatenation, XOR, byte reversal, one-byte rotation and one-bit left shift, integer packing and
 * unpacking, range checking, splicing a replacement in at an offset, hex and ASCII dumps and hex
 * parsing, and CRC-16/CRC-32 computing and checking.
 */
package com.ralvelor.nfclib.interfaces;

/** Byte-array helpers the card classes share. Multi-byte integers are least significant byte first. */
public interface IUtility {
    byte[] append(byte b);

    byte[] append(byte b1, byte b2);

    byte[] append(byte b1, byte b2, byte[]... arrays);

    byte[] append(byte b, byte[]... arrays);

    byte[] append(byte[] array, byte b);

    byte[] append(byte[]... arrays);

    byte[] concat(byte[] a, byte[] b);

    byte[] xor(byte[] a, byte[] b);

    byte[] reverseBytes(byte[] data);

    byte[] rotateOneByteLeft(byte[] data);

    byte[] shiftOneBitLeft(byte[] data);

    /**
     * The caller passes the output length, so it decides how many bytes the value fills.
     */
    byte[] intToBytes(int value, int length);

    int bytesToInt(byte[] data);

    boolean checkRange(int min, int max, int value);

    byte[] replaceWithByteArray(byte[] data, int offset, byte[] replacement);

    String byteToHexString(byte[] data);

    String dumpBytes(byte[] data);

    String dumpBytesAscii(byte[] data);

    String dumpHex(byte b, String prefix);

    String dumpHex(byte[] data, String prefix, String separator);

    byte[] hexStringToByte(String hex);

    byte[] stringToBytes(String text);

    int crc16(byte[] data);

    boolean checkCRC16(byte[] data);

    int crc32(byte[] data);

    boolean checkCRC32(byte[] data);
}
