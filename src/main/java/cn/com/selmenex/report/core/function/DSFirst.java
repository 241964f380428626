/*
 * Filters the current data-set group and returns its first row rather than a plain value; the
 * expression is evaluated on that row and stored into it with setValue before the row is returned.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

/**
 * 取数据集第一行函数
 * <p>
 * <b>语法</b>：ds.first(表达式[, 过滤条件])<br>
 * 取当前分组中满足条件的第一行，其值为该行的表达式值；无行时返回空。
 * </p>
 */
public class DSFirst extends DSFunction
{
	// 实现first函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() == 0 || paramList.get(0) == null)
		{
			throw new ReportError("first函数参数列表为空");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		ExpParse exp = null;
		if (paramList.size() > 1)
		{
			exp = (ExpParse) paramList.get(1);
		}
		Group group = ds.getCurrentGroup().filter(exp);
		// An empty filtered group gives null, and the expression is never evaluated.
		if (group.getRowCount() == 0)
		{
			return null;
		}
		Row row = group.getRow(0);
		row.setValue(row.evaluate(pe));
		return row;
	}
}
