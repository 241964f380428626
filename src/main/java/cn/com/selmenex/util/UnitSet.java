package cn.com.selmenex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * 由 "键=值" 单元组成的集合，如 <code>dsn=fc,name=ds1,sql="select 1"</code>.
 * <p>
 * 单元之间用分隔符（默认为逗号）分隔，按 ArgToken 的规则拆分：引号内、反斜杠转义的分隔符不拆分，
 * scanBrackets 为 true（默认）时括号内的分隔符也不拆分。键去掉两边空白后保留原来的大小写，
 * 取值时不区分大小写；值按原文保存（包括引号），由调用者自己去掉引号。没有 '=' 的单元和空单元被忽略。
 */
public class UnitSet {

	private LinkedHashMap units = new LinkedHashMap();

	public UnitSet() {
	}

	public UnitSet(String text) {
		this(text, true, ',');
	}

	public UnitSet(String text, char sep) {
		this(text, true, sep);
	}

	/**
	 * @param scanBrackets 为 true 时 ()、[]、{} 内的分隔符不拆分
	 */
	public UnitSet(String text, boolean scanBrackets, char sep) {
		if (text == null || text.length() == 0)
			return;
		ArgToken at = new ArgToken(text, sep, !scanBrackets, !scanBrackets, !scanBrackets);
		while (at.hasNext()) {
			String unit = at.next();
			if (unit == null)
				continue;
			int i = unit.indexOf('=');
			if (i < 0)
				continue;
			String key = unit.substring(0, i).trim();
			if (key.length() == 0)
				continue;
			put(key, unit.substring(i + 1));
		}
	}

	/**
	 * The key stored for name, ignoring case, or null.
	 */
	private String findKey(String name) {
		if (name == null)
			return null;
		if (units.containsKey(name))
			return name;
		for (Iterator it = units.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.equalsIgnoreCase(name))
				return key;
		}
		return null;
	}

	/**
	 * The raw value of the key, matched ignoring case, or null if absent.
	 */
	public String get(String name) {
		String key = findKey(name);
		return key == null ? null : (String) units.get(key);
	}

	/**
	 * Sets the value; a key already present in another case keeps its stored form. Returns the
	 * previous value or null.
	 */
	public String put(String name, String value) {
		String key = findKey(name);
		if (key == null)
			key = name;
		return (String) units.put(key, value);
	}

	/**
	 * The keys as written, in the order they came.
	 */
	public Set keySet() {
		return units.keySet();
	}
}
