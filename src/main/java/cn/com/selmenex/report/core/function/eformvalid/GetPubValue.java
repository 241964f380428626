/*
 * Fetches a public parameter value named by its single String argument, handing the environment's
 * current request and that name to EformRole.getPubParamValue.
 */
package cn.com.selmenex.report.core.function.eformvalid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.report.ext.EformRole;
import cn.com.selmenex.util.ReportError;

public class GetPubValue extends FunctionUnit {
	public Object calculate() {
		if(paramList.size() != 1)
			throw new ReportError("getpubvalue函数的参数应该为1个");
		ExpParse exp = (ExpParse)paramList.get(0);
		if(exp == null)
			throw new ReportError("getpubvalue函数出现无效参数");
		Object param = exp.calculate();
		param = ConvertTool.getValue(param);
		if(!(param instanceof String))
			throw new ReportError("getpubvalue函数出现无效参数");
		String fieldName = (String)param;
		return EformRole.getPubParamValue(env.getRequest(),fieldName);
	}

	/**
	 * Marked as not optimizable because the value comes from the current request; getExp also
	 * evaluates the call now and returns the value's text rather than the expression.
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
