/*
 * Splits the current data-set group into ranges by handing the expression, the list of split
 * values and two boolean flags to Group.group. The flags come from the optional third and fourth
 * arguments, each with its own default.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * 数据集分段函数
 * <p>
 * <b>语法</b>：ds.scope(表达式, 分段值列表[, 含边界标志[, 升序标志]])<br>
 * 分段值列表有 n 个值时分为 n+1 组，组值为 0..n。升序标志缺省为 true（分段值从小到大），
 * 含边界标志缺省为 false（等于分段值的行归入后一组）。
 * </p>
 * <p><b>示例</b>：ds1.scope(amount, [10, 20]) 把 5 分入第0组，10、15 分入第1组，25 分入第2组
 * </p>
 */
public class DSScope extends DSFunction {
	public Object calculate() {
		if (paramList.size() < 2 || paramList.get(0) == null || paramList.get(1) == null) {
			throw new ReportError("scope函数缺少参数");
		}
		Object list = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
		if (!(list instanceof List)) {
			throw new ReportError("scope函数第2个参数应为列表");
		}
		boolean not = getFlag(2, false);
		boolean single = getFlag(3, true);
		return ds.getCurrentGroup().group((ExpParse) paramList.get(0), (List) list, not, single);
	}

	private boolean getFlag(int i, boolean def) {
		// A missing or null argument takes the default, which is false for the third argument and
		// true for the fourth.
		if (paramList.size() <= i || paramList.get(i) == null) {
			return def;
		}
		Object o = ConvertTool.getValue(((ExpParse) paramList.get(i)).calculate());
		if (!(o instanceof Boolean)) {
			// i is 0-based, so the message gives the 1-based position: i = 2 reports parameter 3.
			throw new ReportError("scope函数第" + (i + 1) + "个参数应为布尔值");
		}
		return ((Boolean) o).booleanValue();
	}

	@Override
	protected boolean isExtended() {
		return true;
	}
}
