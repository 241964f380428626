/*
 * Evaluates the first parameter as a Boolean, then evaluates only the second parameter when it is
 * true, or only the third when it is false.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

//if函数实现
public class IfFunc extends FunctionUnit
{
	// 实现if函数分析
	@Override
	public Object calculate()
	{
		// Parameters beyond the third are accepted and ignored.
		if (paramList.size() < 3)
		{
			throw new ReportError("条件函数参数数目应为3");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		if (pe == null)
		{
			throw new ReportError("条件函数出现无效参数");
		}
		Object con = ConvertTool.getValue(pe.calculate());
		if (con instanceof Boolean)
		{
			if (con.equals(Boolean.TRUE))
			{
				pe = (ExpParse) paramList.get(1);
				if (pe == null)
				{
					throw new ReportError("条件函数出现无效参数");
				}
				// The branch result is returned as calculate gives it, without
				// ConvertTool.getValue.
				return pe.calculate();
			}
			else
			{
				pe = (ExpParse) paramList.get(2);
				if (pe == null)
				{
					throw new ReportError("条件函数出现无效参数");
				}
				return pe.calculate();
			}
		}
		else
		{
			throw new ReportError("条件函数参数1应为布尔值");
		}
	}

	@Override
	public String getExp()
	{
		return ConvertTool.getExp(calculate());
	}
}
