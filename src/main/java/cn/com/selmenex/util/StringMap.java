package cn.com.selmenex.util;

import java.util.HashMap;

/**
 * 以名称为键的 Map，名称不区分大小写（如单元格 "b3" 与公式中的 "B3"）.
 * <p>
 * put、get、containsKey 和 remove 把字符串键转成小写，所以 keySet 中的键是小写的；
 * putAll 按原样复制（与 HashMap 相同）。值可以为 null。
 */
public class StringMap extends HashMap {

	private static final long serialVersionUID = 1L;

	public StringMap() {
		super();
	}

	public StringMap(int initialCapacity) {
		super(initialCapacity);
	}

	private static Object fold(Object key) {
		return key instanceof String ? ((String) key).toLowerCase() : key;
	}

	public Object get(Object key) {
		return super.get(fold(key));
	}

	public Object put(Object key, Object value) {
		return super.put(fold(key), value);
	}

	public boolean containsKey(Object key) {
		return super.containsKey(fold(key));
	}

	public Object remove(Object key) {
		return super.remove(fold(key));
	}
}
