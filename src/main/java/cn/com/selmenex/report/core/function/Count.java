/*
 * Returns the size of the list its first parameter evaluates to, as the value
 * ConvertData.getInteger produces.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

import java.util.List;

// 取集合数量函数
public class Count extends FunctionUnit
{
	// 实现count函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() == 0)
		{
			throw new ReportError("count函数参数列表为空");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		if (pe == null)
		{
			throw new ReportError("count函数出现无效参数");
		}
		Object obj = ConvertTool.getValue(pe.calculate());
		// Any non-list value, null included, counts as 0 rather than raising an error.
		if (obj instanceof List<?>)
		{
			List<?> list = (List<?>) obj;
			return ConvertData.getInteger(list.size());
		}
		else
		{
			return ConvertData.getInteger(0);
		}
	}

	/**
	 * Renders the count through toString, so getExp recomputes it on each call.
	 */
	@Override
	public String getExp()
	{
		return calculate().toString();
	}
}
