// Host stand-in for Play services wearable (not served): no watch is ever connected. DataMap, typed key/value data carried by a data item.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * There is no equals or hashCode here, so two maps with the same entries are equal only if they
 * are the same object, unlike Wear OS, whose DataMap compares entries.
 */
public class DataMap {
    private final Map<String, Object> map = new HashMap<>();

    private <T> T get(String key, Class<T> type, T defaultValue) {
        Object v = map.get(key);
        return type.isInstance(v) ? type.cast(v) : defaultValue;
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public void putAll(DataMap other) {
        map.putAll(other.map);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public String getString(String key) {
        return get(key, String.class, null);
    }

    public String getString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public int getInt(String key) {
        return get(key, Integer.class, 0);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public long getLong(String key) {
        return get(key, Long.class, 0L);
    }

    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    public double getDouble(String key) {
        return get(key, Double.class, 0.0);
    }

    public void putFloat(String key, float value) {
        map.put(key, value);
    }

    public float getFloat(String key) {
        return get(key, Float.class, 0f);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public boolean getBoolean(String key) {
        return get(key, Boolean.class, false);
    }

    public void putByteArray(String key, byte[] value) {
        map.put(key, value);
    }

    public byte[] getByteArray(String key) {
        return get(key, byte[].class, null);
    }

    public void putFloatArray(String key, float[] value) {
        map.put(key, value);
    }

    public float[] getFloatArray(String key) {
        return get(key, float[].class, null);
    }

    public void putLongArray(String key, long[] value) {
        map.put(key, value);
    }

    public long[] getLongArray(String key) {
        return get(key, long[].class, null);
    }

    public void putStringArray(String key, String[] value) {
        map.put(key, value);
    }

    public String[] getStringArray(String key) {
        return get(key, String[].class, null);
    }

    public void putIntegerArrayList(String key, java.util.ArrayList<Integer> value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public java.util.ArrayList<Integer> getIntegerArrayList(String key) {
        return get(key, java.util.ArrayList.class, null);
    }

    public void putStringArrayList(String key, java.util.ArrayList<String> value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public java.util.ArrayList<String> getStringArrayList(String key) {
        return get(key, java.util.ArrayList.class, null);
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    public Asset getAsset(String key) {
        return get(key, Asset.class, null);
    }

    public void putDataMap(String key, DataMap value) {
        map.put(key, value);
    }

    public DataMap getDataMap(String key) {
        return get(key, DataMap.class, null);
    }
}
