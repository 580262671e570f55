/*
 * Tests the card-command framing of DESFireCommand and DESFireResponse, using a scripted card that
 * records every frame it receives. The exchange helper first sends the command frames. It then
 * sends the response's additional-frame request for as long as the last reply says more follow,
 * and returns the collected data. Native tests check the bytes sent and the data and status
 * gathered. ISO tests check the wrapped 90 INS 00 00 Lc data Le header from each constructor, an
 * ISO select with no key, and that UPDATE BINARY keeps the same P1 across chunks.
 */
package com.ralvelor.nfclib.desfire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.ArrayList;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** DESFire framing, native and ISO-wrapped: command frames as sent, reply frames collected (status first, 0xAF = more). */
public class DESFireFramingTest {

    /** A card that answers each frame with the next scripted reply and records what it got. */
    private static final class ScriptedCard implements IApduHandler {
        /**
         * Every frame received, in order, for the tests to inspect.
         */
        final List<byte[]> sent = new ArrayList<>();
        private final byte[][] replies;

        ScriptedCard(byte[]... replies) {
            this.replies = replies;
        }

        @Override
        public byte[] apduExchange(byte[] command) {
            sent.add(command);
            // The n-th frame gets the n-th reply; one frame more than scripted throws
            // ArrayIndexOutOfBoundsException.
            return replies[sent.size() - 1];
        }

        @Override
        public IReader getReader() {
            return null;
        }
    }

    /**
     * Works like a transceive loop: command frames go out while the command has more, then
     * continuation requests go out while the response has more. The data is read only after both
     * loops end.
     */
    private static byte[] exchange(DESFireCommand command, DESFireResponse response, IApduHandler card) {
        while (command.hasAdditionalFrame()) {
            response.addFrame(card.apduExchange(command.getFrameDESFireEV1(60)));
        }
        // A reply whose status byte is 0xAF asks for another frame; a reply with another status,
        // such as the third reply 0x00 of GetVersion, ends the loop.
        while (response.hasAdditionalFrame()) {
            response.addFrame(card.apduExchange(response.additionalFrame()));
        }
        return response.getData();
    }

    @Test
    public void getVersionCollectsThreeFramesAskingForEachWithAF() {
        // The static modules object is set before any command is built, and each test installs a
        // new one.
        DESFireCommand.modulesObj = new CustomModules();
        byte[] hw = {0x04, 0x01, 0x01, 0x01, 0x00, 0x1A, 0x05};
        byte[] sw = {0x04, 0x01, 0x01, 0x01, 0x04, 0x1A, 0x05};
        byte[] prod = {0x04, 0x52, 0x36, 0x12, 0x22, 0x3F, (byte) 0x80, (byte) 0xBA, 0x44, 0x14, 0x50, 0x23, 0x28, 0x12};
        // Each reply is a status byte followed by data: two 0xAF replies and then 0x00 end the
        // exchange after three frames.
        ScriptedCard card = new ScriptedCard(concat((byte) 0xAF, hw), concat((byte) 0xAF, sw), concat((byte) 0x00, prod));

        byte[] version = exchange(new DESFireCommand((byte) 0x60, IDESFireEV1.CommunicationType.Plain,
                IDESFireEV1.CommandSet.Native), new DESFireResponse(IDESFireEV1.CommunicationType.Plain,
                IDESFireEV1.CommandSet.Native), card);

        // Only the first frame carries the command byte; each continuation is the single byte
        // 0xAF.
        assertArrayEquals(new byte[]{0x60}, card.sent.get(0));
        assertArrayEquals(new byte[]{(byte) 0xAF}, card.sent.get(1));
        assertArrayEquals(new byte[]{(byte) 0xAF}, card.sent.get(2));
        assertEquals(3, card.sent.size());
        // Status bytes are stripped, so the data is the three payloads joined: 7 + 7 + 14 = 28
        // bytes.
        assertArrayEquals(concat(hw, sw, prod), version);
    }

    @Test
    public void selectApplicationSendsTheAidAfterTheCommandByte() {
        DESFireCommand.modulesObj = new CustomModules();
        ScriptedCard card = new ScriptedCard(new byte[]{0x00});
        DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.Native);

        exchange(new DESFireCommand((byte) 0x5A, new byte[]{0x10, 0x05, 0x31}, IDESFireEV1.CommunicationType.Plain,
                IDESFireEV1.CommandSet.Native), response, card);

        assertArrayEquals(new byte[]{0x5A, 0x10, 0x05, 0x31}, card.sent.get(0));
        // The native status 0x00 is reported in ISO form as 91 00.
        assertArrayEquals(new byte[]{(byte) 0x91, 0x00}, response.getSW1SW2());
    }

    @Test
    public void isoCommandsCarryTheWrappedHeader() {
        DESFireCommand.modulesObj = new CustomModules();
        // 90 INS 00 00 Lc data Le, whichever constructor built the command
        assertArrayEquals(new byte[]{(byte) 0x90, 0x60, 0x00, 0x00, 0x00},
                new DESFireCommand((byte) 0x60, IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO)
                        .getFrameDESFireEV2(60));
        // With data: Lc 03, the three data bytes, then Le 00.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x5A, 0x00, 0x00, 0x03, 0x10, 0x05, 0x31, 0x00},
                new DESFireCommand((byte) 0x5A, new byte[]{0x10, 0x05, 0x31}, IDESFireEV1.CommunicationType.Plain,
                        IDESFireEV1.CommandSet.ISO).getFrameDESFireEV2(60));
        // The null second argument adds nothing to the frame; only the third array appears as
        // data.
        assertArrayEquals(new byte[]{(byte) 0x90, (byte) 0xF2, 0x00, 0x00, 0x03, 0x02, 0x11, 0x22, 0x00},
                new DESFireCommand((byte) 0xF2, null, new byte[]{0x02, 0x11, 0x22}, IDESFireEV1.CommunicationType.Plain,
                        IDESFireEV1.CommandSet.ISO).getFrameDESFireEV2(60));
    }

    @Test
    public void isoSelectWithoutKeyOnlySelects() {
        CustomModules modules = new CustomModules();
        // A crypto module whose methods all return null; with a null key, isoSelect is expected to
        // send only the select.
        modules.setCrypto((ICrypto) Proxy.newProxyInstance(ICrypto.class.getClassLoader(),
                new Class<?>[]{ICrypto.class}, (proxy, method, args) -> null));
        // One scripted reply, 90 00; a second frame would run past the script.
        ScriptedCard card = new ScriptedCard(new byte[]{(byte) 0x90, 0x00});
        modules.setTransceive(card);

        assertNull(new ISOCommands(modules).isoSelect(new byte[]{(byte) 0xD2, 0x76, 0x00}, null));
        assertEquals(1, card.sent.size());
        // ISO SELECT by name: 00 A4 04 00, Lc 03, the name, then Le 00.
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x03, (byte) 0xD2, 0x76, 0x00, 0x00}, card.sent.get(0));
    }

    @Test
    public void updateBinaryKeepsTheFileIdForEachChunk() {
        // ISO UPDATE BINARY with a short file id: P1 = 1 0 0 SFI, the same for each chunk of up to 248 bytes
        MFPUpdateBinaryCommand command = new MFPUpdateBinaryCommand(new byte[]{0x02, 0x05}, 0, new byte[300]);
        // P1 0x82 is 0x80 with SFI 0x02 from the first file-id byte. generateAPDU is called twice,
        // so the second chunk of the 300 bytes must carry the same P1.
        assertEquals((byte) 0x82, command.generateAPDU(null).getBytes()[2]);
        assertEquals((byte) 0x82, command.generateAPDU(null).getBytes()[2]);
    }

    private static byte[] concat(byte first, byte[] rest) {
        return concat(new byte[]{first}, rest);
    }

    private static byte[] concat(byte[]... parts) {
        // Grows the array by each part in turn; with no parts it returns an empty array.
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int length = out.length;
            out = Arrays.copyOf(out, length + part.length);
            System.arraycopy(part, 0, out, length, part.length);
        }
        return out;
    }
}
