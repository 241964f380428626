package cn.com.selmenex.util;

/**
 * Base64 解码.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes standard Base64; whitespace such as line breaks is ignored. Text that is not
	 * Base64 throws IllegalArgumentException. null gives null.
	 */
	public static byte[] base64ToByteArray(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c))
				sb.append(c);
		}
		return java.util.Base64.getDecoder().decode(sb.toString());
	}
}
