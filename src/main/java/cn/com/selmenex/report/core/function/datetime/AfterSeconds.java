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
	/**
	 * Either argument being null gives null. A string base time is parsed as a date first. The
	 * second count is taken as a whole number.
	 */
	public Object calculate() {
		if (paramList.size() < 2) {
			throw new ReportError("afterseconds函数参数数目应为2");
		}
		ExpParse e1 = (ExpParse) paramList.get(0);
		ExpParse e2 = (ExpParse) paramList.get(1);
		Object o1 = ConvertTool.getValue(e1.calculate());
		Object o2 = ConvertTool.getValue(e2.calculate());
		if (o1 == null || o2 == null)
			return null;
		if(o1 instanceof String) {
			o1 = ConvertTool.parseDate((String)o1);
			if(!(o1 instanceof java.util.Date)) {
				throw new ReportError("字符串"+o1+"不能转换成日期");
			}
		}
		if (!(o1 instanceof java.util.Date)||!ConvertTool.isNumber(o2))
			throw new ReportError("afterseconds函数参数类型不正确");
		long l1 = ((java.util.Date) o1).getTime();
		long addlong = ConvertTool.longValue(o2);
		// 100000 seconds adds 100,000,000 ms, which is about 27.8 hours.
		addlong = addlong * 1000;
		return new java.util.Date(l1 + addlong);
	}

}
