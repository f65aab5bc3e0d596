package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shape read from a .shp file that carries a measure value for each of its points
 * in addition to its parts and points.
 */
public abstract class MeasuredShape extends PolygonShape {
  public double mMin;
  public double mMax;

  /** The measure of each point of this shape */
  public double[] measures;
  
  /**
   * Reads the measure data of a shape from a .shp file and checks the record's
   * content length unless validation is skipped.
   * 
   * @param header - The record header structure for this shape.
   * @param record - The shape type read from the record.
   * @param file - The shape input file.
   * @param readerSettings - the reader settings
   * @exception java.io.IOException Throws I/O error when file reading problems occur.
   * @exception InvalidShapeException Thrown when the content length does not match.
   */
  public MeasuredShape(final RecordHeader header, final ShapeType record,
      final InputStream file, final ReaderSettings readerSettings) throws IOException, InvalidShapeException {
    super(header, record, file, readerSettings);
    // Does the content length of this record match its parts and points?
    if (!readerSettings.skipValidation()) {
      // Lengths count 16-bit words: each part index is 2 words, each point 12 words, plus 30 fixed
      // words. For example, 1 part and 3 points give 2 + 30 + 36 = 68.
      final int expectedLength = numParts * 4 / 2 + 30 + numPoints * 24 / 2;
      if (header.getContentLength() != expectedLength)
              throw new InvalidShapeException("Invalid "+getShapeName()+" shape header's content length. Expected "+
                            expectedLength+" 16-bit words (for "+numParts+" parts and "+numPoints+
                            " points) but found "+header.getContentLength()+". "+
                            ValidationPreferencesMessages.validationHint);
    }

    // These two doubles come before the per-point measures, in this order.
    mMin = BinaryReader.readDouble(file);
    mMax = BinaryReader.readDouble(file);
    // numPoints of zero gives an empty array.
    measures = new double[numPoints];
    for (int i=0; i<numPoints; i++)
      measures[i] = BinaryReader.readDouble(file);
  }

}
