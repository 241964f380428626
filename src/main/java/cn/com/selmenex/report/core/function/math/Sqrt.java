/*
 * Returns the square root of its numeric first argument as a Double; a negative number gives NaN
 * as Math.sqrt does, null passes through, and non-numbers raise a ReportError.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Sqrt extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("sqrt函数参数为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object p = exp.calculate();
		p = ConvertTool.getValue(p);
		if (p == null)
			return p;
		if (!ConvertTool.isNumber(p))
			throw new ReportError("sqrt函数参数1应为数字");
		return new Double(Math.sqrt(ConvertTool.doubleValue(p)));
	}
}
