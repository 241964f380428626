/*
 * Returns the environment date factory's end-of-week value for its first argument, which must
 * evaluate to a Date or to a String that ConvertTool.parseDate turns into one; null passes through
 * and any further arguments are never read.
 */
package cn.com.selmenex.report.core.function.datetime;

import java.util.Date;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class WeekEnd extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("weekend函数参数列表为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object param1 = exp.calculate();
		param1 = ConvertTool.getValue(param1);
		if (param1 == null)
			return param1;
		if (param1 instanceof String) {
			param1 = ConvertTool.parseDate((String) param1);
			if (!(param1 instanceof Date))
				throw new ReportError("字符串" + param1 + "不能转换成日期");
		}
		if (param1 instanceof Date)
			return env.getDateFactory().weekEnd((Date) param1);
		throw new ReportError("weekend函数参数类型不正确，应为日期型或字符型");
	}
}
