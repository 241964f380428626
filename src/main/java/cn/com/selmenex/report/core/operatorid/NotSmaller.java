/*
 * Evaluates the >= comparison node of an expression tree. Both operand subtrees must be present
 * and are evaluated left then right, and ConvertTool.compare decides the Boolean result. getExp
 * renders the same node as a parenthesized string, and its priority of 8 matches the < operator.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

/**
 * 不小于操作符 >=
 * 
 */
public class NotSmaller extends Unit {
	public NotSmaller() {
		this.priority = 8;
	}

	public Object calculate() {
		if (this.left == null) {
			throw new ReportError("不小于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("不小于操作缺少右操作数");
		}
		return ConvertTool.compare(left.calculate(), this.right.calculate()) >= 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	public String getExp() {
		if (this.left == null) {
			throw new ReportError("不小于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("不小于操作缺少右操作数");
		}

		return ("(" + this.left.getExp() + ">=" + this.right.getExp() + ")");
	}

	protected boolean isExtended() {
		return false;
	}

	public boolean isOperator() {
		return true;
	}
}
