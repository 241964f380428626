/*
 * Implements the postfix [] operator. The bracketed expression gives a 1-based index, the left
 * operand must evaluate to a list, and the element at that position is returned.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * <b>函数名</b>：偏移函数 []
 * <p>
 * <b>语法</b>：&lt;数组&gt;[&lt;下标参数&gt;]<br>
 * <b>参数</b>：下标参数 正整数
 * <b>功能</b>：对单元格列表提取指定序号的单元格，序号超出范围时返回空<br>
 * </p>
 * <p><b>示例</b>：<br>
 * A1[3]
 * </p>
 */
public class Offset extends FunctionUnit {
	/**
	 * Sets priority 14, the same value Select uses for its {} operator.
	 */
	public Offset() {
		priority=14;
	}	
	public Object calculate() {
		if (paramList.size() == 0)
			throw new ReportError("偏移函数参数列表为空");
		ExpParse ep = (ExpParse) paramList.get(0);
		if (ep == null)
			throw new ReportError("偏移函数出现无效参数");
		Object o = ConvertTool.getValue(ep.calculate());
		// After ConvertTool.getValue the index must be an Integer; any other type, including other
		// numeric types, raises ReportError.
		if (!(o instanceof Integer))
			throw new ReportError("偏移函数参数应为正整数");
		int index = ((Integer) o).intValue();
		if (left == null)
			throw new ReportError("偏移函数[]左操作数为空");
		o = left.calculate();
		if (!(o instanceof List))
			throw new ReportError("偏移函数[]左操作数应为数组");
		List list = (List) (ConvertTool.getValue(o));
		// Indexes are 1-based: for a list of 3, index 1 returns element 0, while 0 or 4 return
		// null instead of throwing.
		if (index < 1||index>list.size())
			return null;
		return list.get(index - 1);
	}
}
