/*
 * Maps the current cell's value through two parallel lists: the first position in the source list
 * whose value equals the cell value selects the element at the same position in the new list. Null
 * is returned when either argument is not a list, when nothing matches, or when the new list is
 * too short at the matched position.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.List;

/**
 * <b>函数名</b>：值替换函数 map()
 * <p>
 * <b>语法</b>：map(&lt;源值列表&gt;,&lt;新值列表&gt;)<br>
 * <b>参数</b>：源值列表 为具有多个值或对象的运算表达式<br>
 * <b>参数</b>：新值列表 为具有多个值或对象的运算表达式<br>
 * <b>功能</b>：将当前单元格值替换为新值列表中同一位置的值，无匹配时返回空<br>
 * </p>
 */
public class ValueMap extends FunctionUnit {
	public static final String CLASS="cn.com.selmenex.report.core.function.ValueMap";
	public static final String NAME="map";
	public Object calculate() {
		if (paramList.size() != 2)
			throw new ReportError("map函数参数数目应为2");
		ExpParse expOld = (ExpParse) paramList.get(0);
		ExpParse expNew = (ExpParse) paramList.get(1);
		if (expOld == null || expNew == null)
			throw new ReportError("map函数参数为空");
		Object oOld = expOld.calculate();
		Object oNew = expNew.calculate();
		if (oOld instanceof List && oNew instanceof List) {
			List listOld = (List) oOld;
			List listNew = (List) oNew;
			// With no current cell the source is null, and null is then compared against each
			// entry by ConvertTool.equals.
			Object src = cs.getCurrent() == null ? null : cs.getCurrent().getValue(false);
			for (int i = 0; i < listOld.size(); i++) {
				Object o = listOld.get(i);
				o = ConvertTool.getValue(o);
				// Only the first usable match counts: with source [a, b, a] and new [x, y], a maps
				// to x. A match at an index past the end of the new list fails this check, and
				// scanning continues.
				if (ConvertTool.equals(src, o) && listNew.size() > i) {
					o = listNew.get(i);
					return ConvertTool.getValue(o);
				}
			}
		}
		return null;
	}
	protected boolean canOptimized(){
		return false;
	}
}
