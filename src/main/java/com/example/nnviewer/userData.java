/*
 * Per-reader cursor and target buffer advanced by syncBuf.GetData(userData).
 */
package com.example.nnviewer;

class userData{
	byte[] buffer;
	int nSize;
	int nPos,nTo;
	boolean bLost;
	byte bSeq;
}
