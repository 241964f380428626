/*
 * Builds the inclusive integer range between two numeric operands as an ArrayList of Integer, with
 * priority 1, the lowest among these operators. Each operand is reduced with ConvertTool.getValue
 * and converted with intValue, and non-numbers raise ReportError.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

import java.util.ArrayList;

/**
 * to操作符
 * 
 */
public class To extends Unit {
	public To() {
		this.priority = 1;
	}

	public Object calculate() {
		if (this.left == null) {
			throw new ReportError("to操作缺少左操作数");
		}
		Object rvalue = ConvertTool.getValue(this.left.calculate());
		int leftnum = 0;
		int rightnum = 0;
		if (ConvertTool.isNumber(rvalue)) {
			leftnum = ConvertTool.intValue(rvalue);
		} else {
			throw new ReportError("to操作的左操作数应为数字");
		}

		if (this.right == null) {
			throw new ReportError("to操作缺少右操作数");
		}
		rvalue = ConvertTool.getValue(this.right.calculate());
		if (ConvertTool.isNumber(rvalue)) {
			rightnum = ConvertTool.intValue(rvalue);
		} else {
			throw new ReportError("to操作的右操作数应为数字");
		}
		// Operand order does not matter: 5 to 2 swaps to 2..5 and yields [2, 3, 4, 5], while equal
		// ends yield a single element.
		if (leftnum > rightnum) {
			int tmp = leftnum;
			leftnum = rightnum;
			rightnum = tmp;
		}
		ArrayList result = new ArrayList(rightnum - leftnum + 1);
		for (int i = leftnum; i <= rightnum; i++) {
			result.add(new Integer(i));
		}
		return result;

	}

	/**
	 * A range has no expression-string form, so rendering this node always fails.
	 */
	public String getExp() {
		throw new ReportError("非法操作符to");
	}

	protected boolean isExtended() {
		return true;
	}

	public boolean isOperator() {
		return true;
	}
}
