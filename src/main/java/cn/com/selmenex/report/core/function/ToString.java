/*
 * Implements str(): the first expression is evaluated and resolved through ConvertTool.getValue.
 * It is then either formatted with a pattern string by ConvertTool.format or turned into text by
 * ConvertTool.toString.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：str、tostring
 * <p>
 * <b>语法</b>：str(&lt;表达式&gt;[,&lt;格式串&gt;])<br>
 * <b>功能</b>：把表达式的值转换为字符串，给出格式串时按格式串(数值或日期格式)格式化；空值为空串<br>
 * </p>
 * <p><b>示例</b>：<br>
 * str(12.5,'#,##0.00') 返回 "12.50"
 * </p>
 */
public class ToString extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0 || paramList.size() > 2)
			throw new ReportError("str函数参数个数应为1或2");
		ExpParse ep = (ExpParse) paramList.get(0);
		if (ep == null)
			throw new ReportError("str函数出现无效参数");
		Object value = ConvertTool.getValue(ep.calculate());
		// A null second parameter is treated as if no pattern were given.
		if (paramList.size() == 2 && paramList.get(1) != null) {
			Object pattern = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
			if (!(pattern instanceof String))
				throw new ReportError("str函数的格式参数应为字符串");
			return ConvertTool.format(value, (String) pattern);
		}
		return ConvertTool.toString(value);
	}
}
