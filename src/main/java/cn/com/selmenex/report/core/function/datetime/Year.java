/*
 * Extracts the year of a date argument through the environment's date factory and boxes it with
 * ConvertData.getInteger; the argument may be a Date or a String, which is first run through
 * ConvertTool.parseDate, and extra arguments are ignored.
 */
package cn.com.selmenex.report.core.function.datetime;

import java.util.Date;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

public class Year extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("year函数参数列表为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object param1 = exp.calculate();
		param1 = ConvertTool.getValue(param1);
		// Null input is returned as is rather than rejected.
		if (param1 == null)
			return param1;
		if (param1 instanceof String) {
			param1 = ConvertTool.parseDate((String) param1);
			if (!(param1 instanceof Date))
				throw new ReportError("字符串" + param1 + "不能转换成日期");
		}
		if (param1 instanceof Date)
			return ConvertData.getInteger(env.getDateFactory().year((Date) param1));
		throw new ReportError("year函数参数类型不正确，应为日期型或字符型");
	}
}
