package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;

import java.util.ArrayList;

/**
 * <b>函数名</b>：列表函数 list() 或 []
 * <p>
 * <b>语法</b>：list(&lt;表达式1&gt;,&lt;表达式2&gt;,...) 或 [&lt;表达式1&gt;,&lt;表达式2&gt;,...]<br>
 * <b>功能</b>：按参数顺序返回各表达式的值组成的列表，空参数为空值<br>
 * </p>
 * <p><b>示例</b>：<br>
 * a in [1,2,3]
 * </p>
 */
public class ValueList extends FunctionUnit {
	/**
	 * Items are kept as calculated; ConvertTool.getValue resolves cells and rows when the list is
	 * used. With only constant items the list folds into a Constant.
	 */
	public Object calculate() {
		ArrayList list = new ArrayList(paramList.size());
		for (int i = 0; i < paramList.size(); i++) {
			ExpParse ep = (ExpParse) paramList.get(i);
			list.add(ep == null ? null : ep.calculate());
		}
		return list;
	}

	/**
	 * A list has several values, as a constant list has.
	 */
	protected boolean isExtended() {
		return true;
	}
}
