/*
 * Holds the message-type codes and the little-endian helpers that build and parse the 4-byte frame
 * header: byte 0 is MAGIC, byte 1 the type, bytes 2..3 the payload length. Encoders write the low
 * byte first and decoders rebuild values from the highest offset down, so each pair round-trips.
 */
package com.example.nnviewer;

import android.net.ParseException;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class inc {
	/**
	 * Types are compared against the unsigned byte at offset 1, so codes above 127 such as
	 * CTRL_ASKSPEEK still match after sethead casts them to byte.
	 */
	public static final char SEND_TEXT = 'f';
	public static final char CTRL_ASKSPEEK = 128;
	public static final char CTRL_ASKSPEEKRET = 129;
	public static final char DOC_GETTASK = 127;
	public static final char MAGIC = 28;

	public static final int MT_EXITUSER = 174;
	public static final int MT_SCREENSMALL = 171;
	public static final char MT_CASTDATA = 5;
	public static final int MT_SCREENSPAN = 172;
	public static final char MT_STUDENTCONTROL = 0x10;
	
	public static final char DT_KEYIMAGE = 'l';
	public static final char DT_IMAGE = 'd';
	public static final char SEND_FILE = 's';
	public static final char SEND_FILERET = 't';
	public static final char SEND_FILESTART='x';
	
	public static final char DT_MOUSE = 'e';
	public static final char SEND_AUDIO = 'g';
	public static final char SCREEN_TYPE = 'y';
	public static final char SCREEN_FRAME = 'z';
	public static final char VIEW_LOGIN = 'c';
	public static final int SERVER_ECHO = 177;

	/**
	 * Copies s.length() bytes of the encoded string and then a NUL, e.g. "dtok" fills pos..pos+3
	 * and puts 0 at pos+4.
	 */
	public static void copyString(byte[] buf, int pos, String s) {
		System.arraycopy(s.getBytes(), 0, buf, pos, s.length());
		buf[pos + s.length()] = 0;
	}
	/**
	 * Writes only the low 32 bits of t1, least significant byte first.
	 */
	public static void long2byte(byte[] buf, int pos, long t1) {
		buf[pos++] = (byte) (t1 & 255);
		buf[pos++] = (byte) (t1 >> 8 & 255);
		buf[pos++] = (byte) (t1 >> 16 & 255);
		buf[pos++] = (byte) (t1 >> 24 & 255);
	}
	public static void long2char(char[] buf, int pos, long t1) {
		buf[pos++] = (char) (t1 & 255);
		buf[pos++] = (char) (t1 >> 8 & 255);
		buf[pos++] = (char) (t1 >> 16 & 255);
		buf[pos++] = (char) (t1 >> 24 & 255);
	}
	public static void int2byte(byte[] buf, int pos, int t1) {
		buf[pos++] = (byte) (t1 & 255);
		buf[pos++] = (byte) (t1 >> 8 & 255);
		buf[pos++] = (byte) (t1 >> 16 & 255);
		buf[pos++] = (byte) (t1 >> 24 & 255);
	}

	public static void short2byte(byte[] buf, int pos, int t1) {
		buf[pos++] = (byte) (t1 & 255);
		buf[pos++] = (byte) (t1 >> 8 & 255);
	}

	public static void short2char(char[] buf, int pos, int t1) {
		buf[pos++] = (char) (t1 & 255);
		buf[pos++] = (char) (t1 >> 8 & 255);
	}
	/**
	 * Little-endian: bytes 01 02 03 04 give 0x04030201.
	 */
	public static int byte2int(byte[] buf, int pos) {
		int v1;
		int to = 0;
		for (int i = 3; i >= 0; i--) {
			v1 = buf[pos + i] & 255;
			to = (to << 8) | v1;
		}
		return to;
	}

	public static int byte2WORD(byte[] buf, int pos) {
		int v1;
		int to = 0;
		for (int i = 1; i >= 0; i--) {
			v1 = buf[pos + i] & 255;
			to = (to << 8) | v1;
		}
		return to;
	}
	public static long byte2long(byte[] buf, int pos) {
		long v1, to = 0;
		for (int i = 3; i >= 0; i--) {
			v1 = buf[pos + i] & 255;
			to = (to << 8) | v1;
		}
		return to;
	}
	/**
	 * Reads eight bytes, least significant first.
	 */
	public static long byte4long(byte[] buf, int pos) {
		long v1, to = 0;
		for (int i = 7; i >= 0; i--) {
			v1 = buf[pos + i] & 255;
			to = (to << 8) | v1;
		}
		return to;
	}
	public static long char2long(char[] buf, int pos) {
		long v1, to = 0;
		for (int i = 3; i >= 0; i--) {
			v1 = buf[pos + i] & 255;
			to = (to << 8) | v1;
		}
		return to;
	}
	public static int char2short(char[] buf, int pos) {
		int v1;
		int to = 0;
		for (int i = 1; i >= 0; i--) {
			v1 = buf[pos + i] & 255;
			to = (to << 8) | v1;
		}
		return to;
	}

	/**
	 * Unsigned 16-bit result from 0 to 65535, e.g. bytes FF 01 give 0x01FF, which is 511.
	 */
	public static int byte2short(byte[] buf, int pos) {
		int v1;
		int to = 0;
		for (int i = 1; i >= 0; i--) {
			v1 = buf[pos + i] & 255;
			to = (to << 8) | v1;
		}
		return to;
	}

	/**
	 * Lengths above 65535 keep only their low 16 bits; for example, type 'c' with length 9 gives
	 * bytes 28, 99, 9, 0.
	 */
	public static void sethead(byte[] pBuf, int pos, char type, long len) {
		pBuf[pos++] = MAGIC;
		pBuf[pos++] = (byte) type;
		pBuf[pos++] = (byte) (len & 255);
		pBuf[pos++] = (byte) (len >> 8 & 255);
	}

	public static void setREGETPORT(byte[] pBuf, int pos, long nPort, long dst) {
		long2byte(pBuf, pos, nPort);
		long2byte(pBuf, pos + 4, dst);
	}

	public static void setInt2(byte[] pBuf, int pos, int nData) {
		pBuf[pos++] = (byte) (nData & 255);
		pBuf[pos++] = (byte) (nData >> 8 & 255);
	}
	
	/**
	 * Treats d as days since 1899-12-30, with the fraction as time of day, e.g. 2.25 gives
	 * 1900-01-01 06:00:00 in the default time zone.
	 */
	public static String double2Date(Double d){
		
		String t="";
		try {
			Calendar base = Calendar.getInstance();
			SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			base.set(Calendar.YEAR, 1899);
			base.set(Calendar.MONTH, 12 - 1); // 这里需要注意的是，0表示一月
			base.set(Calendar.DAY_OF_MONTH, 30);
			base.set(Calendar.HOUR_OF_DAY, 0);
			base.set(Calendar.MINUTE, 0);
			base.set(Calendar.SECOND, 0);
			base.set(Calendar.MILLISECOND, 0);
			base.add(Calendar.DAY_OF_MONTH, d.intValue());
			d = d % 1 ;
			d = d*24*60*60*1000;
			base.add(Calendar.MILLISECOND, (int) (d*1));
			t = outFormat.format(base.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
}
