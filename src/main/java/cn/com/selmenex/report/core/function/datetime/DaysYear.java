/*
 * Gives the number of days in a year from one argument, which may be a Date, a date string or a
 * numeric year. The argument is evaluated and unwrapped, strings are turned into Dates, and the
 * value goes to the environment's date factory. The count is boxed with ConvertData.getInteger,
 * and a null argument yields null.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

import java.util.Date;

/**
 * <p>
 * Title: 取日期所在年份的天数
 * </p>
 * 
 * <p>
 * Description: 用法:daysyear(date),参数为日期、字符串或年份
 * </p>
 */
public class DaysYear extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("daysyear函数参数列表为空");
		Object result = ConvertTool.getValue(((ExpParse) paramList.get(0))
				.calculate());
		if (result == null)
			return result;
		// A string that ConvertTool.parseDate does not turn into a Date is rejected here; one that
		// parses goes on to the Date branch below.
		if (result instanceof String) {
			result = ConvertTool.parseDate((String) result);
			if (!(result instanceof Date))
				throw new ReportError("字符串" + result + "不能转换成日期");
		}
		if (result instanceof Date) {
			return ConvertData.getInteger(env.getDateFactory().daysInYear(
					(Date) result));
		}
		// A number is taken as the year itself; intValue truncates, so 2024.9 is asked about as
		// 2024.
		if (result instanceof Number) {
			return ConvertData.getInteger(env.getDateFactory().daysInYear(
					((Number) result).intValue()));
		}
		throw new ReportError("daysyear函数参数类型不正确，应为日期型或字符型");
	}
}
