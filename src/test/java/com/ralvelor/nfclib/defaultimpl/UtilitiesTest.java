package com.ralvelor.nfclib.defaultimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.nfclib.interfaces.IUtility;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The byte helpers the card commands rest on, against known values. */
public class UtilitiesTest {
    private final IUtility u = new Utilities();

    @Test
    public void crcsMatchTheirStandards() {
        // ISO/IEC 14443-3 CRC_A examples
        assertEquals(0x1EA0, u.crc16(new byte[]{0x00, 0x00}));
        assertEquals(0xCF26, u.crc16(new byte[]{0x12, 0x34}));
        assertTrue(u.checkCRC16(new byte[]{0x12, 0x34, 0x26, (byte) 0xCF}));
        assertFalse(u.checkCRC16(new byte[]{0x12, 0x34, (byte) 0xCF, 0x26}));
        // DESFire CRC32: the IEEE polynomial without the final complement (~0xCBF43926 for "123456789")
        byte[] digits = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x340BC6D9, u.crc32(digits));
        assertTrue(u.checkCRC32(u.append(digits, u.intToBytes(0x340BC6D9, 4))));
    }

    @Test
    public void cmacSubkeyShiftMatchesNistExample() {
        // NIST SP 800-38B, AES-128: L = 7df76b0c1ab899b33e42f047b91b546f, K1 = L << 1
        assertEquals("FBEED618357133667C85E08F7236A8DE",
                u.byteToHexString(u.shiftOneBitLeft(u.hexStringToByte("7df76b0c1ab899b33e42f047b91b546f"))));
    }

    @Test
    public void integersAreLeastSignificantByteFirst() {
        assertArrayEquals(new byte[]{0x56, 0x34, 0x12}, u.intToBytes(0x123456, 3));
        assertEquals(0x123456, u.bytesToInt(new byte[]{0x56, 0x34, 0x12}));
        assertEquals("0x0456", u.dumpBytes(new byte[]{0x04, 0x56}));
    }

    @Test
    public void extendedLengthReplacesTheShortLc() {
        // ISO framing of DESFireCommand: CLA INS P1 P2 Lc data -> Lc becomes 00 Lc1 Lc2
        byte[] apdu = u.append(new byte[]{(byte) 0x90, 0x3D, 0x00, 0x00, 0x03}, new byte[]{1, 2, 3});
        byte[] lc = u.append(new byte[][]{{0x00}, u.reverseBytes(u.intToBytes(3, 2))});
        assertArrayEquals(new byte[]{(byte) 0x90, 0x3D, 0x00, 0x00, 0x00, 0x00, 0x03, 1, 2, 3},
                u.replaceWithByteArray(apdu, 5, lc));
    }
}
