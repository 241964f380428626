/*
 * Adds up the values of the first argument when it evaluates to a list and returns the total as a
 * Double. A value that is not a list is returned as is. getExp builds text instead of a number: it
 * joins each item's expression with '+' inside parentheses.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * <b>函数名</b>：sum
 * <p>
 * <b>语法</b>：sum(&lt;运算表达式&gt;)<br>
 * <b>参数</b>：运算表达式 为具有多个值或对象的运算表达式<br>
 * <b>功能</b>：求运算表达式列表中的表达式和<br>
 * sum直接作用于列表，返回列表中所有的表达式和<br>
 * </p><p>
 * sum函数经常与<b>选择</b>函数配合使用，形成选择类函数，用于在指定条件下的统计数值以及单元格列表
 * </p>
 * <p><b>示例</b>：<br>
 * 单元格选择函数 {}<br>
 * 选择函数：B1{A1=B2} 在sum中类似于sum(B1{A1=B2}),表示当A1单元格的值等于B2单元格时返回B1单元格
 * </p>
 */
public class Sum extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("sum函数参数列表为空");
		ExpParse ep = (ExpParse) paramList.get(0);
		if (ep == null)
			throw new ReportError("sum函数出现无效参数");
		// Null items are skipped, so an empty or all-null list sums to 0.0. For example, [2, null,
		// 3.5] gives 5.5.
		double sum = 0;
		Object o = ConvertTool.getValue(ep.calculate());
		if (o instanceof List) {
			List list = (List) o;
			for (int i = 0; i < list.size(); i++) {
				Object v = ConvertTool.getSingleValue(list.get(i));
				if (v != null) {
					sum += ConvertTool.doubleValue(v);
				}
			}
			return new Double(sum);
		}
		return o;
	}

	public String getExp() {
		if (paramList.size() == 0)
			throw new ReportError("sum函数参数列表为空");
		ExpParse ep = (ExpParse) paramList.get(0);
		if (ep == null)
			throw new ReportError("sum函数出现无效参数");
		// Here the raw result of the parameter is tested for a list without first passing through
		// ConvertTool.getValue.
		Object o = ep.calculate();
		if (o instanceof List) {
			List list = (List) o;
			int len = list.size();
			if (len > 0) {
				// Items a, b and c produce "(a+b+c)". An empty list falls through to return null.
				StringBuffer sb = new StringBuffer(32).append('(');
				for (int i = 0; i < len; i++) {
					if (i > 0)
						sb.append('+');
					sb.append(ConvertTool.getExp(list.get(i)));
				}
				return sb.append(')').toString();
			}
		} else
			return ConvertTool.getExp(o);
		return null;
	}
}
