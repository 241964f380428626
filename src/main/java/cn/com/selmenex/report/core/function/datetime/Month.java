/*
 * Gets the month of a date from one argument, a Date or a string that ConvertTool.parseDate turns
 * into one. A null argument passes through as null; the month comes from the environment's date
 * factory and is boxed with ConvertData.getInteger.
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
 * Title: 取月份
 * </p>
 * 
 * <p>
 * Description: 用法:month(date),参数为一个时间类型
 * </p>
 */
public class Month extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("month函数参数列表为空");
		Object result = ConvertTool.getValue(((ExpParse) paramList.get(0))
				.calculate());
		if (result == null)
			return result;
		// A string that does not parse to a Date is rejected here; one that parses goes on to the
		// Date branch below.
		if (result instanceof String) {
			result = ConvertTool.parseDate((String) result);
			if (!(result instanceof Date))
				throw new ReportError("字符串" + result + "不能转换成日期");
		}
		if (result instanceof Date) {
			return ConvertData.getInteger(env.getDateFactory().month((Date) result));
		}
			throw new ReportError("month函数参数类型不正确，应为日期型或字符型");
	}
}
