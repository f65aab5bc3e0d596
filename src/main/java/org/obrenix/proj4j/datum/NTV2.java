/*
 * Applies an NTV2 datum grid shift to a coordinate held in radians, reading the grid file on the
 * first shift. testHeader inspects a stream's header, while shift converts the coordinate to
 * degrees, lets the grid compute forward or inverse values, and adds them back to the source in
 * radians.
 */
package org.obrenix.proj4j.datum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.obrenix.proj4j.ProjCoordinate;

import unnamed.ByteConverter;
import unnamed.GridShift;
import unnamed.NTV2Grid;

public class NTV2 extends Grid {
	private static final double RTD = 180.0 / Math.PI;

	private final NTV2Grid file = new NTV2Grid();
	/**
	 * Cleared at the start of load, so the file is read at most once, even if reading fails.
	 */
	private boolean needLoad = true;


	public NTV2(String gridName) {
		this.gridName = gridName;
		this.format = "ntv2";
	}


	/**
	 * Consumes 16 bytes from the stream, whatever the result.
	 */
	public static boolean testHeader(InputStream stream) throws IOException {
		// Read the first 8 bytes
		byte[] buffer = new byte[8];
		ByteConverter.readFully(stream, buffer);

		String kw = new String(buffer, "UTF-8");
		if (!"NUM_OREC".equals(kw))
			return false;

		ByteConverter.readFully(stream, buffer);

		// The value after the keyword may be in either byte order, so 11 is tried big-endian
		// first, then little-endian.
		int intValue = ByteConverter.readIntBigEndian(buffer, 0);
		if (intValue == 11)
			return true;

		intValue = ByteConverter.readIntLittleEndian(buffer, 0);

		return intValue == 11;
	}

	public void load() {
		needLoad = false;
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(gridName));
			file.load(in, true);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public boolean shift(boolean forward, ProjCoordinate src, ProjCoordinate out) {
		if (needLoad) load();

		GridShift gs = new GridShift();

		// Radians -> degrees.
		gs.setLatitude(src.y * RTD);
		gs.setLongitude(src.x * RTD);

		try {
			if (forward)
				file.forward(gs);
			else
				file.inverse(gs);

		} catch (IOException e) {
			e.printStackTrace();
			// A failed grid lookup leaves out unchanged.
			return false;
		}

		if (out == null) out = src; // Shift in place if no output coordinate is provided.

		// Degrees -> radians.
		out.x = src.x + (gs.getLongitude() / RTD);
		out.y = src.y + (gs.getLatitude() / RTD);

		return true;
	}
}
