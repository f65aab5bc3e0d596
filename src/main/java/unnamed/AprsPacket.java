/*
 * Holds one packet-style entry: an uppercased name and type, a list of PathParser filters and an
 * optional symbol record, plus a label, listener and enabled flag that are set after construction.
 * toString renders these fields as the name, '>', the type, the comma-prefixed filters, ':' and
 * the symbol text.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class AprsPacket implements Serializable {
    public final String name;
    public final char symbolCode;
    public final String type;
    public ArrayList filters;
    public final BaseRecord symbol;
    public String label;
    public PacketType listener;
    public boolean enabled;

    public AprsPacket(String name, String type, ArrayList filters, BaseRecord symbol) {
        // Both name and type must be non-null because they are uppercased here.
        this.name = name.toUpperCase();
        this.type = type.toUpperCase();
        // Without filters, the list falls back to a single PathParser built from "TCPIP*", so
        // joinFilters has a list to walk.
        if (filters == null) {
            PathParser pp = new PathParser("TCPIP*");
            filters = new ArrayList();
            filters.add(pp);
        }

        this.filters = filters;
        this.symbol = symbol;
        if (symbol != null) {
            this.symbolCode = symbol.getSymbolCode();
        } else {
            // Without a symbol, the symbol code is a space character.
            this.symbolCode = (char)32;
        }

    }

    public BaseRecord getSymbol() {
        return this.symbol;
    }

    public String joinFilters() {
        StringBuilder filtersString = new StringBuilder();

        PathParser pp;
        // Each filter is appended with a leading comma, so two filters give ",A,B" and an empty
        // list gives "". This lets toString place the result straight after the type.
        for(Iterator iterator = this.filters.iterator(); iterator.hasNext(); filtersString.append("," + pp.toString())) {
            Object f = iterator.next();
            pp = (PathParser)f;
        }

        return filtersString.toString();
    }

    public String getName() {
        return this.name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public void setListener(PacketType listener) {
        this.listener = listener;
    }

    public String toString() {
        return this.name + ">" + this.type + this.joinFilters() + ":" + (this.symbol == null ? "" : this.symbol.toString());
    }
}
