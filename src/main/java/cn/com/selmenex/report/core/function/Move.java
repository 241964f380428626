package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：单元格移动函数 []
 * <p>
 * <b>语法</b>：&lt;单元格&gt;[&lt;位移&gt;]<br>
 * <b>参数</b>：位移 整数，负数向前
 * <b>功能</b>：取当前对应单元格在扩展序列中前后第n个单元格，超出范围时返回空<br>
 * </p>
 * <p><b>示例</b>：<br>
 * C3 = B3 + C3[-1]（累计）
 * </p>
 */
public class Move extends FunctionUnit {
	public Move() {
		priority = 14;
	}

	/**
	 * A cell that is extended itself moves within its own copies. Otherwise it moves with its
	 * nearest extended left head (or, failing that, top head) and returns its counterpart there.
	 */
	public Object calculate() {
		if (paramList.size() == 0 || paramList.get(0) == null)
			throw new ReportError("移动函数参数列表为空");
		Object o = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
		if (!(o instanceof Integer))
			throw new ReportError("移动函数参数应为整数");
		int n = ((Integer) o).intValue();
		if (left == null)
			throw new ReportError("移动函数[]左操作数为空");
		o = left.calculate();
		if (!(o instanceof CSVar))
			throw new ReportError("移动函数[]左操作数应为单元格");
		CellExt cell = ((CSVar) o).getCell();
		if (cell == null)
			return null;
		if (cell.getExtCells() != null)
			return cell.getExtCell(cell.getPosition() + n);
		CellExt head = cell.getLeftHead();
		while (head != null && head.getExtCells() == null)
			head = head.getLeftHead();
		boolean vertical = head != null;
		if (!vertical) {
			head = cell.getTopHead();
			while (head != null && head.getExtCells() == null)
				head = head.getTopHead();
		}
		if (head == null)
			return n == 0 ? cell : null;
		CellExt moved = head.getExtCell(head.getPosition() + n);
		if (moved == null)
			return null;
		if (vertical)
			return new CSVar(cell.getSource(), moved, cell.getTopHead()).getCell();
		return new CSVar(cell.getSource(), cell.getLeftHead(), moved).getCell();
	}
}
