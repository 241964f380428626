/*
 * Evaluates the <= operator: both operands are calculated and compared with ConvertTool.compare.
 * getExp rebuilds the text as (left<=right).
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

/**
 * 不大于操作符 <=
 * 
 */
public class NotGreater extends Unit {
	public NotGreater() {
		// Priority 8, one above the equality operators' 7 and below Move's 14.
		this.priority = 8;
	}

	public Object calculate() {
		// Both operands are checked for presence before either is calculated, so a missing one
		// throws before either operand is evaluated.
		if (this.left == null) {
			throw new ReportError("不大于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("不大于操作缺少右操作数");
		}
		// True when ConvertTool.compare gives zero or less, so equal operands also give true.
		return ConvertTool.compare(this.left.calculate(), this.right.calculate()) <= 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	public String getExp() {
		if (this.left == null) {
			throw new ReportError("不大于操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("不大于操作缺少右操作数");
		}

		return ("(" + this.left.getExp() + "<=" + this.right.getExp() + ")");
	}

	protected boolean isExtended() {
		return false;
	}

	public boolean isOperator() {
		return true;
	}
}
