/*
 * Rounds its numeric first argument to a Double, either to a whole number or, given a second
 * Integer argument, to that many decimal places.
 */
package cn.com.selmenex.report.core.function.math;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class Round extends FunctionUnit {
	public Object calculate() {
		int parCount = paramList.size();
		if (parCount == 0)
			throw new ReportError("round函数参数为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		Object num = exp.calculate();
		num = ConvertTool.getValue(num);
		if (num == null)
			return null;
		if (!ConvertTool.isNumber(num))
			throw new ReportError("round函数参数1应为数字");
		if (parCount == 1) {
			return new Double(Math.round(ConvertTool.doubleValue(num)));
		} else {
			Object arg2 = ((ExpParse) paramList.get(1)).calculate();
			arg2 = ConvertTool.getValue(arg2);
			if (arg2 == null)
				return null;
			if (!(arg2 instanceof Integer))
				throw new ReportError("round函数参数2应该为整数");
			// With d digits the value is scaled by 10^d, so 3.14159 with d = 2 becomes 314.159,
			// rounds to 314, then 3.14; d = -2 turns 1234 into 1200.0. Only an Integer d is
			// accepted, and ties round upward as Math.round does, so 2.5 gives 3.0 and -2.5 gives
			// -2.0.
			double scale = Math.pow(10.0, ((Integer)arg2).intValue());
			return new Double(Math.round(ConvertTool.doubleValue(num) * scale) / scale);
		}
	}
}
