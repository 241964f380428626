/*
 * Converts its numeric first argument to an Integer through ConvertTool.intValue, so any rounding
 * or truncation is the one that helper applies; null passes through and non-numbers raise a
 * ReportError.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Int extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("int函数参数列表为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object num = exp.calculate();
		num = ConvertTool.getValue(num);
		if (num == null)
			return null;
		if (!ConvertTool.isNumber(num))
			throw new ReportError("int函数参数1应为数字");
		return new Integer(ConvertTool.intValue(num));
	}
}
