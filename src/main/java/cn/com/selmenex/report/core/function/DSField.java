/*
 * Reads one column of the data set's current row, finding the column by number or, for a string
 * argument, through ds.getColumnNo.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

/**
 * 取数据集当前行指定列的值
 * <p>
 * <b>语法</b>：ds.field(列号或列名)<br>
 * 列号从1开始；无当前行时返回空。
 * </p>
 */
public class DSField extends DSFunction
{
	// 实现field函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() != 1 || paramList.get(0) == null)
		{
			throw new ReportError("field函数的参数个数应该为1");
		}
		Object obj = ConvertTool.getSingleValue(((ExpParse) paramList.get(0)).calculate());
		int col;
		if (obj instanceof Number)
		{
			// A fractional number is truncated, so 2.7 selects column 2.
			col = ((Number) obj).intValue();
		}
		else if (obj instanceof String)
		{
			col = ds.getColumnNo((String) obj);
		}
		else
		{
			throw new ReportError("field函数的参数应为列号或列名");
		}
		// The column is checked before the row, so a bad column is an error even when there is no
		// current row.
		if (col < 1 || col > ds.getColumnCount())
		{
			throw new ReportError("field函数的列" + obj + "不存在");
		}
		Row row = ds.getCurrentRow();
		if (row == null)
		{
			return null;
		}
		return row.getData(col);
	}
}
