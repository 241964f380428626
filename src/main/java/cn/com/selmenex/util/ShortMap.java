/*
 * A small map from short keys to objects, kept as two parallel arrays in insertion order with
 * count live entries at the front. Lookups scan linearly. put replaces a value in place or appends
 * a new entry, and a null value removes the key. Removal shifts later entries left, so positions
 * stay dense for getKey and getValue.
 */
package cn.com.selmenex.util;

import java.io.Serializable;

public class ShortMap implements Serializable, Cloneable {

	private short[] keys;

	private Object[] values;

	private short count;

	public ShortMap() {

		this(7, 0.75f);

	}

	public ShortMap(int initialCapacity) {

		this(initialCapacity, 0.75f);

	}

	public ShortMap(int initialCapacity, float loadFactor) {

		if (initialCapacity < 0) {

			throw new IllegalArgumentException();

		}

		// A capacity of 0 is allowed; the first put then grows both arrays to length 1.
		keys = new short[initialCapacity];

		values = new Object[initialCapacity];

	}

	private final void checkIndex(int i) {

		if (i < 0 || i >= count)

			throw new IndexOutOfBoundsException("index must be >=0 and <" + count +

			" : " + i);

	}

 

	public Object clone() {

		try {

			ShortMap t = (ShortMap) super.clone();

			// Both arrays are copied so the clone can grow and shrink on its own, but the stored
			// value objects are shared.
			t.keys = (short[]) keys.clone();

			t.values = (Object[]) values.clone();

			return t;

		} catch (CloneNotSupportedException e) {

			throw new InternalError();

		}

	}

	public void ensureCapacity(int minCapacity) {

		if (keys.length < minCapacity) {

			short[] oldKeys = keys;

			Object[] oldValues = values;

			keys = new short[minCapacity];

			values = new Object[minCapacity];

			// Only the first count entries are copied; the rest of each new array stays empty.
			System.arraycopy(oldKeys, 0, keys, 0, count);

			System.arraycopy(oldValues, 0, values, 0, count);

		}

	}

	public Object get(short key) {

		short[] keys = this.keys;

		for (int i = count - 1; i >= 0; --i) {

			if (keys[i] == key) {

				return values[i];

			}

		}

		return null;

	}

	public short getKey(int i) {

		checkIndex(i);

		return keys[i];

	}

	public Object getValue(int i) {

		checkIndex(i);

		return values[i];

	}

	public Object put(short key, Object value) {

		// Because storing null is a removal, values in the map are never null, and a null from get
		// means the key is absent.
		if (value == null)

			return remove(key);

 

		short[] keys = this.keys;

		Object[] values = this.values;

		int i;

 

		for (i = 0; i < count; ++i) {

			if (keys[i] == key) {

				Object temp = values[i];

				values[i] = value;

				return temp;

			}

		}

 

		if (count >= keys.length) {

			// Capacity grows to count times 1.3, truncated, plus one: a full map of 7 becomes 10
			// slots.
			int len = (int) (count * 1.3) + 1;

			this.keys = new short[len];

			this.values = new Object[len];

			// The local keys and values still refer to the old arrays, so the copy runs from old
			// to new.
			System.arraycopy(keys, 0, this.keys, 0, count);

			System.arraycopy(values, 0, this.values, 0, count);

		}

		this.keys[count] = key;

		this.values[count] = value;

		++count;

		return null;

	}

 

	public Object remove(int key) {

		final short[] keys = this.keys;

		for (int i = 0; i < count; ++i) {

			if (keys[i] == key) {

				return removeAt(i);

			}

		}

		return null;

	}

 

	public Object removeAt(int pos) {

		checkIndex(pos);

		final Object[] values = this.values;

		Object temp = values[pos];

		// Shifting the later entries left by one keeps them contiguous. The slot freed at the end
		// is then cleared so the removed value is not kept alive.
		System.arraycopy(keys, pos + 1, keys, pos, count - pos - 1);

		System.arraycopy(values, pos + 1, values, pos, count - pos - 1);

		--count;

		values[count] = null;

		return temp;

	}

 

	public int size() {

		return count;

	}

 

	public String toString() {

 

		int max = size() - 1;

		StringBuffer ret = new StringBuffer();

		ret.append('{');

		final short[] keys = this.keys;

		final Object[] values = this.values;

		for (int i = 0; i < count; i++) {

			// Negative keys are left out of the text, although they are still stored and counted
			// by size.
			if (keys[i] >= 0) {

				if (ret.length() > 1)

					ret.append(", ");

				ret.append(keys[i]).append('=').append(values[i]);

			}

		}

 

		ret.append('}');

		return ret.toString();

	}

 

}
