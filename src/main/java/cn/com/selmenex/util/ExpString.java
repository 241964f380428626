package cn.com.selmenex.util;

/**
 * 表达式字符串的扫描：匹配的引号、括号，以及跳过引号内文字和反斜杠转义的查找、替换.
 * <p>
 * 查找和替换的 flags 按位组合：
 * <ul>
 * <li>1 (IGNORE_CASE): 不区分大小写；</li>
 * <li>2 (WHOLE_WORD): 以字母、数字或下划线开头（结尾）的查找串，其前（后）不能紧接字母、数字或下划线；</li>
 * <li>16 (IN_QUOTES): 引号里的字符也查找/替换，此时整个字符串按普通文字处理（不处理引号和转义）。</li>
 * </ul>
 * 不带 16 时，引号括起来的文字和反斜杠转义的字符都被跳过。
 */
public final class ExpString {

	private static final int IGNORE_CASE = 1;

	private static final int WHOLE_WORD = 2;

	private static final int IN_QUOTES = 16;

	private ExpString() {
	}

	/**
	 * s.charAt(pos) is a quote; returns the index of the same quote that closes it, skipping
	 * characters escaped by a backslash, or -1 if it is not closed.
	 */
	public static int scanQuotation(String s, int pos) {
		return scanQuotation(s, pos, '\\');
	}

	/**
	 * As scanQuotation(s, pos) with the given escape character.
	 */
	public static int scanQuotation(String s, int pos, char escapeChar) {
		if (s == null || pos < 0 || pos >= s.length())
			return -1;
		char quote = s.charAt(pos);
		int len = s.length();
		for (int i = pos + 1; i < len; i++) {
			char c = s.charAt(i);
			if (c == escapeChar)
				i++;
			else if (c == quote)
				return i;
		}
		return -1;
	}

	/**
	 * s.charAt(pos) is '('; returns the index of the matching ')', or -1.
	 */
	public static int scanParenthesis(String s, int pos) {
		return scanPair(s, pos, '(', ')');
	}

	/**
	 * s.charAt(pos) is '['; returns the index of the matching ']', or -1.
	 */
	public static int scanBracket(String s, int pos) {
		return scanPair(s, pos, '[', ']');
	}

	/**
	 * s.charAt(pos) is '{'; returns the index of the matching '}', or -1.
	 */
	public static int scanBrace(String s, int pos) {
		return scanPair(s, pos, '{', '}');
	}

	/**
	 * Nested pairs of the same kind are counted; quoted text and escaped characters are skipped.
	 * An unclosed quote inside gives -1.
	 */
	private static int scanPair(String s, int pos, char open, char close) {
		if (s == null || pos < 0)
			return -1;
		int len = s.length();
		int depth = 0;
		for (int i = pos; i < len; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '"' || c == '\'') {
				i = scanQuotation(s, i);
				if (i < 0)
					return -1;
			} else if (c == open) {
				depth++;
			} else if (c == close) {
				depth--;
				if (depth == 0)
					return i;
			}
		}
		return -1;
	}

	/**
	 * Index of find in src at or after start, or -1; see the class comment for flags. An
	 * unclosed quote hides the rest of src.
	 */
	public static int indexOf(String src, String find, int start, int flags) {
		if (src == null || find == null)
			return -1;
		boolean ignoreCase = (flags & IGNORE_CASE) != 0;
		boolean wholeWord = (flags & WHOLE_WORD) != 0;
		boolean inQuotes = (flags & IN_QUOTES) != 0;
		int flen = find.length();
		int last = src.length() - flen;
		int i = start < 0 ? 0 : start;
		while (i <= last) {
			char c = src.charAt(i);
			if (!inQuotes) {
				if (c == '\\') {
					i += 2;
					continue;
				}
				if (c == '"' || c == '\'') {
					int j = scanQuotation(src, i);
					if (j < 0)
						return -1;
					i = j + 1;
					continue;
				}
			}
			if (src.regionMatches(ignoreCase, i, find, 0, flen)
					&& (!wholeWord || isWordBounded(src, i, find))) {
				return i;
			}
			i++;
		}
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static boolean isWordBounded(String src, int pos, String find) {
		int flen = find.length();
		if (flen == 0)
			return true;
		if (pos > 0 && isWordChar(find.charAt(0)) && isWordChar(src.charAt(pos - 1)))
			return false;
		int end = pos + flen;
		if (end < src.length() && isWordChar(find.charAt(flen - 1)) && isWordChar(src.charAt(end)))
			return false;
		return true;
	}

	/**
	 * Replaces every occurrence of from in src; see the class comment for flags. null src
	 * gives null, a null or empty from leaves src unchanged and a null to counts as "".
	 */
	public static String replace(String src, String from, String to, int flags) {
		return replace(src, 0, from, to, flags);
	}

	/**
	 * As replace(src, from, to, flags), leaving the text before start unchanged.
	 */
	public static String replace(String src, int start, String from, String to, int flags) {
		if (src == null || from == null || from.length() == 0)
			return src;
		if (to == null)
			to = "";
		int i = indexOf(src, from, start, flags);
		if (i < 0)
			return src;
		StringBuffer sb = new StringBuffer(src.length() + 16);
		int copied = 0;
		while (i >= 0) {
			sb.append(src.substring(copied, i)).append(to);
			copied = i + from.length();
			i = indexOf(src, from, copied, flags);
		}
		sb.append(src.substring(copied));
		return sb.toString();
	}
}
