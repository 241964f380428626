/*
 * Scans the current cell's column and returns, as an Integer, the width of the widest string value
 * found. Characters above code 255 count as two units and all others as one.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CellExt;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;

/**
 * <b>函数名</b>：maxwidth
 * <p>
 * <b>语法</b>：maxwidth()<br>
 * <b>参数</b>：无<br>
 * <b>功能</b>：计算当前列中的最大字符宽度，英文字符为1个单位宽，中文等为2个单位宽<br>
 * </p>
 * <p><b>示例</b>：<br>
 * maxwidth()
 * </p>
 */
public class MaxWidth extends FunctionUnit {
	/**
	 * Example: "ab中" gives 1 + 1 + 2 = 4.
	 */
	private int stringWidth(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			count += s.charAt(i) > 255 ? 2 : 1;
		}
		return count;
	}

	public Object calculate() {
		int col = cs.getCurrent().getCol();
		int maxWidth = 0;
		// Rows start at index 1. Merged cells and non-string values are skipped, so a column with
		// no strings yields 0.
		for (int i = 1; i < cs.getRowSize(); i++) {
			CellExt cell = cs.getCell(i, col);
			if (cell == null || cell.isMergeCell())
				continue;
			Object value = cell.getValue(true);
			if (value instanceof String) {
				int w = stringWidth((String) value);
				if (w > maxWidth)
					maxWidth = w;
			}
		}
		return ConvertData.getInteger(maxWidth);
	}

	protected boolean canOptimized() {
		return false;
	}
}
