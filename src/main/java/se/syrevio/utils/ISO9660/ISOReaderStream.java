/*
 * Wraps a seekable input stream to decode ISO 9660 fields: single bytes, big-endian 16- and 32-bit
 * integers, both-endian pairs, padded strings and UTF-16BE Joliet names. currentPosition counts
 * bytes consumed since construction or the last seek. If the underlying stream throws EOFException
 * during a block read, an end flag is set; after that, seeks and block reads fail and canSeekTo
 * returns false.
 */
package se.syrevio.utils.ISO9660;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import se.syrevio.utils.io.SeekableInputStream;

public class ISOReaderStream {
	
	private SeekableInputStream in;
	private long currentPosition;
	private int logicalSectorSize;
	private boolean isEOF = false;
	private CharsetDecoder jolietDecoder;
	
	public ISOReaderStream( SeekableInputStream streamToWrap, int sectorSize ) {
		in = streamToWrap;
		currentPosition = 0;
		logicalSectorSize = sectorSize;
	}
	
	/**
	 * Advances the position and casts whatever read returns, so end of stream yields -1 as a byte
	 * instead of an exception; readUnsignedByte throws in that case.
	 */
	public byte readByte() throws IOException {
		currentPosition++;
		return (byte) in.read();
	}
	
	public boolean canSeekTo(long pos) {
		return !isEOF && in.canSeekTo(pos);
	}
	
	/**
	 * Converts a sector and an in-sector offset to a byte position, e.g. sector 16 with 2048-byte
	 * sectors and offset 0 gives 32768.
	 */
	public boolean canSeekTo(long sector, long offset) {
		return canSeekTo(logicalSectorSize * sector + offset);
	}
	
	public void seek(long pos) throws IOException {
		if (isEOF)
			throw new EOFException("Stream is at end.");
		in.seek(pos);
		currentPosition = pos;
	}
	
	public int readUnsignedByte() throws IOException {
		currentPosition++;
		int b = in.read();
		if (b == -1)
			throw new EOFException("Unexpected end of image.");
		return b;
	}
	
	public int readUint16() throws IOException {
		int b1 = readUnsignedByte();
		int b2 = readUnsignedByte();
		return (b1<<8 | b2)&0xffff;
	}
	
	public long readUInt32() throws IOException {
		int b1 = readUnsignedByte();
		int b2 = readUnsignedByte();
		int b3 = readUnsignedByte();
		int b4 = readUnsignedByte();
		
		// Combines four bytes, most significant first; the mask keeps the result an unsigned
		// 32-bit value, so bytes FF FF FF FF give 4294967295 rather than -1.
		return (b1<<24 | (b2<<16)+(b3<<8)+b4) & ((1L<<32)-1) ;
	}
	
	/**
	 * trim() drops every char at or below a space, so a one-byte name of 0 or 1 (the current and
	 * parent directory identifiers) is kept untrimmed; other names lose their padding.
	 */
	public String readString(int length) throws IOException {
		byte[] tmpBuffer = new byte[length];
		readFully(tmpBuffer, 0, tmpBuffer.length);
		//TODO: Possibly need to handle Joliet encoding here.
		return (length == 1 && (tmpBuffer[0] == 0 || tmpBuffer[0] == 1)) ? new String(tmpBuffer) : new String(tmpBuffer).trim();
	}
	
	public String readJolietString(int length) throws IOException {
		byte[] tmpBuffer = new byte[length];
		String s;
		readFully(tmpBuffer, 0, tmpBuffer.length);
		if (length == 1 && (tmpBuffer[0] == 0 || tmpBuffer[0] == 1)) {
			s = new String(tmpBuffer);
		} else {
		
			// The decoder is created for the first Joliet name and reused; if decoding fails, the
			// bytes are turned into a String with the platform default charset.
			if (jolietDecoder == null) {
				jolietDecoder = Charset.forName("UTF-16BE").newDecoder();
			}
			CharBuffer decodedString;
			try {
				decodedString = jolietDecoder.decode(ByteBuffer.wrap(tmpBuffer));
				s = decodedString.toString().trim();
			} catch (CharacterCodingException e) {
				System.out.println("Failed to decode/encode filename!");
				e.printStackTrace();
				s = new String(tmpBuffer);
			}
		
		}
		return s;
	}
	
	/**
	 * Both-endian fields store the little-endian copy first; skipping it and reading the
	 * big-endian copy gives the value, e.g. 00 08 08 00 yields 2048.
	 */
	public int readBothEndianW() throws IOException {
		skipBytes(2);
		return readUint16();
	}
	
	public long readBothEndianDW() throws IOException{
		skipBytes(4);
		return readUInt32();
	}
	
	/**
	 * Loops because skip may cover fewer bytes than asked; a zero result stops it early, and only
	 * the bytes actually skipped are added to the position and returned.
	 */
	public long skipBytes(long n) throws IOException {
		long skipped;
		long leftToSkip = n;
		do {
			skipped = in.skip(leftToSkip);
			if (skipped == 0) {
				break;
			} else {
				leftToSkip -= skipped;
			}
		} while (leftToSkip > 0);
		currentPosition += (n-leftToSkip);
		return n-leftToSkip;
	}
	
	/**
	 * Consumes the 7-byte recording time field and always returns 0.
	 */
	public long readDirectoryEntryTime() throws IOException {
		skipBytes(7);//TODO: Actually read and decode the date.
		return 0;
	}
	
	public int read(byte[] b, int off, int n) throws IOException {
		if (isEOF)
			throw new EOFException("EOF");
			
		int result = 0;
		try {
			result = in.read(b, off, n);
		} catch (EOFException e) {
			isEOF = true;
			throw e;
		}
		if (result != -1) {
			currentPosition += result;
		}
		return result;
	}
	
	/**
	 * Keeps reading until n bytes arrive; -1 ends early, the partial count still advances the
	 * position, and the short read then throws IOException.
	 */
	public void readFully(byte[] b, int off, int n) throws IOException {
		if (isEOF)
			throw new EOFException("EOF");
			
		int totalRead = 0;
		while (totalRead < n) {
			int read;
			try {
				read = in.read(b, off + totalRead, n-totalRead);
			} catch (EOFException e) {
				isEOF = true;
				throw e;
			}
			if (read == -1) {
				break;
			}
			totalRead += read;
		}
		currentPosition += totalRead;
		if (totalRead != n) throw new IOException("Failed to read fully from iso stream.");
	}
	
	public void close() throws IOException {
		in.close();
	}

	/**
	 * @return the currentPosition
	 */
	public long getCurrentPosition() {
		return currentPosition;
	}
}
