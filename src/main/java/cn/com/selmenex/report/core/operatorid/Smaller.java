/*
 * Evaluates the < comparison node of an expression tree, requiring both operands and returning
 * Boolean.TRUE only when ConvertTool.compare is negative.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

/**
 * 小于操作符 <
 * 
 */
public class Smaller extends Unit {
	public Smaller() {
		this.priority = 8;
	}

	public Object calculate() {
		if (this.left == null) {
			throw new ReportError("小于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("小于操作缺少右操作数");
		}
		// Equal operands give a compare result of 0, so this yields FALSE, unlike >=, which yields
		// TRUE for them.
		return ConvertTool.compare(this.left.calculate(), this.right.calculate()) < 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	public String getExp() {
		if (this.left == null) {
			throw new ReportError("小于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("小于操作缺少右操作数");
		}
		return ("(" + this.left.getExp() + "<" + this.right.getExp() + ")");
	}

	protected boolean isExtended() {
		return false;
	}

	public boolean isOperator() {
		return true;
	}
}
