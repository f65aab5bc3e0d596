package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shape holding a single point, read from a .shp file.
 */

public class PointShape extends OriginRecord {
  /**
   * Reads a point shape from a .shp file and checks the record's content length
   * unless validation is skipped.
   * 
   * @param header - The header structure that was parsed from the .shp file.
   * @param contentDimensions - The record header structure for this shape.
   * @param is - The shape input file.
   * @param readerSettings - the reader settings
   * @exception java.io.IOException Throws I/O error when file reading problems occur.
   * @exception InvalidShapeException Thrown when corrupt file noticed.
   */  
  public PointShape(final RecordHeader header, 
      final ShapeType contentDimensions,
      final InputStream is, 
      final ReaderSettings readerSettings) throws IOException, InvalidShapeException {  
    super(header, contentDimensions, is, readerSettings);     
    // Does the content length of this record match a single point?
    if (!readerSettings.skipValidation()) {
      // 10 words are 20 bytes: the shape type plus two doubles. This check runs only after the
      // superclass constructor has read the record.
      if (config.getContentLength() != 10)
        throw new InvalidShapeException("Invalid Point shape header's content length. Expected 10 16-bit words but found "+config.getContentLength()+". "+ValidationPreferencesMessages.validationHint);
    }
  }
}
