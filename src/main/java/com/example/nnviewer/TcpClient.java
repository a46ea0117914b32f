/*
 * Runs one viewer connection to a screen-casting server on its own thread. run() connects, stages
 * a login frame, then polls the socket, rebuilding length-prefixed frames for onFrame and writing
 * outgoing frames taken from the parent's send buffer. Every frame starts with the 4-byte header
 * written by inc.sethead. Outgoing bytes wait in bwriteBuf with their count in nsend, so onFrame
 * can append requests there between writes. Status reaches the UI only through showMessage, which
 * sends m_nID as its second argument, so code sets m_nID just before calling it.
 */
package com.example.nnviewer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pribedex.jniutil.Mp3Player;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TcpClient extends Thread {
	String TAG = "nnviewer";
	/**
	 * nsend is the number of bytes in bwriteBuf waiting to be written; 0 means the next frame may
	 * be staged.
	 */
	int nsend = 0,mcrx=0,mcry=0;
	Socket client;
	String mip;
	int mport;
	MainActivity parent;
	boolean bRun;
	byte[] bwriteBuf;
	int mnDecFrame;
	int m_clientid;
	Handler myHandler;
	int m_nID;
	userData m_dataText;
	syncBuf m_sBufText;
	boolean mbmodify;
	private Mp3Player m_mp3;
	
	TcpClient(String strip, int nport, MainActivity par,Handler h,int nID)
	{
		mip = strip;
		mport = nport;
		parent = par;
		myHandler = h;
		m_nID = nID;
		bRun = true;
		bwriteBuf = new byte[20480];
		mnDecFrame = 0;
		m_sBufText = new syncBuf(10240);
		m_dataText = new userData();
		m_dataText.buffer = null;
		m_dataText.nSize = 0;
		m_dataText.nPos = 0;
		m_dataText.nTo = 0;
		m_dataText.bSeq = 0;
	}

	public void run() {
		boolean bSet = false;

		try {
			client = new Socket();
			
			client.connect(new InetSocketAddress(mip, mport));
		} catch (UnknownHostException e) {
			showMessage(2);
			bRun = false;
			return;
		} catch (IOException e) {
			showMessage(2);
			bRun = false;
			return;
		}
		
		// Asks for a 64000-byte receive buffer and retries with 32000 only if the first request
		// throws.
		try {
			client.setReceiveBufferSize(64000);
			bSet = true;
		} catch (SocketException e2) {
			e2.printStackTrace();
		}
		if( !bSet ) try {
			client.setReceiveBufferSize(32000);
		} catch (SocketException e2) {
			e2.printStackTrace();
		}
		mbmodify = false;
		m_nID = 0;
		showMessage(1);
		InputStream is = null;
		OutputStream os = null;
		try {
			client.setKeepAlive(true);
			client.setSoTimeout(2000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		try {
			is = client.getInputStream();
			os = client.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (is == null || os == null) {
			return;
		}
		// The login frame is only staged here; the first pass of the loop writes it.
		nsend = setLogin(bwriteBuf);
		// 65536+4 bytes fits the largest frame: a 16-bit payload length of at most 65535 plus the
		// 4-byte header.
		byte[] bRead = new byte[65536 + 4];
		int dataread = 0;
		int nLenToread = 0;
		int avLen;
		long tnoDataTime =0;
		// ud makes the send buffer's GetData write straight into bwriteBuf, where the write below
		// expects it.
		userData ud=new userData();
		ud.buffer=bwriteBuf;
		ud.nPos=0;
		ud.nSize=20480;
		ud.nTo = 0;
		ud.bSeq =0;
		// Reads only what available() reports, so a frame may arrive over several passes, with
		// dataread keeping progress between them.
		while (bRun) {
			if( isInterrupted() || !client.isConnected())
				break;
			try {
				avLen = is.available();
			} catch (IOException e1) {
				e1.printStackTrace();
				break;
			}
			int nAction=0;
			if( avLen>0 ){
				nAction=1;
				// A frame starts only once its whole header is available; bytes 2..3 give the
				// payload length, e.g. 28 'c' 8 0 means an 8-byte payload and a 12-byte frame.
				if (dataread == 0 && avLen >= 4) {
					try {
						is.read(bRead, 0, 4);
						dataread += 4;
						avLen -= 4;
						nLenToread = inc.byte2short(bRead, 2) + 4;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
				if (dataread >= 4) {
					int needRead = nLenToread - dataread;
					// Never reads past the current frame, so bytes of the next frame stay in the
					// stream for a later pass.
					if (needRead > avLen) {
						try {
							if (avLen > 0) {
								dataread += is.read(bRead, dataread, avLen);
							}
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					}else {
						try {
							dataread += is.read(bRead, dataread, needRead);
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
						
					}
					if (dataread == nLenToread) {
						onFrame(bRead, dataread);
						dataread = 0;
					}
				}
			}
			if( nsend==0 ){
				nsend = parent.m_sendBuf.GetData(ud);
				if( nsend==0 ){
					// With the queue empty and a progress view present, ud.bSeq is reported with
					// code 9 by borrowing m_nID and restoring it afterwards.
					if(parent.mProgress!=null){
						int n = m_nID ;
						m_nID = ud.bSeq ;
						showMessage(9);
						m_nID = n;
					}
				}
			}
			if( nsend>0 ){
				try {
					os.write(bwriteBuf, 0, nsend);
					nsend=0;
					nAction++;
				} catch (EOFException e) {
					Log.d(TAG, "---EOFException");
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
			}else if( nsend<0 ){
				Log.e("debug", ">>Errsize "+nsend);
			}
			// nAction counts reads and writes in this pass. After more than 3000 ms with neither,
			// an echo frame with an empty payload is queued, and an unfinished decode is closed
			// with OnEndFrame(-1,-1).
			if( nAction == 0 ){
				if( tnoDataTime==0 ){
					tnoDataTime = System.currentTimeMillis();
					continue;
				}
				long t1 = System.currentTimeMillis();
				if( (t1-tnoDataTime)>3000 ){
					tnoDataTime = t1;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					inc.sethead(bwriteBuf, 0, (char) inc.SERVER_ECHO, 0);
					nsend = 4;
					if(mbmodify ){
						mbmodify=false;
						parent.OnEndFrame(-1,-1);
					}
				}
			}else{
				tnoDataTime =0;
			}
		}
		parent.endDec();
		if(client!=null){
			try {
				client.close();
			} catch (EOFException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// bRun is still true only when the loop ended on its own, so only then is code 0 sent
			// with id 0; close() and the exit frame clear bRun first.
			if(bRun){
				m_nID = 0;
				showMessage(0);
			}
		}
		bRun = false;
		if(m_mp3!=null){
			m_mp3.releaseMP3();
			m_mp3=null;
		}
		Log.d(TAG, "-----end screen");
		return;
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, padding each byte to two
	 * digits, e.g. 0x0a becomes "0a".
	 */
	public static String md5(String string) {
	    byte[] hash;
	    try {
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash) {
	        if ((b & 0xFF) < 0x10)
	            hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }
	    return hex.toString();
	}
	public Boolean isServerClose(Socket socket){  
	    try{  
	        socket.sendUrgentData(0);//发送1个字节的紧急数据，默认情况下，服务器端没有开启紧急数据处理，不影响正常通信  
	        return false;  
	    }catch(Exception se){  
	        return true;  
	    }  
	}
	void showMessage(int n)
	{
		Message message = new Message();
		message.what = MainActivity.GUIUPDATEIDENTIFIER;
		message.arg1 = n;
		message.arg2 = m_nID;
		myHandler.sendMessage(message);
	}
	/**
	 * Payload is the 4-byte client id, the UTF-8 text and a NUL, so "hi" gives length 7 and a
	 * returned frame size of 11; returns 0 if encoding fails.
	 */
	int sendText(String str,byte [] bSet)
	{
		try {
			byte[] bname = str.getBytes("utf-8");
			int n =5+bname.length;
			inc.sethead(bSet, 0, inc.SEND_TEXT, n);
			inc.int2byte(bSet, 4, m_clientid);
			System.arraycopy(bname, 0, bSet, 8, bname.length);
			bSet[n+3] = 0;
			return n+4;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * With nt 0 the frame is header only; otherwise it carries the client id and the user name in
	 * the sendText layout.
	 */
	public int setAsk(byte [] bSet,int nt)
	{
		try {
			if(nt==0){
				inc.sethead(bSet, 0, inc.CTRL_ASKSPEEK, 0);
				return 4;
			}
			byte[] bname = parent.msName.getBytes("utf-8");
			int n =5+bname.length;
			inc.sethead(bSet, 0, inc.CTRL_ASKSPEEK, n);
			inc.int2byte(bSet, 4, m_clientid);
			System.arraycopy(bname, 0, bSet, 8, bname.length);
			bSet[n+3] = 0;
			return n+4;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Payload is the 4-byte app version, the UTF-8 name and a NUL; when a password is set, an
	 * underscore and an MD5 of the salted password are added to the name.
	 */
	int setLogin(byte[] bWrite) {
		String sName = parent.msName;
		if( !parent.msPwd.isEmpty())
			sName = sName + "_"+md5(parent.msPwd+"www.vendor.example");
		
		try {
			byte[] bname = sName.getBytes("utf-8");
			int n =5+bname.length;
			inc.sethead(bWrite, 0, inc.VIEW_LOGIN, n);
			inc.int2byte(bWrite, 4, MainActivity.m_version);
			System.arraycopy(bname, 0, bWrite, 8, bname.length);
			bWrite[n+3] = 0;
			return n+4;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Writes at nStart so the request follows bytes already pending; the header declares a 2-byte
	 * payload, so only the low two bytes of nFrame fall within the returned size nStart+6.
	 */
	int setTask(byte[] bWrite, int nStart, int nFrame) {
		inc.sethead(bWrite, nStart, inc.DOC_GETTASK, 2);
		inc.int2byte(bWrite, nStart + 4, nFrame);
		return nStart + 6;
	}

	int setCtrl(byte[] bWrite, int p1, int p2, int p3) {
		inc.sethead(bWrite, 0, inc.MT_STUDENTCONTROL, 12);
		inc.int2byte(bWrite, 4, p1);
		inc.int2byte(bWrite, 8, p2);
		inc.int2byte(bWrite, 12, p3);
		return 16;
	}
	/**
	 * Copies the next queued text frame into buf, up to nMax bytes, reusing m_dataText between
	 * calls.
	 */
	public int getText(byte[] buf, int nMax)
	{
		m_dataText.buffer = buf;
		m_dataText.nSize = nMax;
		return m_sBufText.GetData(m_dataText);
	}
	/**
	 * Dispatches on the type byte at offset 1; buffer is the reusable read array, so its contents
	 * are overwritten by the next frame.
	 */
	void onFrame(byte[] buffer, int nLen) {
		int px, py;
		int tp = buffer[1]&0xff;
		switch (tp) {
		// Exit frame: sends code 0 with id 1 and clears bRun so run() sends no second code 0.
		case inc.MT_EXITUSER:
			m_nID = 1;
			showMessage(0);
			bRun = false;
			break;
		case inc.VIEW_LOGIN:
			// The server-assigned id is kept for later frames and for the audio stream address,
			// and a task request is queued.
			m_clientid = inc.byte2int(buffer, 4);
			Log.d(TAG, "logined id:" + m_clientid);
			nsend = setTask(bwriteBuf, nsend, 0x19);
			showMessage(4);
			break;
		case inc.SEND_FILE:
		{
			int nt =  buffer[0]&0xff;
			parent.onFileData(buffer,nLen);
			// For a file frame whose first byte is 27, the same array is then rewritten as an
			// 8-byte "dtok" text frame and queued like received text.
			if (nt == 27) {
				inc.sethead(buffer, 0, inc.SEND_TEXT, 4);
				inc.copyString(buffer, 4, "dtok");
				m_sBufText.SetData(buffer, 8);
				showMessage(5);
			}
			break;
		}
		case inc.SEND_TEXT:
			if (nLen > 4) {
				// If the text buffer cannot take nLen more bytes, queued text is dropped so the
				// newest frame is kept.
				if (!m_sBufText.checkBuf(nLen))
					m_sBufText.clear();
				m_sBufText.SetData(buffer, nLen);
				showMessage(5);
			}
			break;
		case inc.MT_CASTDATA:
			px = inc.byte2short(buffer, 8);
			py = inc.byte2short(buffer, 10);
			parent.OnEndFrame(px, py);
			break;
		case inc.CTRL_ASKSPEEKRET:
			if (nLen > 4) {
				m_nID = 1;
				showMessage(6);
			} else {
				m_nID = 0;
				showMessage(6);
			}
			break;
		case inc.SCREEN_TYPE: {
			if( nLen>=10 ){
				int w = inc.byte2short(buffer, 8);
				int h = inc.byte2short(buffer, 12);
				int i =  buffer[28]&0x3f;
				parent.StartDecode(w,h);
				// Frames longer than 48 bytes also carry an audio sample rate at offset 52; any
				// earlier player is released before a new one starts.
				if( nLen>48 ){
					int nsampleRate = inc.byte2int(buffer, 52);
					if(m_mp3!=null){
						m_mp3.releaseMP3();
						m_mp3=null;
					}
					m_mp3 = createNetMp3(nsampleRate);
					if(m_mp3!=null){
						Log.d(TAG, "start audio:"+nLen+" :"+nsampleRate);
					}
				}
			}else{
				Log.d(TAG, "stoped:"+nLen);
			}
			break;
		}
		case inc.SCREEN_FRAME:
		case inc.MT_SCREENSPAN:
		{
			int ret = parent.DecFrame(buffer, nLen);
			int i = buffer[6]&0xff;
			// Frames whose first byte is 29 carry a cursor: x at 8 and y in the low 12 bits at 10,
			// packed as y<<16|x. For example, x 100 and y 200 give 13107300; code 8 is sent only
			// when the position changed.
			if ((buffer[0]&0xff) == 29) {
				int px2 = inc.byte2short(buffer, 8);
				int py2 = inc.byte2short(buffer, 10)&0xfff;
				if( mcrx!=px2||mcry!=py2){
					mcrx=px2;
					mcry=py2;
					m_nID=py2<<16|px2;
					showMessage(8); // cursor
				}
			}
			// A result of 1 marks a finished frame: every 16th one (16, 32, …) queues task 0x14,
			// and a player whose thread flag dropped is recreated at the same rate. Any other
			// result sets mbmodify for the idle check.
			if (ret == 1) {
				mbmodify= false;
				mnDecFrame++;
				if ((mnDecFrame &15)==0)
					nsend = setTask(bwriteBuf, nsend, 0x14);
				if(m_mp3!=null && !m_mp3.mThreadFlag){
					int nsamp = m_mp3.msamprate;
					m_mp3.releaseMP3();
					m_mp3=null;
					m_mp3=createNetMp3(nsamp);
				}
			} else{
				mbmodify= true;
			}
			break;
		}
		}
	}

	/**
	 * Runs on the caller's thread. It clears bRun, interrupts the thread and closes the socket to
	 * end the loop, then sleeps in 100 ms steps until run() returns.
	 */
	void close() {
		if( !bRun )
			return;
		bRun=false;
		interrupt();
		if(client!=null){
			try {
				client.close();
			} catch (EOFException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		while (isAlive()) {
			Log.d(TAG, ">> sleep tcp");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		try {
			client.close();
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(m_mp3!=null){
			m_mp3.releaseMP3();
			m_mp3=null;
		}
	}
	/**
	 * The address combines host, port, client id and current time; the player streams MP3 at the
	 * given sample rate.
	 */
	public Mp3Player createNetMp3(final int nsamples){

		String url = "http://"+mip+":"+mport+"/nncast.mp3?r="+m_clientid+"&t="+System.currentTimeMillis();
		return new Mp3Player(Mp3Player.MP3TYPE_STREAM,url,0,nsamples);
	}
}
