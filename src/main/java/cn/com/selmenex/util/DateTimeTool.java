/*
 * Parses and formats dates and times with SimpleDateFormat. All three parse methods go through
 * parse(), which tries each pattern in order with non-lenient matching and accepts the first one
 * that consumes the whole trimmed string. parseTimestamp first strips a decimal fraction after the
 * seconds and restores it as nanos.
 */
package cn.com.selmenex.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间的解析与格式化.
 * <p>
 * 解析是严格的：整个字符串必须符合格式，否则抛出ParseException（ConvertTool据此把普通文本当作字符串）.
 */
public class DateTimeTool
{
	private DateTimeTool()
	{
	}

	/**
	 * 解析日期，格式yyyy-MM-dd（月、日可为一位）.
	 */
	public static java.sql.Date parseDate(String s) throws ParseException
	{
		return new java.sql.Date(parse(s, new String[] {"yyyy-MM-dd"}).getTime());
	}

	/**
	 * 解析时间，格式HH:mm:ss或HH:mm.
	 */
	public static java.sql.Time parseTime(String s) throws ParseException
	{
		return new java.sql.Time(parse(s, new String[] {"HH:mm:ss", "HH:mm"}).getTime());
	}

	/**
	 * 解析日期时间，格式yyyy-MM-dd HH:mm:ss[.毫秒]或yyyy-MM-dd HH:mm.
	 */
	public static java.sql.Timestamp parseTimestamp(String s) throws ParseException
	{
		String text = s == null ? null : s.trim();
		int dot = text == null ? -1 : text.lastIndexOf('.');
		int nanos = 0;
		// The fraction after the seconds is decimal: ".1" is 100 ms.
		if (dot > 0 && text.indexOf(':') > 0 && dot > text.lastIndexOf(':'))
		{
			String frac = text.substring(dot + 1);
			if (frac.length() == 0 || frac.length() > 9 || !frac.matches("[0-9]+"))
				throw new ParseException("不能解析的日期时间：" + s, dot);
			// Pads the fraction to nine digits, e.g. .25 becomes 250000000 ns; more than nine
			// digits is rejected above.
			nanos = Integer.parseInt((frac + "000000000").substring(0, 9));
			text = text.substring(0, dot);
		}
		java.sql.Timestamp ts = new java.sql.Timestamp(
				parse(text, new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}).getTime());
		ts.setNanos(nanos);
		return ts;
	}

	/**
	 * 格式化为yyyy-MM-dd HH:mm:ss.
	 */
	public static String formatTimestamp(Date date)
	{
		// Formatting uses the default time zone and leaves out milliseconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	private static Date parse(String s, String[] patterns) throws ParseException
	{
		if (s == null)
			throw new ParseException("日期时间为空", 0);
		String text = s.trim();
		for (int i = 0; i < patterns.length; i++)
		{
			SimpleDateFormat f = new SimpleDateFormat(patterns[i]);
			// Non-lenient parsing rejects out-of-range fields such as month 13 or 30 February.
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(text, pos);
			// The parse must reach the end of the text, so trailing characters make this pattern
			// fail and the next one is tried.
			if (d != null && pos.getIndex() == text.length())
				return d;
		}
		throw new ParseException("不能解析的日期时间：" + s, 0);
	}
}
