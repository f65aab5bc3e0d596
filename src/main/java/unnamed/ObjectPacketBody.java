/*
 * Holds one fixed-column text record, parsed from bytes or filled through its fields, and turns it
 * back into a line.
 */
package unnamed;

import java.io.Serializable;

public class ObjectPacketBody extends BaseRecord implements Serializable
{
    public Coordinate point;
    public String waypointName;
    public boolean selected;

    public ObjectPacketBody() {
        this.selected = true;
    }

    public Coordinate getPosition() {
        return point;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        // While raw is non-null it wins over the fields, so edits to the fields are not reflected
        // in the text.
        if (raw != null) {
            return new String(this.raw);
        }
        // %-9s pads the name to the nine columns the parser reads; '*' marks selected, '_' not
        // selected.
        return String.format(";%-9s%c%s%s", waypointName, selected ? '*' : '_', point.toString(), comment);
    }

    public ObjectPacketBody(byte[] buf) throws Exception {
        super(buf);
        int idx_coord;
        this.selected = true;
        // Bytes 1 to 9 hold the name and byte 10 the selection mark; buf needs at least 31 bytes,
        // or 37 in the wide form, or the reads below throw.
        this.waypointName = new String(buf, 1, 9).trim();
        this.selected = (buf[10] == '*');
        // A digit at byte 18 selects the wide form; the comment then starts at 37, after a
        // compressed position at 31.
        if ((int) buf[18] >= 48 && (int) buf[18] <= 57) {
            this.point = CoordinateParser.parseWideCoordinate(buf, 18);
            idx_coord = 37;
        } else {
            this.point = CoordinateParser.parseCoordinate(buf, 18);
            idx_coord = 31;
        }
        this.comment = new String(buf, idx_coord, buf.length - idx_coord, "UTF-8").trim();
    }
}
