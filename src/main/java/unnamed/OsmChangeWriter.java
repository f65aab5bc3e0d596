/*
 * Serialises a set of OSM elements as an osmChange XML document tied to one changeset id. The
 * constructor sorts the input into created, modified and deleted lists from each element's
 * visibility and modification flags, then orders each list by element type. writeChanges emits the
 * lists as create, modify and delete blocks through writeElement, which adds id, version and
 * changeset attributes, then coordinates, way node refs or relation members, then tags. All output
 * goes through inherited startElement/endElement pairs, so each start must be matched by an end
 * before the next sibling begins.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.OsmElement.ElementType;

public class OsmChangeWriter extends XmlWriter {
    /**
     * Written as the changeset attribute of every element, whatever the element's own data holds.
     */
    public final long changesetId;
    public final List created;
    public final List modified;
    public final List deleted;

    /**
     * Orders by type rank: node, way, relation. Comparing a way (2) with a node (1) gives 1, so
     * the node sorts first; an unranked type (0) sorts before all three.
     */
    public class AscendingTypeComparator implements Comparator {
        public AscendingTypeComparator() {
        }

        public int compareTypes(OsmElement first, OsmElement second) {
            return OsmChangeWriter.getTypeRank(first.getType()) - OsmChangeWriter.getTypeRank(second.getType());
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareTypes((OsmElement)first, (OsmElement)second);
        }
    }

    /**
     * Reverses the rank order, so relations come before ways and ways before nodes; an unranked
     * type (0) sorts last.
     */
    public class DescendingTypeComparator implements Comparator {
        public DescendingTypeComparator() {
        }

        public int compareTypes(OsmElement first, OsmElement second) {
            return OsmChangeWriter.getTypeRank(second.getType()) - OsmChangeWriter.getTypeRank(first.getType());
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareTypes((OsmElement)first, (OsmElement)second);
        }
    }

    public static int getTypeRank(ElementType n) {
        return computeTypeRank(n);
    }

    /**
     * Maps NODE to 1, WAY to 2, RELATION to 3 and any other type to 0. The comparators subtract
     * these small values, so no overflow can occur.
     */
    public static int computeTypeRank(ElementType n) {
        switch(n) {
            case NODE:
                return 1;
            case WAY:
                return 2;
            case RELATION:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Lowercases the enum name with a fixed locale, so NODE becomes "node" whatever the device
     * language is.
     */
    public static String getTypeName(ElementType n) {
        return n.toString().toLowerCase(Locale.UK);
    }

    public OsmChangeWriter(long changesetId, Iterable elements) {
        this.changesetId = changesetId;
        this.created = new ArrayList();
        this.modified = new ArrayList();
        this.deleted = new ArrayList();
        Iterator iterator = elements.iterator();

        while(iterator.hasNext()) {
            OsmElement element = (OsmElement)iterator.next();
            if (!element.isVisible() || !element.isModified()) {
                if (element.isVisible()) {
                    this.created.add(element);
                } else if (element.isModified()) {
                    this.deleted.add(element);
                } else if (element.isDeleted()) {
                    this.modified.add(element);
                }
            }
        }

        // Creations go smallest type first, so nodes precede the ways and relations that reference
        // them. Modifications and deletions go largest type first, so a relation or way is handled
        // before the nodes it uses. Collections.sort is stable, so input order is kept within one
        // type.
        Collections.sort(this.created, new AscendingTypeComparator());
        Collections.sort(this.modified, new DescendingTypeComparator());
        Collections.sort(this.deleted, new DescendingTypeComparator());
    }

    @Override
    public void writeChanges() throws IOException {
        // Blocks appear in create, modify, delete order, and a block whose list is empty is left
        // out; with all lists empty only a bare osmChange element is written.
        this.startElement("osmChange");
        if (!this.created.isEmpty()) {
            this.startElement("create");

            OsmElement element;
            // The loop's update clause writes the element fetched in the body, so each element is
            // written once, right after it is read.
            for(Iterator iterator = this.created.iterator(); iterator.hasNext(); this.writeElement(element)) {
                element = (OsmElement)iterator.next();
            }

            this.endElement();
        }

        if (!this.modified.isEmpty()) {
            this.startElement("modify");

            OsmElement element;
            for(Iterator iterator = this.modified.iterator(); iterator.hasNext(); this.writeElement(element)) {
                element = (OsmElement)iterator.next();
            }

            this.endElement();
        }

        if (!this.deleted.isEmpty()) {
            this.startElement("delete");
            Iterator iterator = this.deleted.iterator();

            while(iterator.hasNext()) {
                OsmElement element = (OsmElement)iterator.next();
                this.writeElement(element);
            }

            this.endElement();
        }

        this.endElement();
    }

    public final void writeElement(OsmElement element) throws IOException {
        // Attributes are written straight after the start tag and before any child element. Node
        // coordinates are attributes too, so writeNodeCoords runs before the child nd, member and
        // tag elements.
        this.startElement(getTypeName(element.getType()));
        this.writeAttributes(element);
        // The first matching type in this order wins; an element matching none gets only
        // attributes and tags.
        if (element instanceof PositionHolder) {
            this.writeNodeCoords((PositionHolder)element);
        } else if (element instanceof NodeContainer) {
            this.writeWayNodes((NodeContainer)element);
        } else if (element instanceof OsmRelation) {
            this.writeRelationMembers((OsmRelation)element);
        }

        this.writeTags(element.getTags());
        this.endElement();
    }

    public final void writeAttributes(OsmElement element) throws IOException {
        // version comes from the element itself, while changeset is this writer's id.
        this.writeLongAttribute("id", element.getId());
        this.writeIntAttribute("version", element.getVersion());
        this.writeLongAttribute("changeset", this.changesetId);
    }

    public final void writeNodeCoords(PositionHolder node) throws IOException {
        GeoPoint4 position = node.getPosition();
        this.writeDoubleAttribute("lat", position.getLatitude());
        this.writeDoubleAttribute("lon", position.getLongitude());
    }

    public final void writeRelationMembers(OsmRelation relation) throws IOException {
        Iterator iterator = relation.getMembers().iterator();

        while(iterator.hasNext()) {
            Role member = (Role)iterator.next();
            this.startElement("member");
            this.writeLongAttribute("ref", member.getId());
            // A member's type uses the same lowercase form as element tags, so WAY becomes "way".
            this.writeAttribute("type", getTypeName(member.getType()));
            this.writeAttribute("role", member.getName());
            this.endElement();
        }

    }

    /**
     * A null map writes no tag elements. Keys and values are cast to String, so the map must hold
     * strings only.
     */
    public final void writeTags(Map tags) throws IOException {
        if (tags != null) {
            Iterator iterator = tags.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                this.startElement("tag");
                this.writeAttribute("k", (String)entry.getKey());
                this.writeAttribute("v", (String)entry.getValue());
                this.endElement();
            }
        }

    }

    public final void writeWayNodes(NodeContainer way) throws IOException {
        Iterator iterator = way.getNodes().iterator();

        while(iterator.hasNext()) {
            // Node refs are written in list order, which in osmChange defines the way's node
            // sequence.
            Long nodeId = (Long)iterator.next();
            this.startElement("nd");
            this.writeLongAttribute("ref", nodeId);
            this.endElement();
        }

    }
}
