/*
 * Value key built from a kind byte, a parts list, a two-level GeoPoint array and an optional head
 * point. equals and hashCode both ignore alignment, so keys that differ only there are equal and
 * hash alike.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import org.oscim.core.GeoPoint;

public class CompositeKey {

    public final byte kind;

    public final List parts;

    public final GeoPoint[][] cells;

    public final GeoPoint head;

    /**
     * Mutable and outside equality. It stays NONE when the four-argument constructor is used.
     */
    public Contour.Alignment alignment = Contour.Alignment.NONE;

    public CompositeKey(byte kind, List parts, GeoPoint[][] cells, GeoPoint head) {
        this.kind = kind;
        this.parts = parts;
        this.cells = cells;
        this.head = head;
    }

    public CompositeKey(byte kind, List parts, GeoPoint[][] cells, GeoPoint head, Contour.Alignment alignment) {
        this(kind, parts, cells, head);
        this.alignment = alignment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompositeKey)) {
            return false;
        }
        CompositeKey other = (CompositeKey) o;
        if (this.kind != other.kind) {
            return false;
        }
        if (!this.parts.equals(other.parts)) {
            return false;
        }
        // A null head equals only a null head; a non-null head is compared with GeoPoint.equals.
        if (this.head == null && other.head != null) {
            return false;
        }
        GeoPoint th = this.head;
        if (th != null && !th.equals(other.head)) {
            return false;
        }
        // Rows are compared element by element with GeoPoint.equals rather than by array identity.
        // A null cell in this key's grid throws NullPointerException.
        if (this.cells.length != other.cells.length) {
            return false;
        }
        int i = 0;
        while (true) {
            GeoPoint[][] cellArr = this.cells;
            if (i >= cellArr.length) {
                return true;
            }
            if (cellArr[i].length != other.cells[i].length) {
                return false;
            }
            int j = 0;
            while (true) {
                GeoPoint[][] cellArr2 = this.cells;
                if (j >= cellArr2[i].length) {
                    break;
                }
                if (!cellArr2[i][j].equals(other.cells[i][j])) {
                    return false;
                }
                j++;
            }
            i++;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, and deepHashCode makes element-equal grids hash alike.
        // Example: kind 2, parts hash 0 and grid hash 1 give ((2+31)*31+0)*31+1 = 31714. A
        // non-null head then adds its hash after one more multiply by 31.
        int hash = (((this.kind + 31) * 31) + this.parts.hashCode()) * 31 + Arrays.deepHashCode(this.cells);
        GeoPoint cell = this.head;
        return cell != null ? hash * 31 + cell.hashCode() : hash;
    }
}
