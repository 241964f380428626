/*
 * Evaluates the first parameter over the rows of the bound data set's current group, after an
 * optional filter (third parameter) and an optional sort (fourth parameter as order, second as
 * sort key). It returns the single matching row, the data set's null row when none match, or a
 * list of rows.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Group;
import cn.com.selmenex.report.dataset.NullRow;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * 取当前分组成员函数
 * 
 */
public class DSGet extends DSFunction {
	// 实现get函数分析
	public Object calculate() {
		if (paramList.size() == 0) {
			throw new ReportError("get函数参数列表为空");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		ExpParse sortKey = null;
		if (paramList.size() > 1) {
			sortKey = (ExpParse) paramList.get(1);
			// A constant key that evaluates to null counts as no key, so on its own it does not
			// trigger a sort.
			if (sortKey != null && sortKey.isConstantExpression()) {
				Object obj = sortKey.calculate();
				if (obj == null) {
					sortKey = null;
				}
			}
		}
		ExpParse exp = null;
		if (paramList.size() > 2) {
			exp = (ExpParse) paramList.get(2);
		}
		ExpParse order = null;
		if (paramList.size() > 3) {
			order = (ExpParse) paramList.get(3);
		}
		Group group = ds.getCurrentGroup();
		group = group.filter(exp);
		if (order != null || sortKey != null) {
			// With only a sort key given, rows are ordered by the value expression itself.
			if (order == null) {
				order = pe;
			}
			group = group.sort(order, sortKey);
		}
		group.evaulateRows(pe);
		List<?> rowList = group.getRows();
		if (rowList.size() == 1) {
			return rowList.get(0);
		}
		if (rowList.size() == 0) {
			NullRow nr = ds.getNullRow();
			// The null row also becomes the data set's current row, which stays set after this
			// call returns.
			ds.setCurrentRow(nr);
			return nr;
		}
		// A copy, because callers such as sum overwrite list items in place with their values, and
		// without a filter or sort the list is the current group's own.
		return new java.util.ArrayList<Object>(rowList);
	}

	@Override
	protected boolean isExtended() {
		return true;
	}

}
