/*
 * Counts the rows of the current data-set group that pass the optional filter; given an
 * expression, it counts only rows where that expression has a non-null single value, and it
 * returns an Integer.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.util.ConvertData;

/**
 * 数据集计数函数
 * <p>
 * <b>语法</b>：ds.count([表达式[, 过滤条件]])<br>
 * 数当前分组中满足条件且表达式不为空的行；没有表达式时数全部满足条件的行。
 * </p>
 */
public class DSCount extends DSFunction
{
	// 实现count函数分析
	@Override
	public Object calculate()
	{
		ExpParse pe = null;
		if (paramList.size() > 0)
		{
			pe = (ExpParse) paramList.get(0);
		}
		ExpParse exp = null;
		if (paramList.size() > 1)
		{
			exp = (ExpParse) paramList.get(1);
		}
		Group group = ds.getCurrentGroup().filter(exp);
		int size = group.getRowCount();
		// Also reached when the first argument is present but null, so then only the filtered rows
		// are counted.
		if (pe == null)
		{
			return ConvertData.getInteger(size);
		}
		int count = 0;
		for (int i = 0; i < size; i++)
		{
			if (ConvertTool.getSingleValue(group.getRow(i).evaluate(pe)) != null)
			{
				count++;
			}
		}
		return ConvertData.getInteger(count);
	}
}
