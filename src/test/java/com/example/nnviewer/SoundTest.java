package com.example.nnviewer;

import static org.junit.Assert.*;

import com.pribedex.jniutil.Mp3Player;
import com.pribedex.jniutil.NativeMP3Decoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundTest extends AppTest {

    @Test
    public void playsThePcsSoundStream() throws Exception {
        // The counter is static, so it is reset here or samples from an earlier test would satisfy
        // the wait at once.
        AudioCapture.loudSamples.set(0);
        connect("--mp3", "stubs/data/nncast.mp3");
        App.until("decoded sound at the AudioTrack", 20000, () -> AudioCapture.loudSamples.get() > 10000);
        // printed() matches a substring, so only the request up to "t=" must agree and any value
        // after it passes.
        App.until("sound request at the pc", 10000, () -> pc.printed("http GET /nncast.mp3?r=1&t="));
    }

    @Test
    public void releaseFreesTheTrackOnlyAfterThePlaybackThreadEnds() throws Exception {
        pc = new StandIn("--mp3", "stubs/data/nncast.mp3");
        AudioCapture.loudSamples.set(0);
        Mp3Player mp3 = new Mp3Player(Mp3Player.MP3TYPE_STREAM, "http://127.0.0.1:" + pc.port + "/nncast.mp3", 0, 22050);
        App.until("decoded sound at the AudioTrack", 20000, () -> AudioCapture.loudSamples.get() > 10000);
        // as at a disconnect, where TcpClient.close has interrupted the thread that releases it
        Thread.currentThread().interrupt();
        mp3.releaseMP3();
        // Thread.interrupted both proves that releaseMP3 kept the interrupt flag and clears it, so
        // the flag does not leak into later tests.
        assertTrue(Thread.interrupted());
        // Nested classes such as Mp3Player$1 share the prefix too, so any live thread still
        // running Mp3Player code fails the test.
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(Mp3Player.class.getName()))));
    }

    @Test
    public void decoderKeepsFramesThatArriveInPieces() throws Exception {
        byte[] mp3 = Files.readAllBytes(new File("stubs/data/nncast.mp3").toPath());
        assertEquals(decode(mp3, mp3.length), decode(mp3, 100));
    }

    static int decode(byte[] mp3, int piece) {
        NativeMP3Decoder decoder = new NativeMP3Decoder();
        assertEquals(0, decoder.initAudioPlayer(Mp3Player.MP3TYPE_STREAM, "", 0, 22050));
        short[] out = new short[32000];
        int samples = 0;
        for (int i = 0; i < mp3.length; i += piece) {
            // The last piece may be short. A 250-byte file goes in as 100, 100 and 50 bytes, with
            // the length argument following the same minimum.
            decoder.PutBackMp3buf(Arrays.copyOfRange(mp3, i, Math.min(mp3.length, i + piece)), Math.min(piece, mp3.length - i));
            // The loop drains all decodable output after each piece, at most 1152 samples per
            // call, so audio that spans two pieces is taken once the rest has arrived.
            for (int n; (n = decoder.getAudioBuf(out, 1152)) > 0; ) samples += n;
        }
        assertTrue(samples > 30000);
        return samples;
    }
}
