/*
 * Implements sort(): the optional descending flag is read first, then the first expression is
 * evaluated. If the result is a list, a copy is ordered with ConvertTool.compare and returned.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <b>函数名</b>：sort
 * <p>
 * <b>语法</b>：sort(&lt;运算表达式&gt;[,&lt;降序标志&gt;])<br>
 * <b>参数</b>：运算表达式 为具有多个值或对象的运算表达式；降序标志为布尔值，true 为降序，缺省升序<br>
 * <b>功能</b>：返回按值排序后的新列表，空值排在最前(降序时最后)<br>
 * </p>
 * <p><b>示例</b>：<br>
 * sort(B3{}, true)
 * </p>
 */
public class Sort extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() == 0 || paramList.size() > 2)
			throw new ReportError("sort函数参数个数应为1或2");
		ExpParse ep = (ExpParse) paramList.get(0);
		if (ep == null)
			throw new ReportError("sort函数出现无效参数");
		boolean desc = false;
		if (paramList.size() == 2 && paramList.get(1) != null) {
			Object flag = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
			if (!(flag instanceof Boolean))
				throw new ReportError("sort函数第2个参数应为布尔值");
			desc = ((Boolean) flag).booleanValue();
		}
		// This runs after the flag, so a bad flag fails before the main expression is calculated;
		// a value that is not a List is returned unsorted.
		Object o = ConvertTool.getValue(ep.calculate());
		if (!(o instanceof List))
			return o;
		// A copy is sorted, so a constant list keeps its order.
		List list = new ArrayList((List) o);
		Comparator c = new Comparator() {
			public int compare(Object a, Object b) {
				return ConvertTool.compare(a, b);
			}
		};
		// reverseOrder flips the comparator, so the values ConvertTool.compare ranks lowest end up
		// last when descending.
		Collections.sort(list, desc ? Collections.reverseOrder(c) : c);
		return list;
	}

	/**
	 * A sorted list has several values.
	 */
	protected boolean isExtended() {
		return true;
	}
}
