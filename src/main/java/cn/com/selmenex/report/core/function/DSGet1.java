package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.DSFunction;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.dataset.Row;
import cn.com.selmenex.util.ReportError;

/**
 * 取当前分组中满足条件的第一行
 * <p>
 * <b>语法</b>：ds.get1(表达式[, 过滤条件])<br>
 * 无匹配行时返回数据集的空行，其值为空。
 * </p>
 */
public class DSGet1 extends DSFunction {
	// 实现get1函数分析
	public Object calculate() {
		if (paramList.size() == 0 || paramList.get(0) == null) {
			throw new ReportError("get1函数参数列表为空");
		}
		ExpParse pe = (ExpParse) paramList.get(0);
		ExpParse exp = null;
		if (paramList.size() > 1) {
			exp = (ExpParse) paramList.get(1);
		}
		// select1 uses the data set's index when the filter allows it.
		Row row = ds.getCurrentGroup().select1(exp);
		row.setValue(row.evaluate(pe));
		return row;
	}
}
