/*
 * Converts a flat list of alternating key and value indices into an insertion-ordered map, taking
 * keys from keysList and values from ProtoValues.convert.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapResultCodec implements ResultCodec {

    public final boolean nullWhenEmpty;
    public final boolean hasKey;
    public final String keyName;


    public MapResultCodec() {
        this(false);
    }

    public MapResultCodec(boolean hasNoTags) {
        nullWhenEmpty = hasNoTags;
        // Both shown constructors set hasKey to false, so the id is never added and the null check
        // reduces to an empty-list test.
        hasKey = false;
        this.keyName = null;
    }


    @Override
    public Object toMap(Long id, List keyIndexPairs, List keysList, List valuesList) {
        // return null when there are no tags and no id to add
        if (nullWhenEmpty && (keyIndexPairs.size() < 1) && (!hasKey || id == null)) {
            return null;
        }
        Map<Object, Object> map = new LinkedHashMap<>((keyIndexPairs.size() + 1) / 2);
        // Stopping at size minus one drops a trailing odd index, so [0,1,2] yields only the pair
        // (0,1).
        int count = keyIndexPairs.size() - 1;
        for (int k = 0; k < count; k += 2) {
            int keyRef = (Integer) keyIndexPairs.get(k);
            int valueRef = (Integer) keyIndexPairs.get(k + 1);
            // discard invalid tag references
            if (keyRef < 0 || keyRef >= keysList.size()) continue;
            if (valueRef < 0 || valueRef >= valuesList.size()) continue;
            Object key = keysList.get(keyRef);
            VectorTileOuterClass.Tile.Value2 rawValue = (VectorTileOuterClass.Tile.Value2) valuesList.get(valueRef);
            map.put(key, ProtoValues.convert(rawValue));
        }
        if (hasKey) map.put(keyName, id);
        return map;
    }


}
