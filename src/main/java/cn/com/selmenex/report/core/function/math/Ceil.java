/*
 * Rounds its numeric first argument up to the next whole number and returns it as an Integer; null
 * yields null.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Ceil extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("ceil函数参数列表为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object num = exp.calculate();
		num = ConvertTool.getValue(num);
		if (num == null)
			return null;
		if (!ConvertTool.isNumber(num))
			throw new ReportError("ceil函数参数1应为数字");
		// For example 2.1 gives 3 and -2.1 gives -2; results beyond int range clamp to
		// Integer.MAX_VALUE or Integer.MIN_VALUE in intValue.
		Double res = new Double(Math.ceil(ConvertTool.doubleValue(num)));
		return new Integer(res.intValue());
	}
}
