package unnamed;

/** Marks an object that stands for one window: two are equal when they stand for the same window. */
public interface WindowTokenProvider {
}
