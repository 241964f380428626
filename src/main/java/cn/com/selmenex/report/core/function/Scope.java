package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * <b>函数名</b>：scope
 * <p>
 * <b>语法</b>：scope(&lt;表达式&gt;,&lt;分段值列表&gt;[,&lt;含边界标志&gt;[,&lt;升序标志&gt;]])<br>
 * <b>功能</b>：返回表达式的值所在的分段号。分段值列表有 n 个值时分段号为 0..n，规则同数据集的scope函数：
 * 升序标志缺省为 true（分段值从小到大），含边界标志缺省为 false（等于分段值的归入后一段）<br>
 * </p>
 * <p><b>示例</b>：<br>
 * scope(15, [10, 20]) 返回 1
 * </p>
 */
public class Scope extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() < 2 || paramList.size() > 4 || paramList.get(0) == null
				|| paramList.get(1) == null)
			throw new ReportError("scope函数参数个数应为2到4");
		Object value = ConvertTool.getSingleValue(((ExpParse) paramList.get(0)).calculate());
		Object list = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
		if (!(list instanceof List))
			throw new ReportError("scope函数第2个参数应为列表");
		boolean not = getFlag(2, false);
		boolean single = getFlag(3, true);
		List bounds = (List) list;
		int x;
		// Ascending: stop at the first boundary above the value (or at it, with not). Descending:
		// stop at the first boundary below it (or at it).
		for (x = 0; x < bounds.size(); x++) {
			int comparison = ConvertTool.compare(value, bounds.get(x));
			if (single ? (not ? comparison <= 0 : comparison < 0)
					: (not ? comparison >= 0 : comparison > 0))
				break;
		}
		return ConvertData.getInteger(x);
	}

	private boolean getFlag(int i, boolean def) {
		if (paramList.size() <= i || paramList.get(i) == null)
			return def;
		Object o = ConvertTool.getValue(((ExpParse) paramList.get(i)).calculate());
		if (!(o instanceof Boolean))
			throw new ReportError("scope函数第" + (i + 1) + "个参数应为布尔值");
		return ((Boolean) o).booleanValue();
	}
}
