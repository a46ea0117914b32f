/*
 * Decodes MP3 audio and plays it through a mono 16-bit AudioTrack. The constructor sets up the
 * native decoder and, if that succeeds, starts a thread that opens the URL. For the stream type,
 * the thread alternates between writing decoded samples to the track and feeding the decoder bytes
 * read from the connection. putToPlay can push bytes in from another thread. releaseMP3 stops the
 * thread, waits for it, then releases the track and decoder.
 */
package com.pribedex.jniutil;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Mp3Player {
	
	public static final short MP3TYPE_STREAM = 1;
	public static final short MP3TYPE_FILE = 2;
	
	public volatile boolean mThreadFlag;
	private AudioPlay mPlay;
	private NativeMP3Decoder MP3Decoder;
	private short mMP3Type = (short) 0;
	private Thread mThread;
	private volatile HttpURLConnection mConn;
	public int msamprate;
	/**
	 * Static, so every player instance shares it; it only guards track writes and putToPlay.
	 */
	public static ReadWriteLock rwl=new ReentrantReadWriteLock();
	private String surl;

	public Mp3Player(short mp3type, String filename, int filestart, int samplerate)
	{
		mMP3Type = mp3type;
		
		MP3Decoder = new NativeMP3Decoder();
		surl=filename;
		// On -1 no track, buffers or thread are created and those fields stay null.
		if(MP3Decoder.initAudioPlayer(mp3type, filename, filestart, samplerate)!=-1)
		{
			msamprate=samplerate;
			int samp=MP3Decoder.getAudioSamplerate();
			// The track uses the rate the decoder reports; the samplerate argument is only kept in
			// msamprate.
			mPlay = new AudioPlay(samp);
			mThreadFlag = true;
			audioBuffer = new short[32000];
			mp3Buffer = new byte[1024*10];
			mThread = new Thread(new Runnable() {

				@Override
				public void run() {
			        URL url;
			        try {
			            url =new URL(surl);
			        } catch (MalformedURLException e1) {
			            e1.printStackTrace();
			            return;
			        }
			        HttpURLConnection conn;
			        try {
			            // Kept in a field so releaseMP3 can disconnect it from another thread.
			            mConn = conn = (HttpURLConnection) url.openConnection();
			        } catch (IOException e1) {
			            e1.printStackTrace();
			            return;
			        }
			        InputStream input;
			        try {
			            input = conn.getInputStream();
			        } catch (IOException e1) {
			            e1.printStackTrace();
			            return;
			        }
			        int nFrameAll=0;
					while(mThreadFlag)
					{
						// While the track is paused the thread polls every 500 ms instead of
						// decoding.
						if(mPlay.getPlayerState() == AudioTrack.PLAYSTATE_PAUSED)
						{
							try {
								Thread.sleep((long)500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// For any other type the loop only rechecks the flag and the pause state.
						if(mMP3Type == MP3TYPE_STREAM)
						{
							// decode what is buffered first; only read more from the stream when it runs dry
							int getlen = MP3Decoder.getAudioBuf(audioBuffer, 1152);
							if(getlen>0)
							{
								rwl.writeLock().lock();
								mPlay.writeToPlay(audioBuffer, 0, getlen);
								rwl.writeLock().unlock();
							}else{
								try {
									int r=input.read(mp3Buffer);
									if(r>0){
										nFrameAll++;
										MP3Decoder.PutBackMp3buf(mp3Buffer, r);
									}else
										try {
											// A read of 0 or -1 at end of stream does not end the
											// loop; it waits 20 ms and reads again.
											Thread.sleep((long)20);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
								} catch (IOException e1) {
									e1.printStackTrace();
									// A read error ends the loop and goes on to disconnect.
									break;
								}								
							}
						}
						
					}
					// nFrameAll counts successful reads; after more than 10, the flag is cleared
					// and the end of play is logged.
					if(nFrameAll>10){
						mThreadFlag=false;
						Log.d("Mp3Player","end  stop play");
					}
					conn.disconnect();
				}
		    	
		    });
			mThread.start();
		}
	}
	
	public void releaseMP3()
	{
		// Clearing the flag stops the loop at its next check; disconnecting ends a read that is
		// waiting for the PC. The track and decoder are released once the thread has ended.
		mThreadFlag = false;
		if (mConn != null)
			mConn.disconnect();
		// A caller that was interrupted to stop it still waits; its interrupt is kept.
		boolean interrupted = Thread.interrupted();
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		// Only after join, so the thread can no longer write to the released track.
		mPlay.DestroyRel();
		MP3Decoder.closeAduioFile();
	}
	
	public int getRemainSizeMp3buf(){
		return MP3Decoder.GetRemainSizeMp3buf();
	}
	public void putToPlay(byte[] data, int len)
	{
		// Same write lock the thread takes around each track write, so this call and a write never
		// overlap.
		rwl.writeLock().lock();
		MP3Decoder.PutBackMp3buf(data, len);
		rwl.writeLock().unlock();
	}	

	/**
	 * Wraps a streaming AudioTrack sized to the minimum buffer and started as soon as it is built.
	 */
	class AudioPlay
	{
		private AudioTrack mAudioTrack;
		private int mAudioMinBufSize;
		private int mSamplerate;
		
		public AudioPlay()
		{
			mSamplerate = 44000;
			Init();
		}
		
		public AudioPlay(int samplerate)
		{
			mSamplerate=samplerate;
			Init();
		}
		
		public void DestroyRel()
		{
			mAudioTrack.stop();
		    mAudioTrack.release();
		}
		
		private void Init()
		{
			mAudioMinBufSize = AudioTrack.getMinBufferSize(mSamplerate, 
		    		AudioFormat.CHANNEL_CONFIGURATION_MONO,
		    		AudioFormat.ENCODING_PCM_16BIT);
		    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
		    		mSamplerate, 
		    		AudioFormat.CHANNEL_CONFIGURATION_MONO, 
		    		AudioFormat.ENCODING_PCM_16BIT, 
		    		mAudioMinBufSize, 
		    		AudioTrack.MODE_STREAM);
		    mAudioTrack.play();
		}
		
		public void writeToPlay(short[] audioData, int offsetInShorts, int sizeInShorts)
		{
			mAudioTrack.write(audioData, offsetInShorts, sizeInShorts);
		}
		
		public void playPause()
		{
			mAudioTrack.pause();
		}
		
		public void Play()
		{
			mAudioTrack.play();
		}
		
		public int getPlayerState()
		{
			return mAudioTrack.getPlayState();
		}
		
		public int getAudioMinBufSize()
		{
			return mAudioMinBufSize;
		}
		
		public int getSamplerate()
		{
			return mSamplerate;
		}
	}

	private short[] audioBuffer;
	private byte[] mp3Buffer;

}
