/*
 * Static helpers give report expressions their data semantics: arithmetic, comparison, equality,
 * parsing text into typed values, and formatting. Each operator first reduces its operands through
 * getSingleValue, which resolves Variable objects and takes the first element of a list. It then
 * picks a numeric kind with getMaxNumberType, so the wider operand decides the result type. Type
 * mismatches end in a ReportError naming both data types via getDataType. A shared Env is cached
 * through a soft reference.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.util.ChineseComparator;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.DateTimeTool;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.ReportError;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ConvertTool
{

	/**
	 * Holds the shared Env softly so the garbage collector may reclaim it; getEnv builds a new one
	 * when it is gone.
	 */
	private static SoftReference	envRef	= null;
	//运算类型，类型越大，精度越高
	//按决定返回值类型的递增顺序排列

	protected static final int		INTEGER	= 1;
	protected static final int		LONG	= 2;
	protected static final int		DOUBLE	= 3;
	protected static final int		BIGDECIMAL	= 4;
	/**
	 * Digits kept after the point when a BigDecimal division happens, rounded with divideRound;
	 * both are public and mutable, so a change affects every later division.
	 */
	public static int				divideScale	= 20;
	public static int				divideRound	= BigDecimal.ROUND_HALF_UP;

	/**
	 * Returned by divide for any zero divisor, whatever the sign of the dividend.
	 */
	static public Double		INFINITY	= new Double(Double.POSITIVE_INFINITY);

	private ConvertTool()
	{

		// 不允许实例

	}

	/**
	 * 对于数值类型，求绝对值
	 */
	static public Object abs(Object a)
	{

		// Lists collapse to their first element and empty lists to null, so abs of an empty list
		// is null.
		a = getSingleValue(a);
		if (a == null)
			return null;

		if (a instanceof Number)
		{
			// Byte and Short map to INTEGER and Float to DOUBLE, so abs of a Short returns an
			// Integer.
			switch (getNumberType(a))
			{
				case INTEGER:
					return new Integer(Math.abs(intValue(a)));
				case LONG:
					return new Long(Math.abs(longValue(a)));
				case DOUBLE:
					return new Double(Math.abs(doubleValue(a)));
				case BIGDECIMAL:
					return toBigDecimal(a).abs();
			}
		}
		throw new ReportError(getDataType(a)+"不能求绝对值");

	}

	/**
	 * 字符串的连接或者数值的相加
	 */
	static public Object add(Object a, Object b)
	{

		a = getSingleValue(a);
		b = getSingleValue(b);
		// Null acts as identity here, so null + 5 gives 5 and "a" + null gives "a".
		if (a == null)
			return b;
		if (b == null)
			return a;
		// Example: Integer 2 plus Long 3 takes LONG and returns Long 5; Integer sums overflow
		// silently.
		if (a instanceof Number && b instanceof Number)
			switch (getMaxNumberType(a, b))
			{
				case INTEGER:
					return new Integer(intValue(a)+intValue(b));
				case LONG:
					return new Long(longValue(a)+longValue(b));
				case DOUBLE:
					return new Double(doubleValue(a)+doubleValue(b));
				case BIGDECIMAL:
					return toBigDecimal(a).add(toBigDecimal(b));
			}
		// A string mixed with a number concatenates their text, so "x" + 1 gives "x1"; a Boolean
		// or Date operand falls through to the error.
		if (a instanceof String && b instanceof String)
			return ((String)a)+String.valueOf((String)b);
		else if (((a instanceof String) && (b instanceof Number)) || ((a instanceof Number) && (b instanceof String)))
			return a.toString()+String.valueOf(b);
		else
			throw new ReportError(getDataType(a)+"与"+getDataType(b)+"不能相加");

	}

	protected static int compare(double a, double b)
	{

		if (a > b)
			return +1;
		if (a < b)
			return -1;
		else
			return 0;

	}

	protected static int compare(int a, int b)
	{

		if (a > b)
			return +1;
		if (a < b)
			return -1;
		else
			return 0;

	}

	protected static int compare(long a, long b)
	{

		if (a > b)
			return +1;
		if (a < b)
			return -1;
		else
			return 0;

	}

	public static int compare(Object a, Object b)
	{

		return compare2(getSingleValue(a), getSingleValue(b));

	}

	protected static int compare(boolean a, boolean b)
	{

		if (a)
		{
			if (b)
				return 0;
			else
				return +1;
		}
		else
		{
			if (b)
				return -1;
			else
				return 0;
		}

	}

	public static int compare2(Object a, Object b)
	{

		// Null sorts before any non-null value and equals only null.
		if (a == null)
			return (b == null) ? 0 : -1;
		if (b == null)
			return +1;
		if (a instanceof Number && b instanceof Number)
			switch (getMaxNumberType(a, b))
			{
				case INTEGER:
					return compare(intValue(a), intValue(b));
				case LONG:
					return compare(longValue(a), longValue(b));
				case DOUBLE:
					return compare(doubleValue(a), doubleValue(b));
				case BIGDECIMAL:
					return toBigDecimal(a).compareTo(toBigDecimal(b));
			}
		if (a instanceof Boolean && b instanceof Boolean)
			return compare(((Boolean)a).booleanValue(), ((Boolean)b).booleanValue());

		if (a instanceof Date && b instanceof Date)
			return ((Date)a).compareTo((Date)b);

		// Strings are ordered by ChineseComparator, not by String.compareTo.
		if (a instanceof String && b instanceof String)
			return ChineseComparator.getInstance().compare((String)a, (String)b);

		// Mixed kinds such as a number and a string are not comparable.
		throw new ReportError(getDataType(a)+"与"+getDataType(b)+"不能比较");

	}

	/**
	 * 相除
	 */
	static public Object divide(Object a, Object b)
	{

		a = getSingleValue(a);
		b = getSingleValue(b);
		if (a == null || b == null)
			return null;
		if (a instanceof Number && b instanceof Number)
		{
			// Checked through doubleValue before the switch, so an Integer 0 or BigDecimal 0.00
			// divisor also returns INFINITY instead of throwing.
			if (((Number)b).doubleValue() == 0)
				return INFINITY;

			try
			{
				switch (getMaxNumberType(a, b))
				{
					// Integer and long operands are divided as doubles, so 7 / 2 gives 3.5, not 3.
					case INTEGER:
					case LONG:
					case DOUBLE:
						return new Double(doubleValue(a)/doubleValue(b));
					case BIGDECIMAL:
						// For example 1 / 3 with a BigDecimal operand gives
						// 0.33333333333333333333, twenty digits rounded half-up.
						return toBigDecimal(a).divide(toBigDecimal(b), divideScale, divideRound);
				}
			}
			catch (ArithmeticException ae)
			{
				// Arithmetic failures from BigDecimal surface as ReportError.
				throw new ReportError(ae.getMessage());
			}
		}
		throw new ReportError(getDataType(a)+"与"+getDataType(b)+"不能相除");

	}

	public static double doubleValue(Object a)
	{

		if (a instanceof Number)
		{
			return ((Number)a).doubleValue();
		}
		throw new RuntimeException(getDataType(a)+"不能取双精度浮点数");

	}

	/**
	 * 相等比较
	 */
	static public boolean equals(Object a, Object b)
	{

		a = getSingleValue(a);
		b = getSingleValue(b);
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;
		// The same class uses equals, so BigDecimal 1.0 and 1.00 differ by scale. Different
		// classes go through compare, so Integer 1 equals Double 1.0, while a number against a
		// string throws ReportError.
		if (a.getClass().equals(b.getClass()))
			return a.equals(b);
		else
			return compare(a, b) == 0;

	}

	static public String format(Object exp, String format)
	{

		// Dates and numbers use patterns from ConvertData, lists are formatted element by element
		// and joined with commas, and anything else falls back to toString.
		if (exp instanceof Date)
		{
			return ConvertData.getDateFormat(format).format(exp);
		}
		if (isNumber(exp))
		{
			return ConvertData.getNumberFormat(format).format(exp);
		}
		if (exp instanceof List)
		{
			List list = (List)exp;
			StringBuffer s = new StringBuffer();
			int n = list.size();
			for (int i = 0; i < n; i++)
			{
				if (i > 0)
					s.append(',');
				s.append(format(list.get(i), format));
			}
			return s.toString();
		}
		return toString(exp);

	}

	static public String getDataType(Object a)
	{

		if (a == null)
			return "空对象";
		if (a instanceof String)
			return "字符串";
		if (a instanceof Double)
			return "双精度浮点数";
		if (a instanceof Integer)
			return "整数";
		if (a instanceof Long)
			return "长整数";
		if (a instanceof Boolean)
			return "布尔型";
		if (a instanceof BigDecimal)
			return "长小数";
		if (a instanceof Short)
			return "短整数";
		if (a instanceof Date)
			return "日期";
		if (a instanceof Byte)
			return "字节";
		// Unknown types are reported by class name.
		return a.getClass().getName();

	}

	static public Env getEnv()
	{

		// May return a new Env after the previous one was collected, so state kept in an Env can
		// vanish between calls.
		Env env = null;
		if (envRef != null)
			env = (Env)envRef.get();
		if (env == null)
		{
			env = new Env();
			envRef = new SoftReference(env);
		}
		return env;

	}

	static public String getExp(Object exp)
	{

		if (exp == null)
			return null;
		if (exp instanceof CellExt)
			return ((CellExt)exp).getId();
		else if (exp instanceof String)
			return Escape.addEscAndQuote((String)exp);
		else
			return exp.toString();

	}

	protected static int getMaxNumberType(Object a, Object b)
	{

		int i = getNumberType(a);
		int j = getNumberType(b);
		// The higher code wins, so INTEGER against DOUBLE gives DOUBLE.
		return (i >= j) ? i : j;

	}

	protected static int getNumberType(Object x)
	{

		if (x instanceof Integer)
			return INTEGER;
		if (x instanceof Long)
			return LONG;
		if (x instanceof Double)
			return DOUBLE;
		if (x instanceof BigInteger)
			return BIGDECIMAL;
		if (x instanceof BigDecimal)
			return BIGDECIMAL;
		if (x instanceof Byte)
			return INTEGER;
		if (x instanceof Short)
			return INTEGER;
		if (x instanceof Float)
			return DOUBLE;
		// Number subclasses outside this list, such as AtomicLong, throw a RuntimeException with
		// no message.
		throw new RuntimeException();

	}

	public static Object getSingleValue(Object a)
	{

		return getSingleValue(a, false);

	}

	public static Object getSingleValue(Object a, boolean forCS)
	{

		Object b = getValue(a, forCS);
		// A list stands for multiple values; single-value callers get its first element, or null
		// when it is empty.
		if (b instanceof List)
		{
			List list = (List)b;
			if (list.size() == 0)
				b = null;
			else
				b = list.get(0);
		}
		return b;

	}

	public static Object getValue(Object a)
	{

		return getValue(a, false);

	}

	/**
	 * 返回对象的数值
	 * 
	 * @param a
	 *            对象
	 * @param forCS
	 *            是否为数据单元格
	 * @return 对象的数值
	 */
	public static Object getValue(Object a, boolean forCS)
	{

		// Variables resolve themselves using the forCS flag.
		if (a instanceof Variable)
			return ((Variable)a).getValue(forCS);
		if (a instanceof List)
		{
			List list = (List)a;
			for (int i = 0; i < list.size(); i++)
			{
				// Elements are resolved in place in the given list, which is then returned, and
				// always with forCS false.
				list.set(i, getValue(list.get(i)));
			}
			return list;
		}
		return a;

	}

	public static int intValue(Object a)
	{

		if (a instanceof Number)
		{
			return ((Number)a).intValue();
		}
		throw new RuntimeException(getDataType(a)+"不能取整数");

	}

	static public boolean isNumber(Object exp)
	{

		if (exp instanceof Number)
			return true;
		return false;

	}

	public static long longValue(Object a)
	{

		if (a instanceof Number)
		{
			return ((Number)a).longValue();
		}
		throw new RuntimeException(getDataType(a)+"不能取长整数");

	}

	/**
	 * 求余数
	 */
	static public Object mod(Object a, Object b)
	{

		a = getSingleValue(a);
		b = getSingleValue(b);
		if (a == null || b == null)
			return null;
		if (a instanceof Number && b instanceof Number)
			switch (getMaxNumberType(a, b))
			{
				case INTEGER:
					// Integer and long remainders keep Java's sign rule, so -7 % 3 gives -1; a
					// zero integer divisor throws ArithmeticException.
					return new Integer(intValue(a)%intValue(b));
				case LONG:
					return new Long(longValue(a)%longValue(b));
				case DOUBLE:
				// BigDecimal operands are reduced to double for the remainder, so precision beyond
				// a double is lost.
				case BIGDECIMAL:
					return new Double(doubleValue(a)%doubleValue(b));
			}
		throw new ReportError(getDataType(a)+"与"+getDataType(b)+"不能求余");

	}

	/**
	 * 相乘
	 */

	static public Object multiply(Object a, Object b)
	{

		a = getSingleValue(a);
		b = getSingleValue(b);
		if (a == null || b == null)
			return null;
		if (a instanceof Number && b instanceof Number)
			switch (getMaxNumberType(a, b))
			{
				case INTEGER:
					// int multiplication wraps on overflow; 65536 * 65536 gives 0.
					return new Integer(intValue(a)*intValue(b));
				case LONG:
					return new Long(longValue(a)*longValue(b));
				case DOUBLE:
					return new Double(doubleValue(a)*doubleValue(b));
				case BIGDECIMAL:
					return toBigDecimal(a).multiply(toBigDecimal(b));
			}
		throw new ReportError(getDataType(a)+"与"+getDataType(b)+"不能相乘");

	}

	static public Object negate(Object a)
	{

		a = getSingleValue(a);
		if (a == null)
			return null;

		if (a instanceof Number)
		{
			switch (getNumberType(a))
			{
				case INTEGER:
					return new Integer(-intValue(a));
				case LONG:
					return new Long(-longValue(a));
				case DOUBLE:
					return new Double(-doubleValue(a));
				case BIGDECIMAL:
					return toBigDecimal(a).negate();
			}
		}
		throw new ReportError(getDataType(a)+"不能求负");

	}

	static public Object parse(String source)
	{

		return parse(source, true);

	}

	static public Object parse(String source, boolean removeEsc)
	{

		// Empty text means null, but text made only of spaces is returned unchanged.
		if (source.length() == 0)
			return null;
		String text = source.trim();
		int len = text.length();
		if (len == 0)
			return source;

		char c = text.charAt(0);
		// A leading quote marks a string literal; when removeEsc is set, escapes and quotes are
		// stripped from the untrimmed source.
		if (c == '"' || c == '\'')
		{
			return (removeEsc ? Escape.removeEscAndQuote(source) : source);
		}

		// Keywords are matched case-insensitively, so "NULL" and "True" work.
		if (text.equalsIgnoreCase("null"))
		{
			return null;
		}

		if (text.equalsIgnoreCase("true"))
		{
			return Boolean.TRUE;
		}

		if (text.equalsIgnoreCase("false"))
		{
			return Boolean.FALSE;
		}

		// Hex text like "0x1F" becomes the long value 31; if it is not valid hex, the later
		// parsers still get a try.
		if (len > 2 && c == '0' && (text.charAt(1) == 'X' || text.charAt(1) == 'x'))
		{
			try
			{
				return ConvertData.getLong(Long.parseLong(text.substring(2), 16));
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		// The narrowest type is tried first: "12" gives an integer, "3000000000" overflows int and
		// becomes a Long, and "1.5" reaches Double.
		try
		{
			return ConvertData.getInteger(Integer.parseInt(text));
		}
		catch (NumberFormatException nfi)
		{
		}

		try
		{
			return new Long(Long.parseLong(text));
		}
		catch (NumberFormatException nfl)
		{
		}

		try
		{
			// Double also accepts forms such as "1e3" and "NaN".
			return new Double(text);
		}
		catch (NumberFormatException nfd)
		{
		}
		// Text that is not numeric is tried as a date, and if that fails the original string comes
		// back.
		return parseDate(source);

	}

	static public Object parseDate(String exp)
	{

		// Tries the date, then time, then timestamp formats of DateTimeTool, returning the input
		// string when none parses.
		try
		{
			return DateTimeTool.parseDate(exp);
		}
		catch (ParseException e0)
		{
			try
			{
				return DateTimeTool.parseTime(exp);
			}
			catch (ParseException e1)
			{
				try
				{
					return DateTimeTool.parseTimestamp(exp);
				}
				catch (ParseException e2)
				{
					return exp;
				}
			}
		}

	}

	/**
	 * 相减
	 */
	static public Object subtract(Object a, Object b)
	{

		a = getSingleValue(a);
		b = getSingleValue(b);
		// A null minuend negates the other side, so null - 5 gives -5; a null subtrahend returns a
		// unchanged.
		if (a == null)
			return negate(b);
		if (b == null)
			return a;
		if (a instanceof Number && b instanceof Number)
			switch (getMaxNumberType(a, b))
			{
				case INTEGER:
					return new Integer(intValue(a)-intValue(b));
				case LONG:
					return new Long(longValue(a)-longValue(b));
				case DOUBLE:
					return new Double(doubleValue(a)-doubleValue(b));
				case BIGDECIMAL:
					return toBigDecimal(a).subtract(toBigDecimal(b));
			}
		throw new ReportError(getDataType(a)+"与"+getDataType(b)+"不能相减");

	}

	static public BigDecimal toBigDecimal(Object x)
	{

		if (x instanceof BigDecimal)
			return (BigDecimal)x;
		if (x instanceof BigInteger)
			return new BigDecimal((BigInteger)x);
		if (x instanceof Long)
			return BigDecimal.valueOf(((Long)x).longValue());
		// Other numbers pass through a double, and new BigDecimal(double) keeps the exact binary
		// value, so a Float 0.1 becomes a long expansion rather than 0.1.
		return new BigDecimal(doubleValue(x));

	}

	public static String toString(Object exp)
	{

		// Lists are joined with commas, converting each element recursively; null gives an empty
		// string and dates use the timestamp format.
		exp = getValue(exp);
		if (exp == null)
			return "";
		else if (exp instanceof List)
		{
			List list = (List)exp;
			int n = list.size();
			StringBuffer s = new StringBuffer(n*10);
			for (int i = 0; i < n; i++)
			{
				if (i > 0)
					s.append(',');
				s.append(toString(list.get(i)));
			}
			return s.toString();
		}
		else if (exp instanceof Date)
			return DateTimeTool.formatTimestamp((Date)exp);
		else
			return exp.toString();

	}

}
