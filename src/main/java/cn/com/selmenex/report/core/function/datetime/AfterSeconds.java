/*
 * Returns a Date a given number of seconds after a base date. The base may be a Date or a string
 * parsed by ConvertTool.parseDate. A null argument gives null, and a base that is not a date or a
 * count that is not numeric raises ReportError.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：afterseconds 输入一个基准时间，从基准时间返回x秒后精确到毫秒的日期时间
 * <p>
 * <b>语法</b>：afterseconds(&lt;基准时间&gt;, &lt;秒数&gt;)<br>
 * <b>参数</b>：基准时间为时间类型,秒数为数值<br>
 * <b>功能</b>：返回基准时间之后x秒的日期和时间<br>
 * </p> <b>示例</b>：<br>
 * afterseconds('2013-7-14',100000)<br>
 * afterseconds(us15!C3,2000)<br>
 * </p>
 */
public class AfterSeconds extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() < 2) {
			throw new ReportError("afterseconds函数参数数目应为2");
		}
		ExpParse baseExp = (ExpParse) paramList.get(0);
		ExpParse secondsExp = (ExpParse) paramList.get(1);
		// Both arguments are evaluated before the null check, so each one is computed even when
		// the other turns out null.
		Object base = ConvertTool.getValue(baseExp.calculate());
		Object seconds = ConvertTool.getValue(secondsExp.calculate());
		if (base == null || seconds == null)
			return null;
		if(base instanceof String) {
			base = ConvertTool.parseDate((String)base);
			if(!(base instanceof java.util.Date)) {
				throw new ReportError("字符串"+base+"不能转换成日期");
			}
		}
		if (!(base instanceof java.util.Date)||!ConvertTool.isNumber(seconds))
			throw new ReportError("afterseconds函数参数类型不正确");
		long baseTime = ((java.util.Date) base).getTime();
		// The count is multiplied by 1000: 100000 seconds becomes 100,000,000 ms, which is 1 day 3
		// h 46 m 40 s after the base. Negative counts move backwards.
		long addlong = ConvertTool.longValue(seconds);
		addlong = addlong * 1000;
		return new java.util.Date(baseTime + addlong);
	}

}
