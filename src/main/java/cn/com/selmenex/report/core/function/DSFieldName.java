/*
 * Maps a 1-based column number to its name with ds.getColumnName, after checking that it lies
 * between 1 and getColumnCount.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.util.ReportError;

/**
 * 取数据集列名函数
 * <p>
 * <b>语法</b>：ds.fieldname(列号)<br>
 * 列号从1开始。
 * </p>
 */
public class DSFieldName extends DSFunction
{
	// 实现fieldname函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() != 1 || paramList.get(0) == null)
		{
			throw new ReportError("fieldname函数的参数个数应该为1");
		}
		Object obj = ConvertTool.getSingleValue(((ExpParse) paramList.get(0)).calculate());
		// Only numbers are accepted: a string is rejected rather than looked up, and intValue
		// truncates 3.9 to 3.
		if (!(obj instanceof Number))
		{
			throw new ReportError("fieldname函数的参数应为列号");
		}
		int col = ((Number) obj).intValue();
		if (col < 1 || col > ds.getColumnCount())
		{
			throw new ReportError("fieldname函数的列号" + col + "超出范围");
		}
		return ds.getColumnName(col);
	}
}
