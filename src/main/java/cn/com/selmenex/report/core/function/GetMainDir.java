/*
 * Returns the application root path that PathTool derives from the current request of the cell
 * set's environment; it takes no parameters and its canOptimized returns false.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.ReportError;

//取应用根路径
public class GetMainDir extends FunctionUnit
{
	@Override
	public Object calculate()
	{
		if (paramList.size() > 0)
		{
			throw new ReportError("GetMainDir函数参数列表应该为空");
		}
		return PathTool.getRootPath(cs.getEnv().getRequest());
	}

	@Override
	protected boolean canOptimized()
	{
		return false;
	}

	@Override
	public String getExp()
	{
		return calculate().toString();
	}
}
