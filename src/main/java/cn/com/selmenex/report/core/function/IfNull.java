/*
 * Returns the unwrapped value of the first parameter, or, when that is null, the unwrapped value
 * of the second, which is only evaluated in that case.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

//if null函数
//第一个参数为null时，取第二个参数
//若第二个参数为空时取null
public class IfNull extends FunctionUnit
{
	@Override
	public Object calculate()
	{
		if (paramList.size() < 2)
		{
			throw new ReportError("ifnull函数参数数目应为2");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		if (pe == null)
		{
			throw new ReportError("ifnull函数出现无效参数");
		}
		Object obj = ConvertTool.getValue(pe.calculate());
		if (obj != null)
		{
			return obj;
		}
		else
		{
			pe = (ExpParse) paramList.get(1);
			// A null second entry yields null rather than an error.
			if (pe == null)
			{
				return null;
			}
			return ConvertTool.getValue(pe.calculate());
		}
	}
}
