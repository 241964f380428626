/*
 * Orders dataset rows by the value each row yields for one parsed expression, compared with
 * ConvertTool.compare; a true desc flag reverses the order.
 */
package cn.com.selmenex.report.core;

import cn.com.selmenex.report.dataset.Row;

import java.util.Comparator;

public class RowComparator implements Comparator {

	protected ExpParse exp;

	protected boolean desc;

	public RowComparator(ExpParse exp) {
		this.exp = exp;
		this.desc = false;
	}

	/**
	 * A null desc means ascending.
	 */
	public RowComparator(ExpParse exp, Boolean desc) {
		this.exp = exp;
		if (desc != null)
			this.desc = desc.booleanValue();
		else
			this.desc = false;
	}

	public int compare(Object o1, Object o2) {
		Row row1 = (Row) o1;
		Row row2 = (Row) o2;
		int c = ConvertTool.compare(row1.evaluate(exp), row2.evaluate(exp));
		return desc ? -c : c;
	}
}
