/*
 * Gets the hour of a date from one argument, a Date or a string that ConvertTool.parseDate turns
 * into one. A null argument passes through as null; the hour comes from the environment's date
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
 * Title: 取小时
 * </p>
 * 
 * <p>
 * Description: 用法:hour(date),参数为一个时间类型
 * </p>
 */
public class Hour extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("hour函数参数列表为空");
		Object result = ConvertTool.getValue(((ExpParse) paramList.get(0))
				.calculate());
		if (result == null)
			return result;
		// Converting strings first lets the single Date branch below serve both input kinds; a
		// string that does not yield a Date is rejected here.
		if (result instanceof String) {
			result = ConvertTool.parseDate((String) result);
			if (!(result instanceof Date))
				throw new ReportError("字符串" + result + "不能转换成日期");
		}
		if (result instanceof Date) {
			return ConvertData.getInteger(env.getDateFactory().hour((Date) result));
		}
			throw new ReportError("hour函数参数类型不正确，应为日期型或字符型");
	}
}
