/*
 * Calendar arithmetic for the report date functions. Every method copies its Date into a fresh
 * default-zone Calendar, reads or adjusts fields there, and converts the result back. The
 * period-boundary methods pass through toDate, which zeroes the time and returns a java.sql.Date.
 * The last* methods go through shift, which steps one unit back and keeps the argument's class.
 */
package cn.com.selmenex.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 报表日期函数使用的日历计算（由Env.getDateFactory()创建）.
 * <p>
 * 取期初、期末的方法返回java.sql.Date；lastDay、lastMonth、lastYear保留时分秒，返回与参数相同的类型。
 * 一周从星期日开始，与Calendar的星期编号一致.
 */
public class DateTimeFactory
{
	private Calendar calendar(Date d)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	public int year(Date d)
	{
		return calendar(d).get(Calendar.YEAR);
	}

	/** 月份，1至12. */
	public int month(Date d)
	{
		return calendar(d).get(Calendar.MONTH) + 1;
	}

	public int day(Date d)
	{
		return calendar(d).get(Calendar.DAY_OF_MONTH);
	}

	public int hour(Date d)
	{
		return calendar(d).get(Calendar.HOUR_OF_DAY);
	}

	public int minute(Date d)
	{
		return calendar(d).get(Calendar.MINUTE);
	}

	public int second(Date d)
	{
		return calendar(d).get(Calendar.SECOND);
	}

	/** 星期几，Calendar.SUNDAY(1)至Calendar.SATURDAY(7). */
	public int week(Date d)
	{
		return calendar(d).get(Calendar.DAY_OF_WEEK);
	}

	public int daysInMonth(Date d)
	{
		return calendar(d).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public int daysInYear(Date d)
	{
		return daysInYear(year(d));
	}

	public int daysInYear(int year)
	{
		// Only the year number matters: 2000 gives 366 and 1900 gives 365 under Gregorian rules.
		return new GregorianCalendar().isLeapYear(year) ? 366 : 365;
	}

	public Date monthBegin(Date d)
	{
		Calendar c = calendar(d);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return toDate(c);
	}

	public Date monthEnd(Date d)
	{
		Calendar c = calendar(d);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return toDate(c);
	}

	public Date weekBegin(Date d)
	{
		Calendar c = calendar(d);
		// Moves back by the weekday number minus 1, e.g. a Wednesday (4) moves -3 days to Sunday.
		c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
		return toDate(c);
	}

	public Date weekEnd(Date d)
	{
		Calendar c = calendar(d);
		c.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - c.get(Calendar.DAY_OF_WEEK));
		return toDate(c);
	}

	public Date quaterBegin(Date d)
	{
		Calendar c = calendar(d);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// The day is set to 1 first so the month change cannot overflow; otherwise day 31 in May
		// moved to April would roll into May.
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
		return toDate(c);
	}

	public Date quaterEnd(Date d)
	{
		Calendar c = calendar(d);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3 + 2);
		// After moving to the quarter's last month, e.g. index 5 (June) for May, the day becomes
		// that month's length, 30.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return toDate(c);
	}

	/** 上一年的同一天（2月29日变为2月28日）. */
	public Date lastYear(Date d)
	{
		return shift(d, Calendar.YEAR);
	}

	/** 上个月的同一天（没有这一天时取月末）. */
	public Date lastMonth(Date d)
	{
		return shift(d, Calendar.MONTH);
	}

	/** 前一天. */
	public Date lastDay(Date d)
	{
		return shift(d, Calendar.DAY_OF_MONTH);
	}

	private Date shift(Date d, int field)
	{
		Calendar c = calendar(d);
		// Calendar.add clamps the day of month, which gives the February and month-end behaviour;
		// the time of day is kept.
		c.add(field, -1);
		long t = c.getTimeInMillis();
		if (d instanceof java.sql.Timestamp)
		{
			java.sql.Timestamp ts = new java.sql.Timestamp(t);
			// The nanos are copied back because the millisecond time alone drops sub-millisecond
			// digits.
			ts.setNanos(((java.sql.Timestamp) d).getNanos());
			return ts;
		}
		if (d instanceof java.sql.Date)
			return new java.sql.Date(t);
		if (d instanceof java.sql.Time)
			return new java.sql.Time(t);
		return new Date(t);
	}

	private Date toDate(Calendar c)
	{
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new java.sql.Date(c.getTimeInMillis());
	}
}
