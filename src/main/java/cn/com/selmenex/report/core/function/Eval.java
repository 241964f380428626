/*
 * Parses a string at run time as a new expression and evaluates it. With one parameter the new
 * expression shares this function's cell set, data set and environment; a second parameter picks
 * the context instead: a CellExt1 becomes the cell set with no data set, and a DataSet replaces
 * the data set while the cell set stays.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CellExt1;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.util.ReportError;

/**
 * 动态解析函数
 * 
 */
public class Eval extends FunctionUnit
{
	// 实现eval函数分析
	@Override
	public Object calculate()
	{
		int size = paramList.size();
		if (size < 1 || size > 2)
		{
			throw new ReportError("eval函数必须有1个或2个参数");
		}
		Object obj = null;
		if (size == 1)
		{
			obj = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
			if (obj instanceof String)
			{
				ExpParse pe = new ExpParse(cs, ds, env, (String) obj);
				return pe.calculate();
			}
			else
			{
				throw new ReportError("eval函数的第1个参数是字符串");
			}
		}
		obj = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
		String exp = null;
		if (obj instanceof String)
		{
			exp = (String) obj;
		}
		else
		{
			throw new ReportError("eval函数的第1个参数是字符串");
		}
		obj = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
		if (obj instanceof CellExt1)
		{
			ExpParse pe = new ExpParse((CellExt1) obj, null, env, exp);
			return pe.calculate();
		}
		else if (obj instanceof DataSet)
		{
			ExpParse pe = new ExpParse(cs, (DataSet) obj, env, exp);
			return pe.calculate();
		}
		else
		{
			throw new ReportError("eval函数的第2参数是返回ExtCellSet或DataSet的表达式");
		}
	}

	/**
	 * Returns false because the expression text is only known once the first parameter is
	 * evaluated, and it is parsed anew on each call.
	 */
	@Override
	protected boolean canOptimized()
	{
		return false;
	}

	@Override
	public String getExp()
	{
		return ConvertTool.getExp(calculate());
	}
}
