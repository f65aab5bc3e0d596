/*
 * Decodes an LZW-compressed PDF stream into the output. decode reads Predictor and EarlyChange
 * from the decode parameters for this filter index. With a predictor of 1 or less, the LZW output
 * goes straight to the output stream. Otherwise it is buffered in memory and then passed through
 * TiffPredictor with the Colors, BitsPerComponent and Columns values. decodeLzw rebuilds the code
 * table with initialTable on each clear code and widens codes through codeBitLength as the table
 * grows.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LzwFilter
extends BaseFilter
{
	@Override
	public ConfigHolder decode(final InputStream input, final OutputStream output, final PdfDictionary parameters, final int filterIndex) {
		try {
			PdfDictionary decodeParams = BaseFilter.getDecodeParams(parameters, filterIndex);
			int predictor = -1;
			int earlyChange = 1;
			if (decodeParams != null) {
				predictor = decodeParams.getInt(PdfName.PREDICTOR, -1);
				earlyChange = decodeParams.getInt(PdfName.EARLY_CHANGE, 1);
				// Any EarlyChange value other than 0 or 1 falls back to the default 1.
				if (earlyChange != 0 && earlyChange != 1) {
					earlyChange = 1;
				}
			}
			// A predictor above 1 means decodeParams was non-null, since the predictor stays -1
			// otherwise.
			if (predictor > 1) {
				int colors = decodeParams.getInt(PdfName.COLORS, 1);
				if (colors > 32) {
					colors = 32;
				}
				final int bitsPerComponent = decodeParams.getInt(PdfName.BITS_PER_COMPONENT, 8);
				final int columns = decodeParams.getInt(PdfName.COLUMNS, 1);
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				decodeLzw(input, byteArrayOutputStream, earlyChange);
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
				TiffPredictor.applyPredictor(predictor, colors, bitsPerComponent, columns, byteArrayInputStream, output);
				output.flush();
				byteArrayOutputStream.reset();
				byteArrayInputStream.reset();
			}
			else {
				decodeLzw(input, output, earlyChange);
			}
			return new ConfigHolder(parameters);
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows I/O exceptions unchanged without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static void decodeLzw(final InputStream input, final OutputStream output, final int earlyChange) throws IOException
	{
		// Starts empty, so any code read before the first clear code 256 falls into the
		// invalid-code branch and throws.
		List<byte[]> table = new ArrayList<byte[]>();
		final BitReader bitReader = new BitReader(input);
	tableLoop:
		while (true) {
			// Continuing tableLoop after a clear code brings control back here, resetting the
			// width to 9 bits and forgetting the previous code.
			int nextBitCount = 9;
			long prevCode = -1L;
			try {
				while (true) {
					final long read = bitReader.readBits(nextBitCount);
					// 257 is the end-of-data code and ends decoding.
					if (read == 257L) {
						break;
					}
					if (read == 256L) {
						table = initialTable();
						continue tableLoop;
					}
					// For a known code, its bytes are written and the previous entry plus this
					// entry's first byte is added; for example, previous "A" and current "B" add
					// "AB".
					if (read < table.size()) {
						final byte[] newEntry = table.get((int)read);
						final byte firstByte = newEntry[0];
						output.write(newEntry);
						if (prevCode != -1L) {
							final byte[] oldEntry = table.get((int)prevCode);
							final byte[] longerEntry = Arrays.copyOf(oldEntry, oldEntry.length + 1);
							longerEntry[oldEntry.length] = firstByte;
							table.add(longerEntry);
						}
					}
					else {
						// A code equal to the table size is the entry being defined: the previous
						// entry plus its own first byte, so previous "AB" yields "ABA". Larger
						// codes, or this case with no previous code, are rejected.
						if (prevCode == -1L || read > table.size()) {
							throw new IOException("Invalid LZW code " + read + " for table of size " + table.size());
						}
						final byte[] previous = table.get((int)prevCode);
						final byte[] longerEntry2 = Arrays.copyOf(previous, previous.length + 1);
						longerEntry2[previous.length] = previous[0];
						output.write(longerEntry2);
						table.add(longerEntry2);
					}
					// The width follows the table size after this step. With earlyChange 1, codes
					// widen to 10 bits at size 511 instead of 512.
					nextBitCount = codeBitLength(table.size(), earlyChange);
					prevCode = read;
				}
			}
			catch (EOFException ex) {
				// A stream that ends without code 257 is accepted: the bytes written so far stay,
				// and only a warning is logged.
				Log.w("PdfBoxAndroid", "Premature EOF in LZW stream, EOD code missing");
			}
			output.flush();
			// The outer loop serves only as the restart target for clear codes; every exit from
			// the inner loop ends decoding here.
			return;
		}
	}

	/**
	 * Entries 0 to 255 are single bytes. Slots 256 and 257 are null placeholders for the clear and
	 * end codes, so new entries start at 258.
	 */
	public static List initialTable() {
		final List<byte[]> table = new ArrayList<>(4096);
		for (int i = 0; i < 256; ++i) {
			table.add(new byte[] { (byte)(i & 0xFF) });
		}
		table.add(null);
		table.add(null);
		return table;
	}

	/**
	 * For example, earlyChange 1 and size 1023 give 11 bits, while earlyChange 0 and the same size
	 * give 10.
	 */
	public static int codeBitLength(final int tableSize, final int earlyChange) {
		if (tableSize >= 2048 - earlyChange) {
			return 12;
		}
		if (tableSize >= 1024 - earlyChange) {
			return 11;
		}
		if (tableSize >= 512 - earlyChange) {
			return 10;
		}
		return 9;
	}
}
