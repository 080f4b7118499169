/*
 * Wraps a SeekableInputStream to decode ISO 9660 fields in order: single bytes, big-endian
 * integers, space-padded strings and UTF-16BE names. Every byte read or skipped is added to
 * position. The both-endian readers skip the little-endian copy and build the value from the
 * big-endian copy. Once the source throws EOFException, atEnd makes read, readFully and seek fail
 * at once and makes hasMoreAt return false.
 */
package se.syrevio.iso;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import se.syrevio.core.image.SeekableInputStream;

/*
 * Reads ISO 9660 fields sequentially from a seekable stream and tracks the position.
 */
public class IsoDataReader
{
	private SeekableInputStream source;
	/**
	 * Bytes read or skipped since construction or the last seek; readPrimaryDescriptor uses it to
	 * reach a fixed offset inside a descriptor.
	 */
	private long position;
	private int length;
	
	/**
	 * Set only when the source throws EOFException inside read or readFully, and never cleared
	 * afterwards, not even by seek.
	 */
	private boolean atEnd = false;
	
	private CharsetDecoder nameDecoder;

	IsoDataReader(SeekableInputStream read, int length) {
		source = read;
		position = 0;
		this.length = length;
	}
	
	private int readUnsignedShort() throws IOException {
		// Combines two bytes with the high byte first, so 0x08 followed by 0x00 gives 2048.
		return (readUnsignedByte() << 8 | readUnsignedByte()) & 0xFFFF;
	}

	public byte readByte() throws IOException {
		position++;
		return (byte) source.read();
	}

	public int read(byte[] buffer, int off, int len) throws IOException 
	{
		if (atEnd) throw new EOFException("EOF");

		int br = 0;
		try {
			br = source.read(buffer, off, len);
		} catch(EOFException pe) {
			atEnd = true;
			throw pe;
		}

		if (br != -1) {
			position += br;
		}
		return br;
	}
	
	public String readString(int n) throws IOException
	{
		byte[] sbuf = new byte[n];
		readFully(sbuf, 0, sbuf.length);

		// A one-byte identifier of 0 or 1 is returned untrimmed, because trim would turn these
		// control characters into an empty string.
		if (n == 1 && (sbuf[0] == 0 || sbuf[0] == 1))
			return new String(sbuf);
		return new String(sbuf).trim();
	}

	public boolean hasMoreAt(long offset)
	{
		return !atEnd && source.canSeekTo(offset);
	}

	public int readUnsignedByte() throws IOException {
		position++;
		return source.read() & 0xff;
	}

	public String readUtf16String(int n) throws IOException {
		byte[] sbuf = new byte[n];
		readFully(sbuf, 0, sbuf.length);

		if (n == 1 && (sbuf[0] == 0 || sbuf[0] == 1))
			return new String(sbuf);

		if (nameDecoder == null)
			nameDecoder = Charset.forName("UTF-16BE").newDecoder();
		try {
			return nameDecoder.decode(ByteBuffer.wrap(sbuf)).toString().trim();
		} catch (CharacterCodingException e) {
			System.out.println("Failed to decode/encode filename!");
			e.printStackTrace();
			// When the bytes are not valid UTF-16BE, they are decoded with the platform default
			// charset and returned untrimmed.
			return new String(sbuf);
		}
	}


	public void seek(long offset) throws IOException {
		if (atEnd)
			throw new EOFException("Stream is at end.");

		source.seekTo(offset);
		position = offset;
	}


	public void readFully(byte[] buffer, int off, int len) throws IOException 
	{
		if (atEnd) throw new EOFException("EOF");
		
		int cPos = 0;
		// Loops because one read may return fewer bytes than asked for; a -1 ends the loop, and
		// the shortfall is reported after the partial count has been added to position.
		while (cPos < len) 
		{
			int br;
			try {
				br = source.read(buffer, off + cPos, len - cPos);
			} catch (EOFException pe) {
				atEnd = true;
				throw pe;
			}

			if (br == -1) break;
			cPos += br;  
		}

		position += cPos;

		if (cPos != len) throw new IOException("Failed to read fully from iso stream.");
	}


	public long readInt32() throws IOException {
		// The first byte is widened to long before the shift, so values at or above 0x80000000
		// stay positive; the bytes 00 00 08 00 give 2048.
		return ((long) readUnsignedByte() << 24) +
			(readUnsignedByte() << 16) +
			(readUnsignedByte() << 8) +
			(readUnsignedByte());
	}

	

	public long skipBytes(long n) throws IOException
	{
		long remaining = n;
		// Repeats because skip may move less than requested; a zero result stops the loop, so the
		// returned count can be smaller than n.
		do {
			long bskipped = source.skip(remaining);
			if (bskipped == 0)
				break;
			remaining -= bskipped;
		} while (remaining > 0);

		long skipped = n - remaining;
		position += skipped;
		return skipped;
	}


	public int readUint16Both() throws IOException
	{
		// The first two bytes are the little-endian copy and are skipped; for the bytes 00 08 08
		// 00 the big-endian copy yields 2048.
		skipBytes(2); //Big and little endian
		return readUnsignedShort();
	}


	public long readInt32Both() throws IOException
	{
		skipBytes(4); //Little and big endian.
		return readInt32();
	}


	public long skipTimestamp() throws IOException
	{
		// Consumes a 7-byte recording timestamp without decoding it; the return value is always 0.
		skipBytes(7);
		return 0;
	}


	public long getPosition() {
		return position;
	}
}
