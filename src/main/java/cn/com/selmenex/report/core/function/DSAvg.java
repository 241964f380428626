/*
 * Averages an expression over the rows of the current data-set group that pass the optional
 * filter, summing as doubles and dividing by the number of non-null values.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.util.ReportError;

/**
 * 数据集求平均值函数
 * <p>
 * <b>语法</b>：ds.avg(表达式[, 过滤条件])<br>
 * 对当前分组中满足条件的行求表达式的平均值；空值不计入，全部为空或无行时返回空。
 * </p>
 */
public class DSAvg extends DSFunction
{
	// 实现avg函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() == 0 || paramList.get(0) == null)
		{
			throw new ReportError("avg函数参数列表为空");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		ExpParse exp = null;
		if (paramList.size() > 1)
		{
			exp = (ExpParse) paramList.get(1);
		}
		Group group = ds.getCurrentGroup().filter(exp);
		double sum = 0;
		int count = 0;
		int size = group.getRowCount();
		for (int i = 0; i < size; i++)
		{
			Object obj = ConvertTool.getSingleValue(group.getRow(i).evaluate(pe));
			// Nulls add to neither the sum nor the count, so values 2, null and 4 give 6 / 2 =
			// 3.0.
			if (obj != null)
			{
				sum += ConvertTool.doubleValue(obj);
				count++;
			}
		}
		// Dividing is skipped when nothing was counted, which gives null instead of the NaN that
		// 0.0 / 0 would produce.
		if (count == 0)
		{
			return null;
		}
		return new Double(sum / count);
	}
}
