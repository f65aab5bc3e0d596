/*
 * Abstract record whose constructor first lets SessionHolder read its share of the stream. It then
 * reads two doubles as the origin X and Y, which the getters return.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class OriginRecord extends SessionHolder {
   public double originX;
   public double originY;

   public OriginRecord(final RecordHeader sessionConfig,
                       final ShapeType sessionState, final InputStream inputStream,
                       final ReaderSettings settings) throws IOException {
      super(sessionConfig, sessionState, inputStream,
              settings);
      // X is read before Y, so the stream must hold them in that order right after the
      // superclass's data.
      originX = BinaryReader.readDouble(inputStream);
      originY = BinaryReader.readDouble(inputStream);
   }

   public double getOriginX() {
      return originX;
   }

   public double getOriginY() {
      return originY;
   }
}
