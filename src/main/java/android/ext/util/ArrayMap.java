package android.ext.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Map that keeps its keys in insertion order and reads them back by index.
 */
public class ArrayMap<K, V> {
	private final ArrayList<K> m_keys = new ArrayList<K>();
	private final ArrayList<V> m_values = new ArrayList<V>();

	/**
	 * An existing key keeps its place and gets the new value.
	 */
	public V put(K key, V value) {
		int index = m_keys.indexOf(key);
		if (index != -1)
			return m_values.set(index, value);
		m_keys.add(key);
		m_values.add(value);
		return null;
	}

	public int size() {
		return m_keys.size();
	}

	public K keyAt(int index) {
		return m_keys.get(index);
	}

	public V valueAt(int index) {
		return m_values.get(index);
	}

	public List<K> keys() {
		return m_keys;
	}

	public List<V> values() {
		return m_values;
	}
}
