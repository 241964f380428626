/*
 * Implements the expression function tonumber, which returns numbers unchanged, turns strings into
 * whatever ConvertTool.parse yields when that counts as a number, and returns null for null.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * tonumber(string)
 * 
 * 将字符串转换成数字，如果字符串不能解析为数字，则报错；参数为null时返回null
 * 
 * string为任一字符串
 * 
 */
public class ToNumber extends FunctionUnit {

    /*
     * (non-Javadoc)
     * 
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("tonumber函数参数为空");
        }
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));
        if (param == null)
            return param;
        if (param instanceof String) {

            Object result = ConvertTool.parse((String) param);
            // A string whose parsed value is not a number falls out of this branch to the error
            // below.
            if (ConvertTool.isNumber(result))
                return result;
        } else if (param instanceof Number)
            return param;

        // Any other type, for example a Boolean, ends here too.
        throw new ReportError("tonumber函数参数1应为合法字符串或数字");
    }
}
