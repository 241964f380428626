package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * <b>函数名</b>：min
 * <p>
 * <b>语法</b>：min(&lt;运算表达式&gt;)<br>
 * <b>参数</b>：运算表达式 为具有多个值或对象的运算表达式<br>
 * <b>功能</b>：取运算表达式列表中的最小值或最小的对象<br>
 * min直接作用于列表，返回列表中最小的元素<br>
 * </p><p>
 * min函数经常与<b>select</b>函数配合使用，形成选择类函数，用于在指定条件下的统计数值以及单元格列表
 * 选择函数的使用说明及例子参看<b>sum</b>函数
 * </p>
 */
public class Min extends FunctionUnit {
	/**
	 * Null items in the list are skipped, so an empty or all-null list returns null. A value that
	 * is not a list is returned unchanged.
	 */
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("最小值函数参数列表为空");
		ExpParse exp = (ExpParse) paramList.get(0);
		if (exp == null)
			throw new ReportError("最小值函数出现无效参数");
		Object value = ConvertTool.getValue(exp.calculate());
		if (value instanceof List) {
			Object min = null;
			List list = (List) value;
			for (int i = 0; i < list.size(); i++) {
				// Each item is unwrapped to a single value before it is compared.
				Object sub = ConvertTool.getSingleValue(list.get(i));
				if (sub == null)
					continue;
				if (min == null)
					min = sub;
				else if (ConvertTool.compare(min, sub) > 0)
					min = sub;
			}
			return min;
		} else
			return value;
	}
}
