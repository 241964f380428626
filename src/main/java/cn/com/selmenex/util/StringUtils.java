package cn.com.selmenex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 字符串工具：中文数字、人民币大写、空白判断、模糊匹配.
 */
public final class StringUtils {

	private static final String[] SMALL_DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private static final String[] BIG_DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };

	private static final String[] SMALL_UNITS = { "", "十", "百", "千" };

	private static final String[] BIG_UNITS = { "", "拾", "佰", "仟" };

	/** 每四位一节的单位 */
	private static final String[] SECTION_UNITS = { "", "万", "亿", "万亿", "亿亿" };

	private StringUtils() {
	}

	/**
	 * 把整数写成中文数字，如 105 为 "一百零五"，100500 为 "十万零五百".
	 *
	 * @param num       整数
	 * @param bigFormat true 时用大写数字（壹贰叁、拾佰仟），如 12 为 "壹拾贰"；false 时用小写，12 为 "十二"
	 * @param rmb       true 时写成人民币金额，后加 "元整"
	 */
	public static String toChinese(long num, boolean bigFormat, boolean rmb) {
		String s = chineseNumber(num, bigFormat);
		return rmb ? s + "元整" : s;
	}

	private static String chineseNumber(long num, boolean bigFormat) {
		String[] digits = bigFormat ? BIG_DIGITS : SMALL_DIGITS;
		if (num == 0)
			return digits[0];
		// Long.MIN_VALUE has no positive long, so the digits are taken from its string form.
		String text = String.valueOf(num);
		boolean negative = text.charAt(0) == '-';
		if (negative)
			text = text.substring(1);

		// 从高到低每四位一节
		StringBuffer sb = new StringBuffer(32);
		int sections = (text.length() + 3) / 4;
		int first = text.length() - (sections - 1) * 4;
		boolean zeroPending = false;
		for (int k = 0; k < sections; k++) {
			int begin = k == 0 ? 0 : first + (k - 1) * 4;
			int end = k == 0 ? first : begin + 4;
			int section = Integer.parseInt(text.substring(begin, end));
			if (section == 0) {
				zeroPending = sb.length() > 0;
				continue;
			}
			if (sb.length() > 0 && (zeroPending || section < 1000))
				sb.append(digits[0]);
			sb.append(sectionToChinese(section, bigFormat));
			String unit = SECTION_UNITS[sections - 1 - k];
			if (sections - 1 - k >= 3 && Integer.parseInt(text.substring(end, text.length() - 8)) > 0)
				unit = unit.substring(0, unit.length() - 1);
			sb.append(unit);
			zeroPending = false;
		}
		String s = sb.toString();
		// 小写时 "一十二" 写作 "十二"
		if (!bigFormat && s.startsWith("一十"))
			s = s.substring(1);
		return negative ? "负" + s : s;
	}

	/**
	 * 1..9999 without leading zero: 1010 gives "一千零一十".
	 */
	private static String sectionToChinese(int section, boolean bigFormat) {
		String[] digits = bigFormat ? BIG_DIGITS : SMALL_DIGITS;
		String[] units = bigFormat ? BIG_UNITS : SMALL_UNITS;
		StringBuffer sb = new StringBuffer(8);
		boolean zero = false;
		for (int p = 3; p >= 0; p--) {
			int d = (section / pow10(p)) % 10;
			if (d == 0) {
				zero = sb.length() > 0;
				continue;
			}
			if (zero)
				sb.append(digits[0]);
			sb.append(digits[d]).append(units[p]);
			zero = false;
		}
		return sb.toString();
	}

	private static int pow10(int p) {
		int n = 1;
		for (int i = 0; i < p; i++)
			n *= 10;
		return n;
	}

	/**
	 * 人民币金额大写，四舍五入到分：1234.56 为 "壹仟贰佰叁拾肆元伍角陆分"，10.05 为 "壹拾元零伍分"，
	 * 100 为 "壹佰元整"，0.5 为 "伍角"，0 为 "零元整"，负数前加 "负".
	 */
	public static String toRMB(double money) {
		BigDecimal cents = new BigDecimal(String.valueOf(money)).movePointRight(2).setScale(0, RoundingMode.HALF_UP);
		boolean negative = cents.signum() < 0;
		long total = cents.abs().longValue();
		long yuan = total / 100;
		int jiao = (int) (total / 10 % 10);
		int fen = (int) (total % 10);

		StringBuffer sb = new StringBuffer(32);
		if (negative)
			sb.append("负");
		if (yuan > 0 || (jiao == 0 && fen == 0))
			sb.append(chineseNumber(yuan, true)).append("元");
		if (jiao == 0 && fen == 0) {
			sb.append("整");
		} else {
			if (jiao > 0)
				sb.append(BIG_DIGITS[jiao]).append("角");
			else if (yuan > 0)
				sb.append(BIG_DIGITS[0]);
			if (fen > 0)
				sb.append(BIG_DIGITS[fen]).append("分");
		}
		return sb.toString();
	}

	/**
	 * null, empty, or only white space (full-width space included).
	 */
	public static boolean isSpaceString(String s) {
		if (s == null)
			return true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c) && !Character.isSpaceChar(c))
				return false;
		}
		return true;
	}

	/**
	 * Matches the whole value against a like-mask: '%' or '*' match any run of characters
	 * (none included), '_' or '?' match one character, a backslash makes the next character
	 * literal. null value or mask gives false.
	 */
	public static boolean matches(String value, String mask, boolean ignoreCase) {
		if (value == null || mask == null)
			return false;
		int v = 0;
		int m = 0;
		int starM = -1; // mask position after the last '%'/'*'
		int starV = 0; // value position that '%'/'*' has taken up to
		int vlen = value.length();
		int mlen = mask.length();
		while (v < vlen) {
			if (m < mlen) {
				char c = mask.charAt(m);
				if (c == '%' || c == '*') {
					starM = ++m;
					starV = v;
					continue;
				}
				if (c == '_' || c == '?') {
					m++;
					v++;
					continue;
				}
				int step = 1;
				if (c == '\\' && m + 1 < mlen) {
					c = mask.charAt(m + 1);
					step = 2;
				}
				if (sameChar(c, value.charAt(v), ignoreCase)) {
					m += step;
					v++;
					continue;
				}
			}
			if (starM < 0)
				return false;
			// 让最近的 '%' 多吃一个字符后重试
			m = starM;
			v = ++starV;
		}
		while (m < mlen && (mask.charAt(m) == '%' || mask.charAt(m) == '*'))
			m++;
		return m == mlen;
	}

	private static boolean sameChar(char a, char b, boolean ignoreCase) {
		if (a == b)
			return true;
		return ignoreCase && (Character.toUpperCase(a) == Character.toUpperCase(b)
				|| Character.toLowerCase(a) == Character.toLowerCase(b));
	}
}
