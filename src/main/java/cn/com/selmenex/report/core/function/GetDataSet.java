/*
 * Looks up a data set by name, the first parameter's string value, in the environment of the cell
 * set; parameters after the first are ignored.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 取数据集引用函数
 * 
 */
public class GetDataSet extends FunctionUnit
{
	// 实现ds函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() == 0)
		{
			throw new ReportError("ds函数参数列表为空");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		Object obj = ConvertTool.getValue(pe.calculate());
		if (!(obj instanceof String))
		{
			throw new ReportError("ds函数的参数应该是字符串");
		}
		return cs.getEnv().getDataSet((String) obj);
	}
}
