/*
 * Lets callers work with a map data file through one set of wrappers, whether it is read by the
 * newer parser (MapDataSource) or the legacy one (LegacyMapDataSource). ParserHandle opens the
 * file, picks the parser from the format version the file reports, and records that choice in the
 * shared static versionCache so a later open of the same name tries the matching parser first.
 * Each wrapper holds an object of one kind or the other and forwards calls to whichever is set,
 * throwing RuntimeException when neither is. Queries return lists of ItemWrapper, and newCursor
 * gives a NodeReader whose TreeNode hierarchy is built lazily and cached.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class ParserCache {

    // File name to the format version (2 or 3) it was last opened with
    public static final HashMap versionCache;

    public ParserCache() {

    }

    /**
     * Static accessor used by the open methods both to read the version to try first and to record
     * the version that worked.
     */
    public static HashMap getVersionCache() {
        return versionCache;
    }

    static {
        versionCache = new HashMap();
    }


    /**
     * Reads category nodes from one parser; each constructor sets just one of the two reader
     * fields and the other stays null.
     */
    public static class NodeReader {
        public LegacyElementProvider secondaryReader;
        public ElementProvider primaryReader;
        public TreeNode cachedNode;

        public NodeReader(MapDataSource dataSource) {
            this.primaryReader = dataSource.getMetadata();
        }

        public NodeReader(LegacyMapDataSource dataSource) {
            this.secondaryReader = dataSource.getElementProvider();
        }

        public TreeNode getChild(int arg) {
            TreeNode rootNode;

            // We return null in case we receive any exception.
            try {
                // The newer reader takes precedence; the legacy reader is used only when it is
                // null, and with neither set the resulting exception is caught too, giving null.
                ElementProvider secondaryProvider = this.primaryReader;

                if(secondaryProvider != null) {
                    rootNode = new TreeNode(secondaryProvider.getElementAt(arg));
                    return rootNode;
                } else {
                    rootNode = new TreeNode(this.secondaryReader.getElementAt(arg));
                    return rootNode;
                }
            } catch (Exception ex) {

            }

            return null;
        }

        public TreeNode getRoot() throws DecodeException {
            // The root is built on the first call and cached, so every later call returns the same
            // TreeNode instance.
            if (this.cachedNode == null) {
                ElementProvider result = this.primaryReader;

                if (result != null) {
                    this.cachedNode = new TreeNode(result.getElement());
                } else {
                    LegacyElementProvider provider = this.secondaryReader;

                    if (provider != null) {
                        this.cachedNode = new TreeNode(provider.getElement());
                    } else {
                        // Reached when the reader obtained from the data source was null.
                        throw new RuntimeException("wrong type!");
                    }
                }
            }

            return this.cachedNode;
        }
    }

    /**
     * Wraps one category node of either kind; children and parent wrappers are created on first
     * request and then cached.
     */
    public static class TreeNode {
        public LegacyTreeNode secondaryNode;
        public PoiCategory primaryNode;
        public Collection cachedChildren;
        public TreeNode cachedParent;

        public TreeNode(PoiCategory primaryNode) {
            this.primaryNode = primaryNode;
        }

        public TreeNode(LegacyTreeNode secondaryNode) {
            this.secondaryNode = secondaryNode;
        }

        /**
         * These static getters let TargetDispatcher.write hand the raw node of the matching kind
         * to a filter.
         */
        public static PoiCategory getPrimaryNode(TreeNode treeNode) {
            return treeNode.primaryNode;
        }

        public static LegacyTreeNode getSecondaryNode(TreeNode treeNode) {
            return treeNode.secondaryNode;
        }

        public Collection getChildren() {
            // Children of both underlying nodes are appended, primary first; with only one node
            // set, the list mirrors that node's children. The list is built once, so later changes
            // to the underlying node are not reflected.
            if(this.cachedChildren == null) {
                this.cachedChildren = new ArrayList();
                PoiCategory pNode = this.primaryNode;

                if(pNode != null) {
                    for (PoiCategory child : pNode.getChildren()) {
                        this.cachedChildren.add(new TreeNode(child));
                    }
                }

                LegacyTreeNode sNode = this.secondaryNode;

                if(sNode != null) {
                    for (LegacyTreeNode child : (Collection<LegacyTreeNode>) sNode.getChildren()) {
                        this.cachedChildren.add(new TreeNode(child));
                    }
                }
            }

            return this.cachedChildren;
        }

        public int getDepth() {
            PoiCategory primaryNode;
            primaryNode = this.primaryNode;

            // For a newer node this is its depth; for a legacy node the value comes from its getId
            // instead.
            if(primaryNode != null) {
                return primaryNode.getDepth();
            }

            return this.secondaryNode.getId();
        }

        public TreeNode getParent() {
            // The parent is cached only when one exists; for a root node both checks fail, nothing
            // is cached, and the null result is worked out again on each call.
            if(this.cachedParent == null) {
                PoiCategory primaryNode = this.primaryNode;

                if((primaryNode != null) && (primaryNode.getParent() != null)) {
                    this.cachedParent = new TreeNode(this.primaryNode.getParent());
                    return this.cachedParent;
                }

                LegacyTreeNode secondaryNode = this.secondaryNode;

                if((secondaryNode != null) && (secondaryNode.getParent() != null)) {
                    this.cachedParent = new TreeNode(this.secondaryNode.getParent());
                    return this.cachedParent;
                }
            }

            return this.cachedParent;
        }

        @Override
        public boolean equals(Object arg) {
            // Equality rests on getDepth alone, whatever the titles or node kinds: for example, a
            // newer node at depth 4 equals a legacy node whose id is 4.
            return (arg instanceof TreeNode) && (((TreeNode)arg).getDepth() == this.getDepth());
        }

        public String getTitle() {
            PoiCategory primaryNode = this.primaryNode;

            if(primaryNode != null) {
                return primaryNode.getTitle();
            }

            return this.secondaryNode.getTitle();
        }
    }

    /**
     * Wraps one map element returned by a query, of either element kind.
     */
    public static class ItemWrapper {
        public MapElement primaryElement;
        public LegacyMapElement secondaryElement;
        public TreeNode cachedItem;

        public ItemWrapper(Object element) {
            // An element of any other type leaves both fields null; the getters below then throw
            // RuntimeException and equals returns false.
            if(element instanceof MapElement) {
                this.primaryElement = (MapElement)element;
            } else if (element instanceof LegacyMapElement) {
                this.secondaryElement = (LegacyMapElement)element;
            }
        }

        /**
         * Wraps each element in iteration order into a new list; the elements' types are not
         * checked here, so an unsuitable element only fails when its wrapper's getters are used.
         */
        public static Collection wrapAll(Collection collection) {
            List wrappedList = new ArrayList(collection.size());

            for (Object object: collection) {
                wrappedList.add(new ItemWrapper(object));
            }

            return wrappedList;
        }

        public TreeNode getItem() {
            // The element's node is wrapped once and cached, so repeated calls return the same
            // TreeNode.
            if (this.cachedItem == null) {
                MapElement primaryElement = this.primaryElement;

                if (primaryElement != null) {
                    this.cachedItem = new TreeNode(primaryElement.getNode());
                } else {
                    LegacyMapElement secondaryElement = this.secondaryElement;

                    if (secondaryElement != null) {
                        this.cachedItem = new TreeNode(secondaryElement.getNode());
                    } else {
                        throw new RuntimeException("wrong type!");
                    }
                }
            }

            return this.cachedItem;
        }

        public double getX() {
            MapElement primaryElement = this.primaryElement;

            if(primaryElement != null) {
                // Coordinates come straight from the wrapped element, with no conversion between
                // the two kinds.
                return primaryElement.getX();
            } else {
                LegacyMapElement secondaryElement = this.secondaryElement;

                if(secondaryElement != null) {
                    return this.secondaryElement.getX();
                } else {
                    throw new RuntimeException("wrong type!");
                }
            }
        }

        public double getY() {


            MapElement primaryElement = this.primaryElement;

            if(primaryElement != null) {
                return primaryElement.getY();
            } else {
                LegacyMapElement secondaryElement = this.secondaryElement;

                if(secondaryElement != null) {
                    return this.secondaryElement.getY();
                } else {
                    throw new RuntimeException("wrong type!");
                }
            }
        }

        public String getLabel() {
            MapElement primaryElement = this.primaryElement;

            if (primaryElement != null) {
                return primaryElement.getLabel();
            } else {
                LegacyMapElement secondaryElement = this.secondaryElement;

                if(secondaryElement != null) {
                    return this.secondaryElement.getLabel();
                } else {
                    throw new RuntimeException("wrong type!");
                }
            }
        }

        @Override
        public boolean equals(Object arg) {
            if((arg instanceof ItemWrapper) == false) {
                return false;
            }

            MapElement primaryElement = this.primaryElement;

            // Only elements of the same kind can be equal: a newer element never equals a legacy
            // one, and a wrapper with neither field set is unequal even to itself.
            if((primaryElement != null) && (((ItemWrapper)arg).primaryElement != null)) {
                return primaryElement.equals(((ItemWrapper)arg).primaryElement);
            } else {
                LegacyMapElement secondaryElement = this.secondaryElement;

                if((secondaryElement != null) && (((ItemWrapper)arg).secondaryElement != null)) {
                    return secondaryElement.equals(((ItemWrapper)arg).secondaryElement);
                } else {
                    return false;
                }
            }
        }

        public String getAttribute(String key) {
            MapElement primaryElement;
            primaryElement = this.primaryElement;

            // Same precedence as the other getters: newer element first, then legacy, otherwise an
            // exception.
            if(primaryElement != null) {
                return primaryElement.getAttribute(key);
            }

            LegacyMapElement secondaryElement;
            secondaryElement = this.secondaryElement;

            if(secondaryElement != null) {
                return this.secondaryElement.getAttribute(key);
            } else {
                throw new RuntimeException("wrong type!");
            }
        }

        public Set<KeyValuePair> getNames() {
            MapElement primaryElement;
            primaryElement = this.primaryElement;

            if(primaryElement != null) {
                return primaryElement.getNames();
            }

            LegacyMapElement secondaryElement;
            secondaryElement = this.secondaryElement;

            if(secondaryElement != null) {
                return this.secondaryElement.getNames();
            } else {
                throw new RuntimeException("wrong type!");
            }
        }
    }

    public abstract static class ParserSelector {
        public ParserSelector() {

        }

        /** Opens the file with the parser that matches the version cached for its name.
         *
         * @param filename the file to open
         * @param mapdb not used
         * @return the parser handle, or null if the file could not be opened
         */
        public static ParserHandle get2(String filename, boolean mapdb) {
            HashMap parserCache;
            Integer version;

            // No entry or a cached 2 goes to openLatest, which tries the legacy parser first; any
            // other cached value goes to openWithVersionCheck.
            parserCache = ParserCache.getVersionCache();
            version = (Integer)parserCache.get(filename);

            if (version == null || version.intValue() == 2) {
                return ParserHandle.openLatest(filename) ;
            }

            return ParserHandle.openWithVersionCheck(filename);
        }
    }

    /**
     * Builds a default filter of the kind that matches the handle's parser, so query and
     * queryWithBounds can pass that filter to that parser.
     */
    public static class ParserBackedTarget extends TargetDispatcher {

        public ParserBackedTarget(ParserHandle parserHandle) {
            // For a handle with a newer parser only primaryTarget is set; otherwise only
            // secondaryTarget.
            if(ParserHandle.getV3Parser(parserHandle) != null) {
                this.primaryTarget = new DefaultFilter();
                return;
            }

            this.secondaryTarget = new DefaultLegacyFilter();
        }
    }

    /**
     * Holds one open parser of either kind plus the version number the file reported; close
     * releases whichever parser is held.
     */
    public static class ParserHandle {
        public MapDataSource v3Parser;
        public LegacyMapDataSource v2Parser;
        /**
         * The version read from the file itself, which can differ from the 2 or 3 stored in the
         * version cache.
         */
        public int version;

        public ParserHandle(MapDataSource ref, int version) {
            this.v3Parser = ref;
            this.version = version;
        }

        public ParserHandle(LegacyMapDataSource ref, int version) {
            this.v2Parser = ref;
            this.version = version;
        }

        public static MapDataSource getV3Parser(ParserHandle parserHandle) {
            return parserHandle.v3Parser;
        }

        // Opens the file with the version 3 parser; if the file version is below 3 the
        // version 2 parser is used instead. The version used is stored in the version cache.
        public static ParserHandle openWithVersionCheck(String filename) {
            try {
                MapDataSource mapDataSource = MapDataSourceFactory.create(filename, true);
                PoiFileInfo provider = mapDataSource.getProvider();

                // Example: a file reporting 2 is closed here and reopened with the legacy parser,
                // the cache gets 2 and the handle keeps 2; a file reporting 4 stays open with the
                // newer parser, the cache gets 3 and the handle keeps 4.
                if (provider.index <= 2) {
                    // The newer source is closed before the legacy parser opens the same file, so
                    // two readers are never open on it at once.
                    mapDataSource.close();
                    LegacyMapDataSource v2Parser = StreamFactory.create(filename, true);

                    ParserCache.getVersionCache().put(filename, Integer.valueOf(2));
                    return new ParserHandle(v2Parser, provider.index);
                }

                ParserCache.getVersionCache().put(filename, Integer.valueOf(3));
                return new ParserHandle(mapDataSource, provider.index);
            } catch (Exception exception) {
                return null;
            }
        }

        // Opens the file with the version 2 parser; if the file version is above 2 the
        // version 3 parser is used instead. The version used is stored in the version cache.
        public static ParserHandle openLatest(String filename) {
            try {
                LegacyMapDataSource v2Parser = StreamFactory.create(filename, true);
                SettingsSnapshot settingsSnapshot = v2Parser.getSettingsSnapshot();

                // A count above 2 means the file needs the newer parser: the legacy parser is
                // closed first, then the file is opened again.
                if (settingsSnapshot.count > 2) {
                    v2Parser.close();
                    MapDataSource mapDataSource;

                    try {
                        mapDataSource = MapDataSourceFactory.create(filename, true);
                    } catch (Exception exception) {
                        // If the newer parser cannot open the file, null is returned and the cache
                        // is not updated; the legacy parser has already been closed by this point.
                        return null;
                    }

                    ParserCache.getVersionCache().put(filename, Integer.valueOf(3));
                    // The handle keeps the count read from the file, while the cache records 3 so
                    // the next open of this name starts with the newer parser.
                    return new ParserHandle(mapDataSource, settingsSnapshot.count);
                }

                ParserCache.getVersionCache().put(filename, Integer.valueOf(2));
                return new ParserHandle(v2Parser, settingsSnapshot.count);
            } catch (Exception exception) {
                return null;
            }
        }

        public static ParserHandle open(String filename) {
            HashMap cache = ParserCache.getVersionCache();
            Integer version = (Integer) cache.get(filename);

            // Without a cache entry, or with version 2 cached, the version 2 parser is tried first.
            if (version == null || version.intValue() == 2) {
                return openLatest(filename);
            }

            // A cached 3 starts with the newer parser and falls back to the legacy one only when
            // the file reports 2 or below.
            return openWithVersionCheck(filename);
        }

        /**
         * Closes whichever parser this handle holds; the fields keep their references after
         * closing.
         */
        public void close() {
            MapDataSource v3Parser = this.v3Parser;

            if (v3Parser != null) {
                v3Parser.close();
            }

            LegacyMapDataSource v2Parser = this.v2Parser;

            if (v2Parser != null) {
                v2Parser.close();
            }
        }

        /**
         * Runs a feature query on whichever parser is set and wraps each result in an ItemWrapper.
         * The filter is b's target of the matching kind, or null when b is null. The last flag is
         * passed inverted (b2 ^ true is !b2), and b1 reaches only the newer parser.
         */
        public Collection query(GeoBoundingBox boundingbox3, ParserBackedTarget b, ArrayList tags, LatLonPoint geopoint5, int i, boolean b1, boolean b2) {
            MapDataSource v3;
            PoiCategoryFilter filter;

            v3 = this.v3Parser;

            if (v3 != null) {
                filter = null;

                if (b != null) {
                    filter = b.primaryTarget;
                }

                return ItemWrapper.wrapAll(v3.queryFeatures(boundingbox3, filter, tags, geopoint5, i, b1, b2 ^ true));
            }

            LegacyMapDataSource v2 = this.v2Parser;

            if (v2 != null) {
                LegacyFilter legacyFilter = null;

                if (b != null) {
                    legacyFilter = b.secondaryTarget;
                }

                return ItemWrapper.wrapAll(v2.queryFeatures(boundingbox3, legacyFilter, tags, geopoint5, i, b2 ^ true));
            }

            throw new RuntimeException("wrong type!");
        }

        /**
         * Same dispatch as query, but for tile queries and accepting any TargetDispatcher; a
         * dispatcher whose target of the matching kind is null passes a null filter.
         */
        public Collection queryWithBounds(LatLonPoint geopoint5, int i, TargetDispatcher b, List tags, LatLonPoint geopoint52, int i2, boolean b1, boolean b2) {
            MapDataSource v3;
            PoiCategoryFilter filter;

            v3 = this.v3Parser;

            if (v3 != null) {
                filter = null;

                if (b != null) {
                    filter = b.primaryTarget;
                }

                return ItemWrapper.wrapAll(v3.queryTiles(geopoint5, i, filter, tags, geopoint52, i2, b1, b2 ^ true));
            }

            LegacyMapDataSource v2 = this.v2Parser;

            if (v2 != null) {
                LegacyFilter legacyFilter = null;

                if (b != null) {
                    legacyFilter = b.secondaryTarget;
                }

                return ItemWrapper.wrapAll(v2.queryTiles(geopoint5, i, legacyFilter, tags, geopoint52, i2, b2 ^ true));
            }

            throw new RuntimeException("wrong type!");
        }

        /**
         * The cursor shares this handle's parser instead of opening the file again.
         */
        public NodeReader newCursor() {
            MapDataSource v3Parser = this.v3Parser;

            if(v3Parser != null) {
                return new NodeReader(v3Parser);
            }

            LegacyMapDataSource v2Parser = this.v2Parser;

            if(v2Parser != null) {
                return new NodeReader(v2Parser);
            } else {
                throw new RuntimeException("no possible!");
            }
        }
    }

    /**
     * Holds a filter of either kind; ParserBackedTarget sets one of them according to the parser
     * in use.
     */
    public static abstract class TargetDispatcher {
        public PoiCategoryFilter primaryTarget;
        public LegacyFilter secondaryTarget;

        public void write(TreeNode treeNode) {
            // The newer filter wins when both are set; it receives the node's newer part, and the
            // legacy filter receives the node's legacy part, so the node and the filter need to be
            // of the same kind.
            if(this.primaryTarget != null) {
                PoiCategoryFilter primaryTarget = this.primaryTarget;
                primaryTarget.write(TreeNode.getPrimaryNode(treeNode));
            } else if(this.secondaryTarget != null) {
                LegacyFilter secondaryTarget = this.secondaryTarget;
                secondaryTarget.write(TreeNode.getSecondaryNode(treeNode));
            } else {
                throw new RuntimeException("wrong type!");
            }
        }
    }
}
