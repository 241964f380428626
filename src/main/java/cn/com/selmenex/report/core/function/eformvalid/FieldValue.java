/*
 * Looks up a form field's value in the environment by name; exactly one argument is required, and
 * it must evaluate to a String naming the field.
 */
package cn.com.selmenex.report.core.function.eformvalid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

public class FieldValue extends FunctionUnit {

	@Override
	public Object calculate() {
		if(paramList.size() != 1)
			throw new ReportError("fieldvalue函数的参数应该为1个");
		ExpParse exp = (ExpParse)paramList.get(0);
		if(exp == null)
			throw new ReportError("fieldvalue函数出现无效参数");
		Object param = exp.calculate();
		param = ConvertTool.getValue(param);
		if(!(param instanceof String))
			throw new ReportError("fieldvalue函数出现无效参数");
		String fieldName = (String)param;
		return env.getEformFieldValue(fieldName);
	}

	/**
	 * Reports the call as not optimizable because its result is read from the environment on each
	 * call; getExp likewise evaluates the call and returns the value's text instead of expression
	 * source.
	 */
	@Override
	protected boolean canOptimized() {
		return false;
	}
	@Override
	public String getExp() {
		return calculate().toString();
	}
}
