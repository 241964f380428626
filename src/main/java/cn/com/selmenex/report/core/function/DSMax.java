package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

/**
 * 求数据集最大值函数
 * 
 */
public class DSMax extends DSFunction
{
	// 实现max函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() == 0)
		{
			throw new ReportError("max函数参数列表为空");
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
			// Null values are skipped, as in min.
			if (obj == null)
			{
				continue;
			}
			// Strictly smaller, so on ties the earliest row wins.
			if (value == null || ConvertTool.compare2(value, obj) < 0)
			{
				value = obj;
				row = tmp;
			}
		}
		// If the group is empty or every value is null, the result is null.
		if (value != null)
		{
			row.setValue(value);
			return row;
		}
		return null;
	}
}
