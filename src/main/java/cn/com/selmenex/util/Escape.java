package cn.com.selmenex.util;

/**
 * 字符串的转义处理.
 * <p>
 * unescape 还原浏览器 JavaScript escape() 的结果；add/remove 和 addEscAndQuote/removeEscAndQuote
 * 是反斜杠转义（加引号）的一对，与 ArgToken、ExpString 的规则一致：反斜杠之后的字符按原样处理。
 */
public final class Escape {

	private Escape() {
	}

	/**
	 * JavaScript unescape: "%XX" and "%uXXXX" become the character they code, everything else,
	 * '+' and a '%' not followed by hex digits included, is kept. null gives null.
	 */
	public static String unescape(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		int len = s.length();
		StringBuffer sb = new StringBuffer(len);
		int i = 0;
		while (i < len) {
			char c = s.charAt(i);
			if (c == '%') {
				if (i + 5 < len && s.charAt(i + 1) == 'u') {
					int v = hex(s, i + 2, 4);
					if (v >= 0) {
						sb.append((char) v);
						i += 6;
						continue;
					}
				}
				if (i + 2 < len) {
					int v = hex(s, i + 1, 2);
					if (v >= 0) {
						sb.append((char) v);
						i += 3;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Value of n hex digits at pos, or -1 when one of them is not a hex digit.
	 */
	private static int hex(String s, int pos, int n) {
		int v = 0;
		for (int k = 0; k < n; k++) {
			int d = Character.digit(s.charAt(pos + k), 16);
			if (d < 0)
				return -1;
			v = v * 16 + d;
		}
		return v;
	}

	/**
	 * 在 s 中出现于 chars 里的字符和反斜杠本身之前加反斜杠. null gives "".
	 */
	public static String add(String s, String chars) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || (chars != null && chars.indexOf(c) >= 0))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 去掉反斜杠转义：每个反斜杠去掉，其后的字符原样保留；末尾单独的反斜杠保留. null gives null.
	 */
	public static String remove(String s) {
		if (s == null || s.indexOf('\\') < 0)
			return s;
		int len = s.length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < len) {
				i++;
				c = s.charAt(i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * 转义反斜杠和双引号后用双引号括起来，removeEscAndQuote 的逆操作. null gives null.
	 */
	public static String addEscAndQuote(String s) {
		if (s == null)
			return null;
		return "\"" + add(s, "\"") + "\"";
	}

	/**
	 * Text whose non-blank part is one quoted run ('...' or "...") gives the text between the
	 * quotes with its backslash escapes removed; any other text, unquoted or unclosed, comes back
	 * unchanged. null gives null.
	 */
	public static String removeEscAndQuote(String s) {
		if (s == null)
			return null;
		int len = s.length();
		int start = 0;
		while (start < len && Character.isWhitespace(s.charAt(start)))
			start++;
		if (start == len)
			return s;
		char c = s.charAt(start);
		if (c != '"' && c != '\'')
			return s;
		int end = ExpString.scanQuotation(s, start);
		if (end < 0)
			return s;
		for (int i = end + 1; i < len; i++) {
			if (!Character.isWhitespace(s.charAt(i)))
				return s;
		}
		return remove(s.substring(start + 1, end));
	}
}
