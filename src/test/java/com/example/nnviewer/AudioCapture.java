/*
 * Replaces AudioTrack's short write under Robolectric to count the loud samples played.
 */
package com.example.nnviewer;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Test shadow: counts the loud 16-bit samples written to any AudioTrack. */
@Implements(AudioTrack.class)
public class AudioCapture extends ShadowAudioTrack {
    /**
     * Static and atomic: one count shared by all tracks, updated from any thread.
     */
    static final AtomicInteger loudSamples = new AtomicInteger();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Counts the samples from offset to offset+size-1 whose magnitude exceeds 4000.
        for (int i = offset; i < offset + size; i++)
            if (Math.abs(data[i]) > 4000) loudSamples.incrementAndGet();
        // Returning size reports every sample as written.
        return size;
    }
}
