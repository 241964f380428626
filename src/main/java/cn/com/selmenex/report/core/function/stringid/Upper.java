/*
 * Implements upper, which converts its string argument to upper case. A null argument gives null,
 * and a non-string raises a ReportError.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 将字符串大写化
 * <p/>
 * 用法:upper(字符串)
 * <p/>
 * 返回处理后的字符串
 */
public class Upper extends FunctionUnit {
    public Object calculate() {
        Object arg1, result;
        if (paramList.size() == 0) {
            throw new ReportError("upper函数参数为空");
        }
        arg1 = ((ExpParse) paramList.get(0)).calculate();
        arg1 = ConvertTool.getValue(arg1);
        if (arg1 == null) {
            return arg1;
        }
        if (!(arg1 instanceof String)) {
            throw new ReportError("upper函数参数1应为字符串");
        }
        // The no-argument toUpperCase uses the JVM default locale, so results for some letters can
        // depend on the platform locale.
        result = ((String) arg1).toUpperCase();
        return result;
    }
}
