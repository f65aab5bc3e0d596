/*
 * Reads a PointZ record: after the superclass constructor consumes its part of the stream, the
 * content length must be 18 16-bit words unless validation is skipped, else InvalidShapeException
 * is thrown, and then Z and M are read as doubles.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PointZShape extends OriginRecord {
	public double zCoord;
	public double mCoord;

	public PointZShape(RecordHeader record, ShapeType bbox, InputStream source, ReaderSettings settings) throws IOException, InvalidShapeException
	{
		super(record, bbox, source, settings);

		if(!settings.skipValidation() && config.getContentLength() != 18) {
			throw new InvalidShapeException("Invalid PointZ shape header\'s content length. Expected 18 16-bit words but found " + config.getContentLength() + ". " + ValidationPreferencesMessages.validationHint);
		} else {
			this.zCoord = BinaryReader.readDouble(source);
			this.mCoord = BinaryReader.readDouble(source);
		}
	}

}
