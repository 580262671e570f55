/*
 * Drives VaisRecorder end to end under Robolectric. Synthetic voices are written as WAV files, fed
 * to the shadowed microphone, recorded, and checked against a voice server started once for the
 * class. In both ONLINE and OFFLINE modes, a key is enrolled from one voice; a second take of that
 * voice must then verify and a different voice must fail. record keeps a fixed order: the
 * microphone source is installed before startRecording, and stopRecording runs only after the
 * whole file has been read. The server URL reaches the code only through the vivimass.vaisUrl
 * property.
 */
package vais.product.voice_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.voice.VoiceServer;
import vais.product.voice_recognition.config.AudioHeaderWriter;
import vais.product.voice_recognition.config.VaisAudioConfig;
import vais.product.voice_recognition.model.GenKeyModel;
import vais.product.voice_recognition.model.GenkeyState;
import vais.product.voice_recognition.model.ModeState;
import vais.product.voice_recognition.model.ValueVerify;

/** Records voices fed to the microphone from WAV files and checks them with the voice server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VaisRecorderTest {
    private static VoiceServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = startVoiceServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the voice server stand-in where vivimass.vaisUrl points, or on a free port that it then names. */
    public static VoiceServer startVoiceServer() throws Exception {
        String url = System.getProperty("vivimass.vaisUrl");
        // When a URL is given, the server binds its port so that URL works; otherwise port 0 picks
        // a free port and the property is set to the URL actually used.
        VoiceServer started = new VoiceServer(url == null ? 0 : URI.create(url).getPort()).start();
        if (url == null) System.setProperty("vivimass.vaisUrl", started.url());
        return started;
    }

    /** Three seconds of a voiced sound: harmonics of f0 shaped by three formants, plus noise. */
    public static File voiceWav(double f0, double[] formants, long seed) throws Exception {
        Random random = new Random(seed);
        // 16000 samples/s × 3 s = 48000 samples; at 2 bytes each plus the 44-byte header that is
        // 96044 bytes, the length later asserted for the recording.
        int n = 16000 * 3;
        ByteBuffer pcm = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The first 44 bytes stay zero for writeHeader to fill once the samples are in place.
        pcm.position(44);
        double[] phase = new double[64];
        // Each harmonic gets a random start phase; the seed makes the same call give the same
        // file.
        for (int h = 0; h < phase.length; h++) phase[h] = random.nextDouble() * 2 * Math.PI;
        for (int i = 0; i < n; i++) {
            // A 5 Hz vibrato moves the fundamental by ±2%.
            double t = i / 16000.0, f = f0 * (1 + 0.02 * Math.sin(2 * Math.PI * 5 * t)), s = 0;
            // Harmonics stay below 7000 Hz and below index 64; for f0 = 120 the last one is h =
            // 58, at 6960 Hz.
            for (int h = 1; h * f0 < 7000 && h < phase.length; h++) {
                double amp = 0;
                // Each formant adds 1/(1 + ((h·f0 − F)/120)²): a harmonic exactly on a formant
                // gets 1, and one 120 Hz away gets 0.5.
                for (double formant : formants) amp += 1 / (1 + Math.pow((h * f0 - formant) / 120, 2));
                s += amp * Math.sin(2 * Math.PI * h * f * t + phase[h]);
            }
            pcm.putShort((short) (3000 * s + 50 * random.nextGaussian()));
        }
        File wav = File.createTempFile("voice", ".wav");
        wav.deleteOnExit();
        Files.write(wav.toPath(), pcm.array());
        // writeHeader overwrites the reserved 44 bytes; the header test shows it leaves the sample
        // bytes alone.
        new AudioHeaderWriter(wav.getPath(), new VaisAudioConfig()).writeHeader();
        return wav;
    }

    /** Feeds a WAV file to the microphone; the latch opens once all of it was read. */
    public static CountDownLatch playIntoMicrophone(File wav) throws Exception {
        RandomAccessFile in = new RandomAccessFile(wav, "r");
        // Reading starts past the header, so the microphone delivers raw PCM only.
        in.seek(44);
        CountDownLatch played = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    int read = in.read(data, offset, size);
                    // At end of file the stream is closed and the latch opens; any later read
                    // throws on the closed file and returns -1 through the catch.
                    if (read < 0) {
                        in.close();
                        played.countDown();
                    }
                    return read;
                } catch (Exception e) {
                    return -1;
                }
            }
        });
        return played;
    }

    private static File record(File wav) throws Exception {
        CountDownLatch played = playIntoMicrophone(wav);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recording.wav");
        assertTrue(VaisRecorder.getInstance().startRecording(out));
        // Waiting for the latch before stopRecording makes the recording hold all three seconds.
        assertTrue(played.await(20, TimeUnit.SECONDS));
        return VaisRecorder.getInstance().stopRecording();
    }

    private static void ownVoicePassesOtherFails(ModeState mode) throws Exception {
        VaisRecorder recorder = VaisRecorder.getInstance();
        recorder.setModeState(mode);
        // The second take keeps voiceA's formants with f0 125 instead of 120, while voiceB changes
        // both f0 (210) and all three formants.
        double[] voiceA = { 700, 1200, 2600 }, voiceB = { 300, 2300, 3000 };
        File enrolment = record(voiceWav(120, voiceA, 1));
        // 96044 bytes: the recording is exactly as long as the fed file.
        assertEquals(44 + 2 * 16000 * 3, enrolment.length());
        GenKeyModel key = recorder.genKey(enrolment);
        // key.getError() is shown as the failure message if key generation does not succeed.
        assertEquals(key.getError(), GenkeyState.SUCCESS, key.getGenkeyState());

        File sameVoice = record(voiceWav(125, voiceA, 2));
        // Seed 2 changes the phases and noise but not the voice.
        assertEquals(ValueVerify.SUCCESS, recorder.verify(sameVoice, key.getValue()).getValueVerify());
        File otherVoice = record(voiceWav(210, voiceB, 3));
        assertEquals(ValueVerify.FAIL, recorder.verify(otherVoice, key.getValue()).getValueVerify());
    }

    @Test
    public void onlineKeyVerifiesOwnVoiceOnly() throws Exception {
        ownVoicePassesOtherFails(ModeState.ONLINE);
    }

    @Test
    public void offlineKeyVerifiesOwnVoiceOnly() throws Exception {
        ownVoicePassesOtherFails(ModeState.OFFLINE);
    }

    @Test
    public void initModuleRegistersThePhone() {
        Context context = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set first, so initModule is expected to register the device as "phone-1"
        // with status 1.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        VaisRecorder.getInstance().initModule(context);
        assertNotNull(VaisRecorder.getInstance().getDeviceRecord());
        assertEquals("phone-1", VaisRecorder.getInstance().getDeviceRecord().getDeviceId());
        assertEquals(Integer.valueOf(1), VaisRecorder.getInstance().getDeviceRecord().getStatus());
    }
}
