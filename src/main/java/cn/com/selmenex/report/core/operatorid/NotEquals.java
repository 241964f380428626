/*
 * Evaluates the != operator by inverting ConvertTool.equals on both operands' results. getExp
 * writes it back as (left!=right), and both methods throw when an operand is missing.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

/**
 * 不等于操作符 !=
 * 
 */
public class NotEquals extends Unit {
	public NotEquals() {
		// Same priority 7 as Equals and In.
		this.priority = 7;
	}

	public Object calculate() {
		if (this.left == null) {
			throw new ReportError("不等于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("不等于操作缺少右操作数");
		}
		// The negation of Equals, so a null and a value are not equal.
		return !ConvertTool.equals(this.left.calculate(), this.right.calculate()) ? Boolean.TRUE : Boolean.FALSE;
	}

	public String getExp() {
		if (this.left == null) {
			throw new ReportError("不等于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("不等于操作缺少右操作数");
		}

		// Each operand's getExp is called recursively, so nesting comes out fully parenthesised,
		// e.g. ((a==b)!=c).
		return ("(" + this.left.getExp() + "!=" + this.right.getExp() + ")");
	}

	protected boolean isExtended() {
		return false;
	}

	public boolean isOperator() {
		return true;
	}
}
