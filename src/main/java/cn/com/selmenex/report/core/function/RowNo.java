/*
 * Implements row(): with no argument it uses the current cell from cs. With one argument it
 * evaluates the expression and accepts either a CSVar, taken through getCell, or a bare CellExt.
 * The chosen cell's row comes back as an Integer.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：row
 * <p>
 * <b>语法</b>：row([&lt;单元格&gt;])<br>
 * <b>功能</b>：返回单元格在计算后报表中的行号，省略参数时为当前单元格<br>
 * </p>
 * <p><b>示例</b>：<br>
 * row()、row(B3)
 * </p>
 */
public class RowNo extends FunctionUnit {
	public Object calculate() {
		if (paramList.size() > 1)
			throw new ReportError("row函数参数个数应为0或1");
		// Stays the current cell when the only parameter slot is null.
		CellExt cell = cs.getCurrent();
		if (paramList.size() == 1 && paramList.get(0) != null) {
			Object o = ((ExpParse) paramList.get(0)).calculate();
			if (o instanceof CSVar)
				cell = ((CSVar) o).getCell();
			else if (o instanceof CellExt)
				cell = (CellExt) o;
			else
				throw new ReportError("row函数的参数应为单元格");
		}
		// A CSVar without a cell, or no current cell, gives null rather than an error.
		if (cell == null)
			return null;
		return ConvertData.getInteger(cell.getRow());
	}

	/**
	 * Returns false because the result depends on the current cell.
	 */
	protected boolean canOptimized() {
		return false;
	}
}
