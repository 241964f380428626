/*
 * Evaluates parameters as condition/value pairs and returns the value after the first true
 * condition; a trailing unpaired parameter is the default.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

//case函数实现
public class Case extends FunctionUnit {
	// 实现case函数分析
	public Object calculate() {
		int size = paramList.size();
		int i = 0;
		while (i < size) {
			ExpParse pe = (ExpParse) paramList.get(i);
			if (pe == null) {
				throw new ReportError("case函数出现无效参数");
			}
			// For (a, x, b, y, z) the loop tests a at 0 and b at 2, then returns z at 4; with an
			// even count and no true condition it returns null.
			if (i >= size - 1) {
				return pe.calculate();
			}
			Object con = ConvertTool.getValue(pe.calculate());
			if (con instanceof Boolean) {
				if (con.equals(Boolean.TRUE)) {
					pe = (ExpParse) paramList.get(i + 1);
					if (pe == null) {
						throw new ReportError("case函数出现无效参数");
					}
					return pe.calculate();
				}
			} else {
				throw new ReportError("case函数参数类型不正确");
			}
			i += 2;
		}
		return null;
	}

	@Override
	public String getExp() {
		return ConvertTool.getExp(calculate());
	}

}
