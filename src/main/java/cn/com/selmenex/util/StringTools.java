package cn.com.selmenex.util;

import java.util.ArrayList;

/**
 * 字符串工具：按字面分隔符拆分、替换、XML 转义、页码范围.
 */
public final class StringTools {

	private StringTools() {
	}

	/**
	 * Splits s on the literal delimiter, keeping empty tokens: "a=" gives {"a", ""} and ",a,"
	 * gives {"", "a", ""}. null gives an empty array; a null or empty delimiter gives {s}.
	 */
	public static String[] split(String s, String delim) {
		if (s == null)
			return new String[0];
		if (delim == null || delim.length() == 0)
			return new String[] { s };
		ArrayList list = new ArrayList();
		int from = 0;
		int i;
		while ((i = s.indexOf(delim, from)) >= 0) {
			list.add(s.substring(from, i));
			from = i + delim.length();
		}
		list.add(s.substring(from));
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Replaces every occurrence of from. null src gives null, a null or empty from leaves src
	 * unchanged and a null to counts as "".
	 */
	public static String replace(String src, String from, String to) {
		if (src == null || from == null || from.length() == 0)
			return src;
		int i = src.indexOf(from);
		if (i < 0)
			return src;
		if (to == null)
			to = "";
		StringBuffer sb = new StringBuffer(src.length() + 16);
		int copied = 0;
		while (i >= 0) {
			sb.append(src.substring(copied, i)).append(to);
			copied = i + from.length();
			i = src.indexOf(from, copied);
		}
		sb.append(src.substring(copied));
		return sb.toString();
	}

	/**
	 * Escapes &amp;, &lt;, &gt;, " and ' for XML text. null gives "".
	 */
	public static String repXml(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Page numbers of a page area such as "1,3-5" (gives 1, 3, 4, 5) as Integers, in the order
	 * written; ',' or ';' separate the parts, blank parts are skipped and "5-3" counts down.
	 * A part that is not a number or range throws NumberFormatException.
	 */
	public static ArrayList getNumArea(String area) {
		ArrayList list = new ArrayList();
		if (area == null)
			return list;
		String[] parts = split(area.replace(';', ','), ",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() == 0)
				continue;
			int dash = part.indexOf('-', 1);
			if (dash < 0) {
				list.add(new Integer(Integer.parseInt(part)));
				continue;
			}
			int from = Integer.parseInt(part.substring(0, dash).trim());
			int to = Integer.parseInt(part.substring(dash + 1).trim());
			int step = from <= to ? 1 : -1;
			for (int n = from; n != to + step; n += step)
				list.add(new Integer(n));
		}
		return list;
	}
}
