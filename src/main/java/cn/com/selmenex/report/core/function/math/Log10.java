/*
 * Computes the base-10 logarithm as ln(x) divided by ln(10) and returns a Double; null passes
 * through and non-numbers raise a ReportError.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Log10 extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("log10函数参数为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object p = exp.calculate();
		p = ConvertTool.getValue(p);
		if (p == null)
			return p;
		if (!ConvertTool.isNumber(p))
			throw new ReportError("log10函数参数1应为数字");
		// The division can miss an exact power in the last digit, so 1000 gives
		// 2.9999999999999996.
		return new Double(Math.log(ConvertTool.doubleValue(p))
				/ Math.log(10d));
	}
}
