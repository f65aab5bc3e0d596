package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that decode ints, floats and doubles from raw bytes and fill buffers from
 * streams.
 */
public abstract class ByteConverter {

	/**
	 * Parses an <code>int</code> from a <code>byte</code>-array.
	 * 
	 * @param input byte-array
	 * @param bigEndian true if big endian order, false if little endian
	 * @return parsed <code>int</code>
	 */
	public static int readInt(byte[] input, boolean bigEndian){
		// Only the first four bytes are read, so input needs at least four.
		if (bigEndian)
			return readIntBigEndian(input, 0);
		else
			return readIntLittleEndian(input, 0);
	}

	/**
	 * Parses a <code>float</code> from a <code>byte</code>-array.
	 * 
	 * @param input byte-array
	 * @param bigEndian true if big endian order, false if little endian
	 * @return parsed <code>float</code>
	 */
	public static float readFloat(byte[] input, boolean bigEndian){
		int intp;

		if (bigEndian)
			intp = readIntBigEndian(input, 0);
		else
			intp = readIntLittleEndian(input, 0);

		// The int's bits are reinterpreted as IEEE 754 float bits, not converted numerically.
		return Float.intBitsToFloat(intp);
	}

	/**
	 * Parses a <code>double</code> from a <code>byte</code>-array.
	 * 
	 * @param input byte-array
	 * @param bigEndian true if big endian order, false if little endian
	 * @return parsed <code>double</code>
	 */
	public static double readDouble(byte[] input, boolean bigEndian){
		long longp;
		int i1;// high 4 bytes
		int i2;// low 4 bytes

		if (bigEndian){
			i1 = readIntBigEndian(input, 0);
			i2 = readIntBigEndian(input, 4);
		}
		else{
			// In little endian order the low word comes first, so the high word is read from
			// offset 4.
			i1 = readIntLittleEndian(input, 4);
			i2 = readIntLittleEndian(input, 0);
		}
		// The low word is masked to 32 unsigned bits; without the mask, a negative int would
		// sign-extend over the high word.
		longp = ((long) i1) << 32 | (i2 & 4294967295L);

		return Double.longBitsToDouble(longp);
	}

	// -------------------------------------------------------------------

	/**
	 * Parses an <code>int</code> from 4 <code>byte</code>s in a specified offset using the
	 * BIG ENDIAN order.
	 * 
	 * @param input <code>byte</code>-array with the right sequence
	 * @param intpOffset offset where to start reading the <code>int</code>
	 * @return parsed <code>int</code>
	 */
	public static int readIntBigEndian(byte[] input, int intpOffset){
		// The top byte needs no mask, since shifting it by 24 pushes its sign bits out; the others
		// are masked. Bytes 0x12,0x34,0x56,0x78 give 0x12345678.
		return input[intpOffset]<<24 | (input[intpOffset+1]<<16 & 0x00FF0000)
		| (input[intpOffset+2]<<8 & 0x0000FF00) | (input[intpOffset + 3] & 0x000000FF);
	}

	/**
	 * Parses an <code>int</code> from 4 <code>byte</code>s in a specified offset using the
	 * LITTLE ENDIAN order.
	 * 
	 * @param input <code>byte</code>-array with the right sequence
	 * @param intpOffset offset where to start reading the <code>int</code>
	 * @return parsed <code>int</code>
	 */
	public static int readIntLittleEndian(byte[] input, int intpOffset){
		// Same with the order reversed: bytes 0x78,0x56,0x34,0x12 give 0x12345678.
		return input[intpOffset+3]<<24 | (input[intpOffset+2]<<16 & 0x00FF0000)
		| (input[intpOffset+1]<<8 & 0x0000FF00) | (input[intpOffset] & 0x000000FF);
	}

	/**
	 * Fills the given byte-buffer with data from the given InputStream. This methods tries to read exactly as
	 * much byte as fit into the given buffer. If the given InputStream stops delivering data before the given
	 * buffer is full, an Exception is thrown.
	 * <p />
	 * This method assumes that all of the requested data is readable from this stream.
	 *
	 * @param inputStream
	 *            An InputStream. All of its content should be readable.
	 * @param buffer
	 *            An initialized byte-buffer. Its length determines, how much data should be read from the
	 *            given InputStream.
	 * @throws IOException
	 *             Thrown if less bytes could be read from the given InputStream, then fill the given buffer.
	 */
	public static void readFully(InputStream inputStream, byte[] buffer) throws IOException {
		// Integer.MAX_VALUE lets each read ask for everything still missing.
		readFullyLimited(inputStream, buffer, Integer.MAX_VALUE);
	}

	/**
	 * Like {@link #readFully(InputStream, byte[])}, but reads at most maxBlockSize bytes (at least one) per
	 * call to the stream.
	 */
	public static void readFullyLimited(InputStream inputStream, byte[] buffer, int maxBlockSize) throws IOException {
		// An empty buffer returns at once. A maxBlockSize below 1 is treated as 1, so every read
		// asks for at least one byte.
		if (buffer == null) {
			throw new NullPointerException(
					"The byte buffer for reading from InputStream must not be null!");
		}

		// read until the buffer is fully filled
		for (int i = 0; i < buffer.length;) {
			// calculate the amount left to read
			int leftToRead = buffer.length - i;
			// limit the leftToRead by the maximum block size
			int readAmount = Math.min(leftToRead, Math.max(1, maxBlockSize));
			// read the next bit of data
			int bytesRead = inputStream.read(buffer, i, readAmount);

			// check if the stream ended early
			if (bytesRead < 0) {
				throw new IOException(String.format("Could only read %d of %d bytes, because the InputStream ended unexpectedly!", i, buffer.length));
			}

			// A read may return fewer bytes than asked, so the loop continues until the buffer is
			// full.
			i += bytesRead;
		}

	}

}
