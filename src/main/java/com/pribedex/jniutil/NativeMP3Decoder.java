package com.pribedex.jniutil;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Queues the MP3 bytes Mp3Player reads and decodes them with JLayer into 16-bit mono samples.
 * Only whole frames are handed to the decoder: a frame that has partly arrived stays queued until
 * the rest comes.
 */
public class NativeMP3Decoder {
	private static final int[] BITRATE_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] BITRATE_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	private static final int[] SAMPLERATE = {44100, 48000, 32000};

	private byte[] mQueue = new byte[64 * 1024];
	/** Next byte the decoder reads, end of the whole frames it may read, end of the queued bytes. */
	private int mStart, mReleased, mEnd;
	private int mSamplerate;
	private Bitstream mBitstream;
	private Decoder mDecoder;

	private final InputStream mFrames = new InputStream() {
		@Override
		public int read() {
			return mStart < mReleased ? mQueue[mStart++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			int n = Math.min(len, mReleased - mStart);
			if (n <= 0) {
				return -1;
			}
			System.arraycopy(mQueue, mStart, b, off, n);
			mStart += n;
			return n;
		}
	};

	public synchronized int initAudioPlayer(int type, String url, int start, int samplerate) {
		closeAduioFile();
		mSamplerate = samplerate;
		return type == Mp3Player.MP3TYPE_STREAM && samplerate > 0 ? 0 : -1;
	}

	public synchronized int getAudioSamplerate() {
		return mSamplerate;
	}

	public synchronized void PutBackMp3buf(byte[] buf, int len) {
		if (mEnd + len > mQueue.length) {
			int used = mEnd - mStart;
			byte[] q = used + len > mQueue.length ? new byte[(used + len) * 2] : mQueue;
			System.arraycopy(mQueue, mStart, q, 0, used);
			mQueue = q;
			mReleased -= mStart;
			mEnd = used;
			mStart = 0;
		}
		System.arraycopy(buf, 0, mQueue, mEnd, len);
		mEnd += len;
	}

	/** Decodes the next whole frame into out; 0 when no whole frame is queued yet. */
	public synchronized int getAudioBuf(short[] out, int n) {
		while (true) {
			if (mEnd - mReleased < 4) {
				return 0;
			}
			int len = frameLength(mReleased);
			if (len == 0) {
				mReleased++; // not a frame header: the decoder skips it when it syncs
			} else if (mEnd - mReleased < len) {
				return 0;
			} else {
				mReleased += len;
				break;
			}
		}
		try {
			if (mBitstream == null) {
				mBitstream = new Bitstream(mFrames);
				mDecoder = new Decoder();
			}
			Header h = mBitstream.readFrame();
			if (h == null) {
				return 0;
			}
			SampleBuffer sb = (SampleBuffer) mDecoder.decodeFrame(h, mBitstream);
			mBitstream.closeFrame();
			mSamplerate = sb.getSampleFrequency();
			short[] pcm = sb.getBuffer();
			int ch = sb.getChannelCount();
			int count = Math.min(sb.getBufferLength() / ch, out.length);
			for (int i = 0; i < count; i++) {
				out[i] = (short) ((pcm[i * ch] + pcm[i * ch + ch - 1]) / 2);
			}
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public synchronized int GetRemainSizeMp3buf() {
		return mEnd - mStart;
	}

	public synchronized void closeAduioFile() {
		if (mBitstream != null) {
			try {
				mBitstream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mBitstream = null;
		mStart = mReleased = mEnd = 0;
	}

	/** Length of the MPEG audio layer III frame whose header is at p, or 0 when there is none. */
	private int frameLength(int p) {
		int h = (mQueue[p] & 0xff) << 24 | (mQueue[p + 1] & 0xff) << 16 | (mQueue[p + 2] & 0xff) << 8;
		int version = h >> 19 & 3, layer = h >> 17 & 3, bitrate = h >> 12 & 15, rate = h >> 10 & 3;
		if ((h & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
			return 0;
		}
		int hz = SAMPLERATE[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		int kbps = (version == 3 ? BITRATE_V1 : BITRATE_V2)[bitrate];
		return (version == 3 ? 144000 : 72000) * kbps / hz + (h >> 9 & 1);
	}
}
