package unnamed;

import java.util.List;

/**
 * Turns a vector-tile feature's tags (pairs of indexes into the layer's keys and values) into the
 * feature's user data.
 */
public interface ResultCodec {
    Object toMap(Long id, List keyIndexPairs, List keysList, List valuesList);
}
