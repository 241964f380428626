/*
 * Finds the row of the bound data set's current group, after an optional filter in the second
 * parameter, whose value for the first parameter is smallest, stores that value on the row and
 * returns it.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

/**
 * 求数据集最小值函数
 * 
 */
public class DSMin extends DSFunction
{
	// 实现min函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() == 0)
		{
			throw new ReportError("min函数参数列表为空");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		ExpParse exp = null;
		if (paramList.size() > 1)
		{
			exp = (ExpParse) paramList.get(1);
		}
		Group group = ds.getCurrentGroup();
		group = group.filter(exp);
		Row row = null;
		Object value = null;
		int size = group.getRowCount();
		for (int i = 0; i < size; i++)
		{
			Row tmp = group.getRow(i);
			Object obj = ConvertTool.getSingleValue(tmp.evaluate(pe));
			if (obj == null)
			{
				if (row == null)
				{
					row = tmp;
				}
				continue;
			}
			if (value == null)
			{
				value = obj;
				row = tmp;
				continue;
			}
			// Only a strictly smaller value replaces the current one, so ties keep the earlier
			// row; for values null, 3, 1, 1 the result is the third row with value 1.
			if (ConvertTool.compare2(value, obj) > 0)
			{
				value = obj;
				row = tmp;
			}
		}
		// If every value is null, null is returned even though row holds the first row.
		if (value != null)
		{
			row.setValue(value);
			return row;
		}
		return null;
	}
}
