/*
 * Holds an ordered list of macros, each a name with a default value and a value, in three parallel
 * arrays that grow together and are filled up to count. The string constructor parses definitions
 * of the form name=default,value separated by ';'. toString writes the entries back in that form
 * with special characters escaped. Every write past the current array length goes through
 * ensureCapacity first.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.ExpString;

public class Macros {
	String[] names = new String[8];

	String[] defaultValues = new String[8];

	String[] values = new String[8];

	/**
	 * Number of filled slots; indexes 0 to count-1 are valid, and later slots may be null.
	 */
	int count = 0;

	public Macros() {
		this.count = 0;
	}

	public Macros(String defineString) {
		String trimed = defineString.trim();
		ArgToken at = new ArgToken(trimed, ';');
		String sMacro;
		String name;
		String defaultValue;
		String value;
		int n = 0;
		while (at.hasNext()) {
			sMacro = at.next();
			defaultValue = "";
			value = "";
			//形如 x=<default>,<value>
			int i = sMacro.indexOf('=');
			if (i < 0)
				name = sMacro;
			else {
				name = sMacro.substring(0, i);
				if (i < sMacro.length() - 1) {
					// The comma search starts after '='. For example, "x=a,b" gives default a and
					// value b, "x=a" gives default a and an empty value, and "x=" leaves both
					// empty.
					int comma = ExpString.indexOf(sMacro, ",", i + 1, 0);
					if (comma < 0) {
						// 只有缺省值
						defaultValue = Escape
								.remove(sMacro.substring(i + 1));
					} else {
						defaultValue = Escape.remove(sMacro.substring(i + 1, comma));
						value = Escape.remove(sMacro.substring(comma + 1));
					}
				}
			}
			name = name.trim();
			// Blank names, such as the empty pieces in ";;", are skipped without taking a slot.
			if (name.length() == 0)
				continue;
			ensureCapacity(n + 1);
			names[n] = name;
			defaultValues[n] = defaultValue;
			values[n] = value;
			n++;
			count++;
		}
	}

	void ensureCapacity(int size) {
		// Grows each array to size+8 slots, copying only the first count entries; e.g. size 9 with
		// length 8 gives 17 slots.
		if (size > names.length) {
			String[] newArray;
			newArray = new String[size + 8];
			if (names != null)
				System.arraycopy(names, 0, newArray, 0, count);
			names = newArray;

			newArray = new String[size + 8];
			if (defaultValues != null)
				System.arraycopy(defaultValues, 0, newArray, 0, count);
			defaultValues = newArray;

			newArray = new String[size + 8];
			if (values != null)
				System.arraycopy(values, 0, newArray, 0, count);
			values = newArray;
		}
	}

	/**
	 * Appends at index count, so the new entry goes after the last filled slot.
	 */
	public void add(String name, String defaultValue, String value) {
		set(count, name, defaultValue, value);
	}

	public String getName(int idx) {
		if (idx < 0 || idx >= count)
			throw new ArrayIndexOutOfBoundsException(String
					.valueOf(new StringBuffer().append("index").append(idx)
							.append(" out of arguments' number")));
		return names[idx];
	}

	/**
	 * The argument is trimmed and matched exactly, and the value, not the default, is returned;
	 * unknown names give null.
	 */
	public String getValue(String name) {
		if (name == null)
			return null;
		name = name.trim();
		for (int i = 0; i < count; i++) {
			if (name.equals(names[i])) {
				return values[i];
			}
		}
		return null;
	}

	public static void main(String[] args) {
		Macros macros = new Macros();
		macros.add("x", null, null);
		macros.add("y", null, "abc\\");
		String test = macros.toString();
		System.out.println(test);

		Macros mcr = new Macros("x=,;y=,abc\\;");
		System.out.println(mcr);
	}

	/**
	 * An index past count grows the arrays and advances count to idx+1, leaving any skipped slots
	 * null. A null or blank name stores nothing, although the arrays may already have grown. A
	 * null default or value is stored as an empty string.
	 */
	public void set(int idx, String name, String defaultValue, String value) {
		if (idx < 0)
			throw new ArrayIndexOutOfBoundsException(String
					.valueOf(new StringBuffer().append("index").append(idx)
							.append(" out of arguments' number")));
		if (idx >= count) {
			ensureCapacity(idx + 1);
		}
		if (name == null)
			return;
		name = name.trim();
		if (name.length() == 0)
			return;
		names[idx] = name;
		defaultValues[idx] = defaultValue == null ? "" : defaultValue;
		values[idx] = value == null ? "" : value;
		if (idx >= count)
			count = idx + 1;
	}

	public void set(String name, String defaultValue, String value) {
		if (name == null)
			return;
		name = name.trim();
		if (name.length() == 0)
			return;
		// Names match ignoring case here, and the loop covers the whole array, including null
		// slots past count; on a match, null values are stored as given rather than turned into
		// empty strings.
		for (int i = 0; i < names.length; i++) {
			if (name.equalsIgnoreCase(names[i])) {
				values[i] = value;
				defaultValues[i] = defaultValue;
				return;
			}
		}
		add(name, defaultValue, value);
	}

	public int size() {
		return count;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(count * 32);
		for (int i = 0; i < count; i++) {
			sb.append(names[i]).append('=');
			// Tab, CR, LF, both quotes, ';' and ',' in each part are escaped so they are not read
			// as separators.
			sb.append(Escape.add(defaultValues[i], "\t\r\n'\";,")).append(',');
			sb.append(Escape.add(values[i], "\t\r\n'\";,"));
			if (i < count - 1)
				sb.append(';');
		}
		return sb.toString();
	}

}
