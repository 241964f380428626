package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * in操作符，如 a in [1,2,3]、a in (1 to 3)
 * 
 */
public class In extends Unit {
	public In() {
		this.priority = 7;
	}

	/**
	 * True when the left value equals some element of the right list. A right value that is not a
	 * list is compared as a single value.
	 */
	public Object calculate() {
		if (this.left == null) {
			throw new ReportError("in操作缺少左操作数");
		}
		if (this.right == null) {
			throw new ReportError("in操作缺少右操作数");
		}
		Object valueLeft = ConvertTool.getValue(this.left.calculate());
		Object valueRight = ConvertTool.getValue(this.right.calculate());
		if (!(valueRight instanceof List)) {
			return ConvertTool.equals(valueLeft, valueRight) ? Boolean.TRUE : Boolean.FALSE;
		}
		List list = (List) valueRight;
		for (int i = 0; i < list.size(); i++) {
			if (ConvertTool.equals(valueLeft, list.get(i))) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public String getExp() {
		// in has no expression text form, so this always throws.
		throw new ReportError("非法操作符in");
	}

	protected boolean isExtended() {
		return false;
	}

	public boolean isOperator() {
		return true;
	}
}
