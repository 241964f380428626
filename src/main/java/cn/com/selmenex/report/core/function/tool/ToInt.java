/*
 * Implements the expression function toint, which converts a string or number argument to an
 * Integer via ConvertData.getInteger, returning Integer values as they are and null for null.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * 
 * 转换为整数
 * 
 * toint(param)
 * 
 * 参数为null时返回null
 * 
 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
 */
public class ToInt extends FunctionUnit {
	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
	 */
	public Object calculate() {
		if (paramList.size() == 0) {
			throw new ReportError("toint函数参数为空");
		}
		Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
				.calculate()));
		if (param == null)
			return param;
		if (param instanceof String) {

			try {
				// parseInt accepts only whole decimal text, so "3.5" or " 3" ends in a
				// ReportError.
				return ConvertData.getInteger(Integer.parseInt((String) param));
			} catch (NumberFormatException e) {
				throw new ReportError("toint函数不能将非法字符串转换成整数");
			}
		} else if (param instanceof Integer) {
			return param;
		} else if (param instanceof Number) {
			// intValue truncates and wraps: 3.9 gives 3, and Long 3000000000 gives -1294967296.
			return ConvertData.getInteger(((Number) param).intValue());
		}
		throw new ReportError("toint函数参数应为合法字符串或数字");
	}
}
