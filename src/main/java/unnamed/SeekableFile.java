/*
 * Wraps a RandomAccessFile as a ByteOutput. Each seek, read and write goes straight through to the
 * file, and closure is tracked in a flag.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableFile implements ByteOutput, Closeable {

	public final RandomAccessFile file;
	/**
	 * Set only after file.close() returns, so a close that throws leaves it false.
	 */
	public boolean closed;
	/**
	 * The mode string goes straight to RandomAccessFile, which throws FileNotFoundException if the
	 * file cannot be opened that way.
	 */
	public SeekableFile(File f, String mode) throws FileNotFoundException {
		file = new RandomAccessFile(f, mode);
	}
	@Override
	public void seek(long position) throws IOException {
		file.seek(position);
	}
	@Override
	public void write(int b) throws IOException {
		file.write(b);	
	}
	@Override
	public int read() throws IOException {
		return file.read();
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}
	@Override
	public void close() throws IOException {
		file.close();
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public long length() {
		try {
			return file.length();
		} catch (IOException e) {
			// length() cannot declare IOException, so sneakyThrow rethrows the original
			// IOException unchanged and unwrapped.
			throw SeekableFile.<RuntimeException>sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
