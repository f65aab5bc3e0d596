/*
 * Holds alpha, red and green int components that can be copied from a DefaultBroadcaster,
 * compared, hashed and written out as three bytes. The inherited getValue and setValue read and
 * write only the red component.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class ColorValue extends ValueHolder {
        public int alpha;
        public int red;
        public int green;

        /**
         * Alpha starts at 255 and red at 0, and green keeps its default of 0.
         */
        public ColorValue() {
                this.alpha = 255;
                this.red = 0;
        }

        @Override
        public int getValue() {
                return this.red;
        }

        @Override
        public void setValue(final int size) {
                this.red = size;
        }

        public int getAlpha() {
                return this.alpha;
        }

        public int getGreen() {
                return this.green;
        }

        public void writeTo(final OutputStream outputStream) {
                try {
                        // OutputStream.write(int) keeps only the low 8 bits, so 300 is written as
                        // 44 and 256 as 0. Any reader must expect the order alpha, red, green.
                        outputStream.write(this.alpha);
                        outputStream.write(this.red);
                        outputStream.write(this.green);
                } catch (IOException ex) {
                        // The IOException is rethrown unchecked so callers need no throws clause,
                        // and the stream is not closed here.
                        throw new UncheckedIOException(ex);
                }
        }

        @Override
        public boolean equals(final Object o) {
                if (this == o) {
                        return true;
                }
                if (!(o instanceof ColorValue)) {
                        return false;
                }
                final ColorValue other = (ColorValue) o;
                if (this.alpha != other.alpha) {
                        return false;
                }
                if (this.red != other.red) {
                        return false;
                }
                return this.green == other.green;
        }

        @Override
        public int hashCode() {
                // Integer.hashCode is the value itself, so alpha 255, red 0 and green 0 hash to
                // ((47 + 255) * 31 + 0) * 19 + 0 = 177878.
                return ((47 + Integer.valueOf(this.alpha).hashCode()) * 31 + Integer.valueOf(this.red).hashCode()) * 19 + Integer.valueOf(this.green).hashCode();
        }

        public ColorValue(final DefaultBroadcaster broadcaster) {
                // Alpha is filled from the broadcaster's type code.
                this.alpha = broadcaster.getTypeCode();
                this.red = broadcaster.getRed();
                this.green = broadcaster.getGreen();
        }
}
