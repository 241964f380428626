/*
 * Returns the display value of the cell its single parameter refers to, by calling getValue(true)
 * on that cell.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 取单元格显示值函数
 * 
 */
public class DisplayValue extends FunctionUnit
{
	// 实现DisplayValue函数分析
	@Override
	public Object calculate()
	{
		if (paramList.size() != 1)
		{
			throw new ReportError("取单元格显示值函数的参数个数应该为1");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		if (pe == null)
		{
			throw new ReportError("取单元格显示值函数的第1个参数应该是单元格");
		}
		// The result is not passed through ConvertTool.getValue, so the CSVar reference itself is
		// what gets checked; a null result yields an empty string, and a CSVar without a cell
		// yields null.
		Object obj = pe.calculate();
		if (obj == null)
		{
			return new String("");
		}
		if (!(obj instanceof CSVar))
		{
			throw new ReportError("取单元格显示值函数的第1个参数应该是单元格");
		}
		CellExt cell = ((CSVar) obj).getCell();
		if (cell == null)
		{
			return null;
		}
		return cell.getValue(true);
	}

	@Override
	public String getExp()
	{
		return ConvertTool.getExp(calculate());
	}
}
