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
	/**
	 * Either argument being null gives null. A string base time is parsed as a date first. The day
	 * count is taken as a whole number.
	 */
	public Object calculate() {
		if (paramList.size() < 2)
			throw new ReportError("afterdays函数参数数目应为2");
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
			throw new ReportError("afterdays函数参数类型不正确");
		long l1 = ((java.util.Date) o1).getTime();
		long addlong = ConvertTool.longValue(o2);
		// One day is 86,400,000 ms, so 10 days adds 864,000,000 ms.
		addlong = addlong * 24 * 3600 * 1000;
		return new java.util.Date(l1 + addlong);
	}
}
