/*
 * Reads a PointM shapefile record. After the base record fields are read, it checks that the
 * header declares 14 16-bit words of content, unless validation is skipped, and then reads the
 * measure as a double.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PointMShape extends OriginRecord {
	public double measure;

	public PointMShape(RecordHeader originRecordHeader, ShapeType originRecordReader, InputStream is, ReaderSettings readerSettings) throws IOException, InvalidShapeException {
		super(originRecordHeader, originRecordReader, is, readerSettings);
		//validate length
		if (!readerSettings.skipValidation()) {
			// The 14 words equal 28 bytes: four for the shape type and eight each for X, Y and the
			// measure.
			if (config.getContentLength() != 14) {
				throw new InvalidShapeException("Invalid PointM shape header's content length. Expected 14 16-bit words but found " + config.getContentLength() + ". " + ValidationPreferencesMessages.validationHint);
			}
		}
		measure = BinaryReader.readDouble(is);
	}
}
