package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.util.ReportError;

/**
 * 数据集分组函数
 * <p>
 * <b>语法</b>：ds.group(分组表达式[, 降序标志[, 过滤条件[, 排序表达式]]])<br>
 * 降序标志为布尔值，true 为降序；过滤在排序之前进行。
 * </p>
 */
public class DSGroup extends DSFunction {
	// 实现group函数分析
	public Object calculate() {
		if (paramList.size() == 0 || paramList.get(0) == null) {
			throw new ReportError("group函数参数列表为空");
		}
		ExpParse sortFlag = getParam(1);
		// A constant sort flag that evaluates to null is treated as no flag.
		if (sortFlag != null && sortFlag.isConstantExpression() && sortFlag.calculate() == null) {
			sortFlag = null;
		}
		return ds.getCurrentGroup().group(getParam(0), sortFlag, getParam(2), getParam(3));
	}

	private ExpParse getParam(int i) {
		return paramList.size() > i ? (ExpParse) paramList.get(i) : null;
	}

	@Override
	protected boolean isExtended() {
		return true;
	}
}
