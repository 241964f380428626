/*
 * Evaluates the && operator. calculate checks that both operands exist and then evaluates them
 * left to right with short-circuiting. getExp rebuilds the expression text in parentheses.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

/**
 * and操作符 &&
 * 
 */
public class And extends Unit {
	public And() {
		// Priority 3 sits between Or (2) and the comparison operators (7 and 8).
		this.priority = 3;
	}

	/**
	 * Both operands must be Boolean. The right operand is evaluated only when the left one does
	 * not decide the result already.
	 */
	public Object calculate() {
		if (this.left == null) {
			throw new ReportError("and操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("and操作缺少右操作数");
		}
		Object valueLeft = ConvertTool.getValue(this.left.calculate());
		if (!(valueLeft instanceof Boolean)) {
			throw new ReportError("and操作的左操作数应为布尔值");
		}
		// Returning here also means a right operand that is not Boolean goes unreported: false &&
		// 5 gives false.
		if (Boolean.FALSE.equals(valueLeft)) {
			return Boolean.FALSE;
		}
		Object valueRight = ConvertTool.getValue(this.right.calculate());
		if (!(valueRight instanceof Boolean)) {
			throw new ReportError("and操作的右操作数应为布尔值");
		}
		// The left side is true here, so the result is the right Boolean itself: true && false
		// gives FALSE.
		return valueRight;
	}

	public String getExp() {
		if (this.left == null) {
			throw new ReportError("and操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("and操作缺少右操作数");
		}
		return ("(" + this.left.getExp() + "&&" + this.right.getExp() + ")");
	}

	protected boolean isExtended() {
		return false;
	}

	public boolean isOperator() {
		return true;
	}
}
