/*
 * Adds a number of days to a base date and returns the new Date. The base may be a Date or a
 * string parsed by ConvertTool.parseDate. A null for either argument yields null, and wrong types
 * raise ReportError.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：afterdays 输入一个基准时间，从基准时间返回x天后精确到毫秒的日期时间
 * <p>
 * <b>语法</b>：afterdays(&lt;基准时间&gt; , &lt;天数&gt;)<br>
 * <b>参数</b>：基准时间为时间类型,天数为数值<br>
 * <b>功能</b>：返回基准时间之后x天的日期和时间<br>
 * </p> <b>示例</b>：<br>
 * afterdays('2013-7-14',10)<br>
 * afterdays(us15!C3,d5)<br>
 * </p>
 */
public class AfterDays extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() < 2)
			throw new ReportError("afterdays函数参数数目应为2");
		// Only the first two parameters are read; any further ones are ignored.
		ExpParse baseExp = (ExpParse) paramList.get(0);
		ExpParse daysExp = (ExpParse) paramList.get(1);
		Object base = ConvertTool.getValue(baseExp.calculate());
		Object days = ConvertTool.getValue(daysExp.calculate());
		if (base == null || days == null)
			return null;
		if(base instanceof String) {
			base = ConvertTool.parseDate((String)base);
			if(!(base instanceof java.util.Date)) {
				throw new ReportError("字符串"+base+"不能转换成日期");
			}
		}
		if (!(base instanceof java.util.Date)||!ConvertTool.isNumber(days))
			throw new ReportError("afterdays函数参数类型不正确");
		// The day count from ConvertTool.longValue is scaled to milliseconds: 10 days is 10 ×
		// 86,400,000 = 864,000,000 ms. The result is exactly that many milliseconds after the base
		// time.
		long baseTime = ((java.util.Date) base).getTime();
		long addlong = ConvertTool.longValue(days);
		addlong = addlong * 24 * 3600 * 1000;
		return new java.util.Date(baseTime + addlong);
	}
}
