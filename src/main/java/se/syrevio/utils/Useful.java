/*
 * Static helpers for console warnings, byte array comparison and zero checks, hex dumps, stream
 * reads, case-insensitive suffix tests, BCD decoding and stripping a file name's extension.
 */
package se.syrevio.utils;

import java.io.IOException;
import java.io.InputStream;

public class Useful {

	public static void Warn(String message) {
		System.out.println(message);
	}

	/**
	 * Compares only the first len bytes; if either array is shorter than len, it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean compareBytes(byte[] b1, byte[] b2, int len) {
		for (int i = 0; i < len; i++)
			if (b1[i] != b2[i])
				return false;
		
		return true;
	}

	public static boolean compareBytes(byte[] b1, int off1, byte[] b2, int off2, int len) {
		for (int i = 0; i < len; i++)
			if (b1[off1 + i] != b2[off2 + i])
				return false;
		
		return true;
	}

	/**
	 * On interrupt, restores the thread's interrupt flag so callers can still see it.
	 */
	public static void sleep(int sec) {
		try {
			Thread.sleep(sec*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	public static boolean checkZero(byte[] b, int len) {
		for (int i = 0; i < len; i++) 
			if (b[i] != 0)
				return false;
		
		return true;
	}

	/**
	 * Prints each byte as two hex digits in brackets, such as [0a][ff].
	 */
	public static void dumpBytes(String id, byte[] b) {
		System.out.println(id + ":");
		for (int i = 0; i < b.length; i++) 
		    System.out.printf("[%02x]", b[i]);
		
		System.out.printf("\n");
	}

	/**
	 * Reads repeatedly until the buffer is full or read returns -1; returns true only when the
	 * whole buffer was filled.
	 */
	public static boolean readFully(InputStream s, byte[] b) throws IOException {
		int totalRead = 0;
		int lastRead = 0;
		
		while (lastRead != -1 && totalRead < b.length) {
			lastRead = s.read(b, totalRead, b.length - totalRead);
			totalRead += lastRead;
		}
		
		return totalRead == b.length;
	}

	public static boolean iEndsWith(String originalString, String compareWith) {
		return originalString.toLowerCase().endsWith(compareWith.toLowerCase());
	}

	/**
	 * An empty list gives false; the loop stops at the first match.
	 */
	public static boolean iEndsWithOneOf(String originalString, String[] compareWithList) {
		boolean rv = false;
		
		String o = originalString.toLowerCase();
		
		for (String l : compareWithList) {
			String c = l.toLowerCase(); 
			if (o.endsWith(c)) {
				rv = true;
				break;
			}
		}
		
		return rv;
	}

	/**
	 * Decodes one packed BCD byte, with the high nibble as tens: 0x42 gives 42.
	 */
	public static int BCDToInt(byte bcd) {
		int d1 = (bcd >> 4) & 0xf;
		int d2 = bcd & 0xf;
		return (d1 * 10) + d2;
	}

	/**
	 * Strips everything from the last dot onward: "disc.iso" becomes "disc" and "a.b.c" becomes
	 * "a.b"; a name without a dot is returned unchanged.
	 */
	public static String getBaseName(String name) {
		if (name == null) {
			return null;
		} 
				
		int lastDot = name.lastIndexOf(".");
		
		if (lastDot != -1) {
			name = name.substring(0, lastDot);
		}
		
		return name;
	}

}
