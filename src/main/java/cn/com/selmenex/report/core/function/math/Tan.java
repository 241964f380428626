/*
 * Returns the tangent of its numeric first argument, taken in radians, as a Double from Math.tan;
 * null passes through as null and any non-number raises a ReportError.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Tan extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("tan函数参数为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object p = exp.calculate();
		p = ConvertTool.getValue(p);
		if (p == null)
			return p;
		if (!ConvertTool.isNumber(p))
			throw new ReportError("tan函数参数1应为数字");
		return new Double(Math.tan(ConvertTool.doubleValue(p)));
	}
}
