/*
 * Checks the 44-byte WAV header that AudioHeaderWriter writes over the start of an existing file,
 * for the default mono config and for 8 kHz stereo 8-bit. Each case builds a file of 44 zero bytes
 * plus the data, rewrites it, and checks that the length and the first sample byte are unchanged.
 * The fields are then read little-endian at fixed offsets.
 */
package vais.product.voice_recognition.config;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AudioHeaderWriterTest {

    private static ByteBuffer header(VaisAudioConfig config, int dataBytes) throws Exception {
        File f = File.createTempFile("header", ".wav");
        f.deleteOnExit();
        byte[] content = new byte[44 + dataBytes];
        // This byte changes if writeHeader writes past offset 44; the length check catches
        // truncation or growth.
        content[44] = 7; // a sample byte that must stay
        Files.write(f.toPath(), content);
        new AudioHeaderWriter(f.getPath(), config).writeHeader();
        byte[] written = Files.readAllBytes(f.toPath());
        assertEquals(44 + dataBytes, written.length);
        assertEquals(7, written[44]);
        return ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String tag(ByteBuffer b, int at) {
        // Chunk IDs are four ASCII bytes.
        return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void monoHeaderReadsBack() throws Exception {
        ByteBuffer b = header(new VaisAudioConfig(), 3200);
        assertEquals("RIFF", tag(b, 0));
        // The RIFF size is the file length minus 8: 44 + 3200 − 8 = 36 + 3200.
        assertEquals(36 + 3200, b.getInt(4));
        assertEquals("WAVE", tag(b, 8));
        assertEquals("fmt ", tag(b, 12));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));       // PCM
        assertEquals(1, b.getShort(22));       // channels
        assertEquals(16000, b.getInt(24));     // sample rate
        // Byte rate = 16000 × 1 channel × 2 bytes = 32000; block align = 1 × 2 = 2.
        assertEquals(32000, b.getInt(28));     // byte rate
        assertEquals(2, b.getShort(32));       // block align
        assertEquals(16, b.getShort(34));      // bits per sample
        assertEquals("data", tag(b, 36));
        // The data size equals the bytes after the header.
        assertEquals(3200, b.getInt(40));
    }

    @Test
    public void stereoEightBitHeaderCountsBothChannels() throws Exception {
        ByteBuffer b = header(new VaisAudioConfig(8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_8BIT), 100);
        assertEquals(2, b.getShort(22));
        assertEquals(8000, b.getInt(24));
        // 8000 × 2 channels × 1 byte = 16000 bytes/s; block align 2 × 1 = 2; the data size of 100
        // comes from the file.
        assertEquals(16000, b.getInt(28));
        assertEquals(2, b.getShort(32));
        assertEquals(8, b.getShort(34));
        assertEquals(100, b.getInt(40));
    }
}
