/*
 * Turns one report-expression argument into a weekday name. The argument is evaluated, unwrapped
 * by ConvertTool.getValue, and parsed if it is a String. The date factory's week value for the
 * resulting Date is then mapped by getDayName to one of the seven name constants.
 */
package cn.com.selmenex.report.core.function.datetime;

import java.util.Calendar;
import java.util.Date;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Week extends FunctionUnit {
	public static final String SUNDAY = "星期日";
	public static final String MONDAY = "星期一";
	public static final String TUESDAY = "星期二";
	public static final String WEDNESDAY = "星期三";
	public static final String THURSDAY = "星期四";
	public static final String FRIDAY = "星期五";
	public static final String SATURDAY = "星期六";

	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("week函数参数列表为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object param1 = exp.calculate();
		param1 = ConvertTool.getValue(param1);
		// A null value passes through as null instead of raising an error.
		if (param1 == null)
			return param1;
		if (param1 instanceof String) {
			param1 = ConvertTool.parseDate((String) param1);
			if (!(param1 instanceof Date))
				throw new ReportError("字符串" + param1 + "不能转换成日期");
		}
		if (param1 instanceof Date)
			return getDayName(env.getDateFactory().week((Date) param1));
		throw new ReportError("week函数参数类型不正确，应为日期型或字符型");
	}

	/**
	 * Maps a Calendar day-of-week constant, from SUNDAY as 1 up to SATURDAY as 7, to the matching
	 * name constant, so 2 gives MONDAY; any other value throws a plain RuntimeException rather
	 * than a ReportError.
	 */
	public static String getDayName(int day) {
		switch (day) {
		case Calendar.SUNDAY:
			return Week.SUNDAY;
		case Calendar.MONDAY:
			return Week.MONDAY;
		case Calendar.TUESDAY:
			return Week.TUESDAY;
		case Calendar.WEDNESDAY:
			return Week.WEDNESDAY;
		case Calendar.THURSDAY:
			return Week.THURSDAY;
		case Calendar.FRIDAY:
			return Week.FRIDAY;
		case Calendar.SATURDAY:
			return Week.SATURDAY;
		default:
			throw new RuntimeException();
		}
	}

}
