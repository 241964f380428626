package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.DSFunction;

import java.util.ArrayList;

/**
 * 取数据集列名列表函数
 * <p>
 * <b>语法</b>：ds.cols()<br>
 * 按列的顺序返回全部列名，常与field函数配合做动态列。
 * </p>
 */
public class DSCols extends DSFunction
{
	// 实现cols函数分析
	@Override
	public Object calculate()
	{
		int count = ds.getColumnCount();
		ArrayList<String> names = new ArrayList<String>(count);
		// Column 0 is the row number, so names start at column 1.
		for (int i = 1; i <= count; i++)
		{
			names.add(ds.getColumnName(i));
		}
		return names;
	}

	@Override
	protected boolean isExtended()
	{
		return true;
	}
}
