package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.dataset.Group;

/**
 * 数据集全部行分组函数
 * <p>
 * <b>语法</b>：ds.groupall(分组表达式[, 降序标志[, 过滤条件[, 排序表达式]]])<br>
 * 参数同group，但不受当前分组限制，对数据集的全部行分组。
 * </p>
 */
public class DSGroupAll extends DSGroup {
	// 实现groupall函数分析
	public Object calculate() {
		// group works on the current group, so the root group stands in for it during the call.
		Group current = ds.getCurrentGroup();
		ds.setCurrentGroup(ds.getRootGroup());
		try {
			return super.calculate();
		} finally {
			ds.setCurrentGroup(current);
		}
	}
}
