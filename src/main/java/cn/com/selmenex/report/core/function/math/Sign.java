/*
 * Returns, as an Integer, ConvertTool.compare of its numeric argument against zero, so the
 * possible results are exactly those compare produces; null passes through and non-numbers raise a
 * ReportError.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Sign extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("sign函数参数为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object num = exp.calculate();
		num = ConvertTool.getValue(num);
		if (num == null)
			return num;
		if (!ConvertTool.isNumber(num))
			throw new ReportError("sign函数参数1应为数字");
		return new Integer(ConvertTool.compare(num, new Integer(0)));
	}
}
