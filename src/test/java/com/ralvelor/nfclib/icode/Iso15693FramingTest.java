package com.ralvelor.nfclib.icode;

import static org.junit.Assert.assertArrayEquals;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

import org.junit.Test;

/**
 * ISO/IEC 15693-3 request frames of the NTAG 5 / ICODE command path (IcodeCommandBuilder, ApduFrame),
 * sent through a transceiver the test hands in.
 */
public class Iso15693FramingTest {

    /** UID as the reader hands it over, LSB first (E0 = ISO 15693, 04 = NXP) */
    private static final byte[] UID = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x04, (byte) 0xE0};

    private static final class FakeTransceiver implements IApduHandler {
        byte[] sent;
        final byte[] answer;

        FakeTransceiver(byte[] answer) {
            this.answer = answer;
        }

        @Override
        public byte[] apduExchange(byte[] command) {
            sent = command;
            return answer;
        }

        @Override
        public IReader getReader() {
            return null;
        }
    }

    @Test
    public void addressedReadSingleBlockSendsFlagsCodeUidBlockAndReturnsDataWithoutResponseFlags() {
        FakeTransceiver card = new FakeTransceiver(new byte[] {0x00, 0x11, 0x22, 0x33, 0x44});
        // flags 0x22: addressed (0x20) + high data rate (0x02); READ SINGLE BLOCK = 0x20; block 5
        ApduFrame frame = IcodeCommandBuilder.buildWithAppendedByte((byte) 0x22, UID, (byte) 0x05);
        byte[] data = ApduFrame.exchange(card, frame).getData();
        assertArrayEquals(new byte[] {0x22, 0x20, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x04, (byte) 0xE0, 0x05}, card.sent);
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44}, data);
    }

    @Test
    public void writeSingleBlockAppendsBlockNumberAndFourDataBytes() {
        // WRITE SINGLE BLOCK = 0x21
        ApduFrame frame = IcodeCommandBuilder.buildWithFourByteTail((byte) 0x22, UID, (byte) 0x07, new byte[] {0x0A, 0x0B, 0x0C, 0x0D});
        assertArrayEquals(new byte[] {0x22, 0x21, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x04, (byte) 0xE0, 0x07, 0x0A, 0x0B, 0x0C, 0x0D},
                frame.toBytes());
    }
}
