/*
 * Implements the expression function asc: the first argument must evaluate to a string, an
 * optional second gives a 1-based position, and the result is the char value at that position as
 * an Integer.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 返回字符的ASCII码整数值，默认返回某字符串中的第一个字符的ASCII码
 * 
 * asc(string[,n])
 * 
 * string第1个参数为任一字符串，n为整数表示取第N个字符
 * 
 * 如果指定string之外的数字，则函数值为null
 * 
 * asc("word",1)=119
 * 
 */
public class Asc extends FunctionUnit {

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
	 */
	public Object calculate() {
		if (paramList.size() == 0) {
			throw new ReportError("asc函数参数列表为空");
		}
		Object param_obj = ConvertTool.getValue((((ExpParse) paramList.get(0))
				.calculate()));
		if (!(param_obj instanceof String)) {
			throw new ReportError("asc函数参数1应为字符串");
		}
		// Defaults to the first character; a fractional position is cut by intValue, so 2.7 picks
		// 'o' in "word" and gives 111.
		int index = 1;
		if (paramList.size() > 1) {
			Object index_obj = ConvertTool.getValue((((ExpParse) paramList.get(1))
					.calculate()));
			if (!(index_obj instanceof Number)) {
				throw new ReportError("asc函数参数2应为正整数");
			}
			index = ((Number) index_obj).intValue();
		}
		String s = (String) param_obj;
		// A zero, negative or past-the-end position yields null instead of an error.
		if (s.length() < index || index <= 0)
			return null;
		else {
			Integer result = new Integer(s.charAt(index - 1));
			return result;
		}
	}
}
