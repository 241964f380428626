/*
 * Returns ConvertTool.abs of its first argument when that evaluates to a number; null passes
 * through unchanged, any non-numeric value raises a ReportError, and extra arguments are ignored.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Abs extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("abs函数参数为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object num = exp.calculate();
		num = ConvertTool.getValue(num);
		if (num == null)
			return num;
		if (ConvertTool.isNumber(num))
			return ConvertTool.abs(num);
		else
			throw new ReportError("abs函数参数1应为数字");
	}
}
