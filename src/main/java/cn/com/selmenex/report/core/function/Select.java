/*
 * Implements the t{m} operator. The left operand must evaluate to a CSVar, and its cells are
 * gathered. Each cell is kept only when the condition evaluates to TRUE with that cell set as the
 * current cell. getExp reruns calculate and returns the expression of the first selected cell.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CSVar;
import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>函数名</b>：单元格选择函数 {}
 * <p>
 * <b>语法</b>：t{m}<br>
 * <b>参数</b>：t 为单元格，m 为返回布尔值的条件表达式
 * <b>功能</b>：取单元格列表中满足条件的单元格<br>
 * </p>
 * <p><b>示例</b>：<br>
 * B1{A1=B2}
 * </p>
 */
public class Select extends FunctionUnit {
	public Select() {
		priority = 14;
	}
	public Object calculate() {
		if (left == null)
			throw new ReportError("单元格选择函数{}缺少左操作数");
		Object o = left.calculate();
		// A null left operand gives an empty list rather than an error.
		if (o == null) return new ArrayList(0);
		if (o instanceof CSVar) {
			List list = ((CSVar) o).getCells(null);
			if (paramList.size() > 0) {
				ExpParse ep = (ExpParse) paramList.get(0);
				// Each condition evaluation moves the current cell, so the position is saved here
				// and resumed after the loop.
				cs.saveCurrent();
				if (ep != null) {
					for (int i = 0; i < list.size(); i++) {
						CellExt cell = (CellExt) list.get(i);
						cs.setCurrent(cell);
						o = ConvertTool.getValue(ep.calculate());
						if (!(o instanceof Boolean))
							throw new ReportError("单元格选择函数{}的条件参数应返回布尔值");
						if (o.equals(Boolean.FALSE)) {
							// Removing at i and then decrementing keeps the next cell from being
							// skipped: after index 2 is removed, the loop visits index 2 again,
							// which now holds the former index 3.
							list.remove(i--);
						}
					}
				}
				cs.resumeCurrent();
			}
			return list;
		} else
			throw new ReportError("单元格选择函数{}的左操作数应为单元格");
	}
	public String getExp() {
		Object o = calculate();
		if (o instanceof List) {
			List list = (List) o;
			if (list.size() > 0)
				return ConvertTool.getExp(list.get(0));
		}
		return null;
	}
}
