/*
 * Evaluates binary subtraction, or unary negation when no left operand exists, and renders either
 * form as a parenthesized expression. When the left side evaluates to a List and the right side
 * does not, each element is reduced by the right value in place, and that same list is returned.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * 减操作符 -
 * 
 */
public class Subtract extends Unit {
	public Subtract() {
		this.priority = 10;
	}

	public Object calculate() {
		if (this.right == null) {
			throw new ReportError("减操作或求负操作缺少右操作数");
		}
		// A missing left operand means unary minus, so -5 yields ConvertTool.negate(5), and getExp
		// prints it as (-5).
		if (this.left == null) {
			return ConvertTool.negate(this.right.calculate());
		}
		Object lvalue1 = this.left.calculate();
		Object rvalue1 = this.right.calculate();
		List aggresultlist = null;
		Object aggrightvat = null;
		if (lvalue1 instanceof List && !(rvalue1 instanceof List)) {
			aggresultlist = (List) lvalue1;
			aggrightvat = rvalue1;
		}
		if (aggresultlist != null) {
			int size = aggresultlist.size();
			Object tmp = null;
			for (int i = 0; i < size; i++) {
				tmp = aggresultlist.get(i);
				// Group and Row elements keep their identity and take the difference via setValue,
				// while any other element is replaced in the list itself.
				if (tmp instanceof Group) {
					((Group) tmp).setValue(ConvertTool.subtract(tmp, aggrightvat));
				} else if (tmp instanceof Row) {
					((Row) tmp).setValue(ConvertTool.subtract(tmp, aggrightvat));
				} else {
					aggresultlist.set(i, ConvertTool.subtract(tmp, aggrightvat));
				}
			}
			return aggresultlist;
		}
		return ConvertTool.subtract(lvalue1, rvalue1);
	}

	public String getExp() {
		if (this.right == null) {
			throw new ReportError("减操作或求负操作缺少右操作数");
		}
		return ("(" + (this.left == null ? "" : this.left.getExp()) + "-" + this.right.getExp() + ")");
	}

	public boolean isOperator() {
		return true;
	}
}
