/*
 * Immutable cursor into a tree of ChildNode routes. Each cursor holds an optional node, its depth
 * and a shared NodeParent whose factory builds new routes. Builder.build yields an empty root at
 * depth 0. extend and extendWith return a new QueryNode one level deeper and leave the current one
 * unchanged. The iterate methods walk the present node through FilteredTraversal with a predicate
 * over ItemHolder entries.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public final class QueryNode {

  public final Optional<? extends ChildNode> node;
  public final int depth;
  public final NodeParent context;

  public QueryNode(Optional<? extends ChildNode> node, int depth, NodeParent context)
  {
    this.node = node;
    this.depth = depth;
    this.context = context;
  }

  public QueryNode(ChildNode node, int depth, NodeParent context)
  {
    this(Optional.of(node), depth, context);
  }

  public static QueryNode createRoot()
  {
    return new Builder().build();
  }


  public static final Predicate<ItemHolder> ACCEPT_ALL = new Predicate<ItemHolder>() {
    @Override
    public boolean test(ItemHolder entry) { return true; }
  };

  /**
   * Accepts an entry exactly when entry.offer(metric) returns true.
   */
  public static Predicate<ItemHolder> matching(DistanceMetric metric)
  {
    return new Predicate<ItemHolder>() {
      @Override
      public boolean test(final ItemHolder entry) {
        return entry.offer(metric);
      }
    };
  }

  /**
   * With a node present, its children are filtered by the item: a single match is kept as is,
   * while zero or several matches are wrapped in a route sequence. Without a node, a route tree
   * holding just the item is created.
   */
  public QueryNode extend(IndexEntry item)
  {
    if (node.isPresent()) {
      ChildNode extended;
      List<? extends ChildNode> children = node.get().filterChildren(item);
      if (children.size() == 1) {
        extended = children.get(0);
      }
      else {
        extended = context.getFactory().createRouteSequence(children, context);
      }
      return new QueryNode(extended, depth + 1, context);
    }
    else {
      ChildNode extended = context.getFactory().createRouteTree(ArrayLists.newArrayList(item), context);
      return new QueryNode(extended, depth + 1, context);
    }
  }

  public QueryNode extendWith(Object payload, ItemHolder range)
  {
    return extend(context.getFactory().createRouteResult(payload, range));
  }




  public Iterable iterateAll() {
    return iterate(ACCEPT_ALL);
  }

  public Iterable iterateFor(DistanceMetric range)
  {
    return iterateMatching(range);
  }

  public Iterable iterateMatching(DistanceMetric metric)
  {
    return iterate(matching(metric));
  }



  /**
   * An empty cursor yields an empty iterable instead of traversing anything.
   */
  public Iterable iterate(Predicate<ItemHolder> filter)
  {
    if (node.isPresent()) {
      return FilteredTraversal.filter(node.get(), filter);
    }
    else {
      return (Iterable)Collections.emptyList();
    }
  }

  public static class Builder {
    public Optional<Integer> maxSize = Optional.empty();
    public Optional<Integer> minSize = Optional.empty();
    public EntryBuilder cacheFactory = new ClusterSplitter();
    public ParserFactory memoryCache = new TreeParserFactory();
    public boolean sizeKnown = false;
    public NodeFactory keyFactory = EngineFactory.getInstance();
    public double loadFactor = 0.7;

    public Builder() {
    }

    public QueryNode build() {
      fillDefaults();

      // Both sizes are present here because fillDefaults ran first; get() would throw on an empty
      // Optional otherwise.
      NodeParent context = new NodeParent(minSize.get(), maxSize.get(), memoryCache, cacheFactory, keyFactory);
      Optional<ChildNode> chaindNode = Optional.empty();
      return new QueryNode(chaindNode, 0, context);
    }

    /**
     * maxSize defaults to 4 whether or not sizeKnown is set. minSize defaults to round(maxSize *
     * 0.4), so a maxSize of 4 gives round(1.6) = 2.
     */
    public final void fillDefaults() {
      if (!maxSize.isPresent()) {
        if (sizeKnown) {
          maxSize = Optional.of(4);
        }
        else {
          maxSize = Optional.of(4);
        }
      }
      if (!minSize.isPresent()) {
        minSize = Optional.of((int)Math.round((maxSize.get() * 0.4)));
      }

    }
  }
}
