/*
 * Collects frames in one fixed-size byte array for readers. SetData and SetDataH append under the
 * object lock. The first GetData drains bytes in order and empties the buffer once all are read,
 * while GetData(userData) walks records with a per-reader cursor. clear() starts a new generation,
 * bumping m_bSeq and remembering the old size so a reader one generation behind can finish.
 */
package com.example.nnviewer;

import android.util.Log;

public class syncBuf {
	/**
	 * Size before the last clear(); bounds the old records a lagging reader may still read.
	 */
	int m_nLastUsed;
	public int BUFFER_SEND;
	public byte[] m_pBufSend;
	public int m_nBufSize, m_nBufPos;		//共享通信数据
	/**
	 * Bumped by each clear(); as a byte it wraps from 127 to -128.
	 */
	byte m_bSeq;							//序列号
	int m_nFrame;							//帧数记数
	syncBuf(int nmax)
	{
		BUFFER_SEND=nmax;
		m_pBufSend = new byte[BUFFER_SEND];
		m_nBufSize=m_nBufPos=0;
		m_bSeq=0;
		m_nFrame=0;
	}
	public void clear()
	{
		synchronized (this) {
			m_nLastUsed=m_nBufSize;
			m_nBufSize=m_nBufPos=0;
			m_bSeq++;
			m_nFrame=0;
		}
	}
	public boolean checkBuf(int nSize)
	{
		return (m_nBufSize+nSize<BUFFER_SEND);
	}
	public int SetData(byte[] pBuf,int nLen)
	{
		synchronized (this) {
			// Returns 0 when the frame does not fit, with nothing stored.
			if (m_nBufSize+nLen<BUFFER_SEND){
				System.arraycopy(pBuf, 0, m_pBufSend, m_nBufSize, nLen);
				m_nBufSize+=nLen;
				m_nFrame++;
			}else
				nLen=0;
			return nLen;
		}
	}
	public int SetData(byte[] pBuf,int nLen,int nPos)
	{
		synchronized (this) {
			if (m_nBufSize+nLen<=BUFFER_SEND){
				System.arraycopy(pBuf, nPos, m_pBufSend, m_nBufSize, nLen);
				m_nBufSize+=nLen;
				m_nFrame++;
			}else
				nLen=0;
			return nLen;
		}
	}
	public int SetDataH(byte[] pBuf1,int nLen1,byte[] pBuf2,int nLen2)
	{

		synchronized (this) {
			if (m_nBufSize+nLen1+nLen2<=BUFFER_SEND){
				System.arraycopy(pBuf1, 0, m_pBufSend, m_nBufSize, nLen1);
				m_nBufSize+=nLen1;
				System.arraycopy(pBuf2, 0, m_pBufSend, m_nBufSize, nLen2);
				m_nBufSize+=nLen2;
				m_nFrame++;
			}else
				nLen1=0;
			return nLen1;
		}
	}
	public int SetDataH(byte[] pBuf1,int nLen1,byte[] pBuf2,int nLen2,int nStart2)
	{

		synchronized (this) {
			if (m_nBufSize+nLen1+nLen2<=BUFFER_SEND){
				System.arraycopy(pBuf1, 0, m_pBufSend, m_nBufSize, nLen1);
				m_nBufSize+=nLen1;
				System.arraycopy(pBuf2, nStart2, m_pBufSend, m_nBufSize, nLen2);
				m_nBufSize+=nLen2;
				m_nFrame++;
			}else
				nLen1=nLen2=0;
			return nLen1+nLen2;
		}
	}
	public int GetData(byte[] pBuf,int nStart,int nMax)
	{
		synchronized (this) {
			int nLen=0;
			if (m_nBufSize>0){
				// Copies at most nMax bytes; e.g. with 300 left and nMax 256 it returns 256 and
				// leaves 44.
				nLen=m_nBufSize-m_nBufPos;
				if (nLen>nMax)
					nLen=nMax;
				System.arraycopy(m_pBufSend, m_nBufPos, pBuf, nStart, nLen);
				m_nBufPos+=nLen;
				if (m_nBufPos==m_nBufSize){
					m_nBufPos=0;
					m_nBufSize=0;
				}
			}
			return nLen;
		}
	}
	public int GetData(userData ud)
	{
		synchronized(this){
			int nLen=0;
			ud.bLost=false;
			if (ud.bSeq!=m_bSeq){		//共享数据为最近一个或两个请求序列
				if (Byte.valueOf((byte)(ud.bSeq+1))==m_bSeq){
					// Old records from m_nBufSize up are not yet overwritten, since new writes
					// start at 0.
					if (ud.nPos>=m_nBufSize && ud.nPos<m_nLastUsed){			//在上一个中正常请求
						// Record length is 4 header bytes plus a little-endian count at offsets 2
						// and 3: 0x10, 0x01 gives 16+4+256=276.
						nLen=(m_pBufSend[ud.nPos+2] &0xff)+4+((m_pBufSend[ud.nPos+3] &0xff)<<8);
						if (nLen>0){
                            System.arraycopy(m_pBufSend, ud.nPos, ud.buffer, ud.nTo, nLen);
							ud.nPos+=nLen;
						}
						return nLen;
					}else{
						// A cursor exactly at m_nLastUsed finished the old generation, so nothing
						// is lost.
						if (ud.nPos!=m_nLastUsed){
							Log.d("debug","---有丢包+"+(int)ud.bSeq+":"+(int)m_bSeq+" pos:"+ud.nPos+ " buf:"+m_nBufSize+" last:"+m_nLastUsed);
							ud.bLost=true;
						}
						ud.nPos=0;
						ud.bSeq=m_bSeq;
					}
				}else{
					Log.d("debug","---有丢包+"+(int)ud.bSeq+":"+(int)m_bSeq+" pos:"+ud.nPos+ " buf:"+m_nBufSize+" last:"+m_nLastUsed);
					ud.bLost=true;
					ud.nPos=0;
					ud.bSeq=m_bSeq;				//丢包(请求的不是最近两个包)
				}
			}
			if (ud.nPos<m_nBufSize){
				nLen=(m_pBufSend[ud.nPos+2] &0xff)+4+((m_pBufSend[ud.nPos+3] &0xff)<<8);
				if (nLen>0){
                    System.arraycopy(m_pBufSend, ud.nPos, ud.buffer, ud.nTo, nLen);
					ud.nPos+=nLen;
				}
			}
			return nLen;
		}
	}
}
