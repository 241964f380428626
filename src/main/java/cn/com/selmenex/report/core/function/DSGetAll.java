package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.dataset.Group;

/**
 * 取数据集全部成员函数
 * <p>
 * <b>语法</b>：ds.getall(表达式[, 降序标志[, 过滤条件[, 排序表达式]]])<br>
 * 参数同get，但不受当前分组限制，取数据集的全部行。
 * </p>
 */
public class DSGetAll extends DSGet {
	// 实现getall函数分析
	public Object calculate() {
		// get works on the current group, so the root group stands in for it during the call.
		Group current = ds.getCurrentGroup();
		ds.setCurrentGroup(ds.getRootGroup());
		try {
			return super.calculate();
		} finally {
			ds.setCurrentGroup(current);
		}
	}
}
