/*
 * Raises its first numeric argument to the power of the second and returns the Math.pow result as
 * a Double; fewer than two arguments is an error, and any beyond the second are ignored.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Pow extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() < 2)
			throw new ReportError("pow函数参数数目应为2");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object p = exp.calculate();
		p = ConvertTool.getValue(p);
		if (p == null)
			return p;
		exp = (ExpParse) paramList.get(1);
		Object q = exp.calculate();
		q = ConvertTool.getValue(q);
		// Nulls are checked before types, so a non-numeric first argument with a null second
		// returns null rather than an error; the second argument is never evaluated when the first
		// is null.
		if (q == null)
			return q;
		if (!ConvertTool.isNumber(p))
			throw new ReportError("pow函数参数1应为数字");
		if (!ConvertTool.isNumber(q))
			throw new ReportError("pow函数参数2应为数字");
		return new Double(Math.pow(ConvertTool.doubleValue(p), ConvertTool
				.doubleValue(q)));
	}
}
