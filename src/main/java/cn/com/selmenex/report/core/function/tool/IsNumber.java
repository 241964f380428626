/*
 * Implements the expression function isnumber, which runs a string argument through
 * ConvertTool.parse and returns whether the parsed value counts as a number for
 * ConvertTool.isNumber.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 
判断字符串是否是数字
 * isnumber(str)
 * 
 * 返回true或false，
 * 
 * 例如：isnumber("100")=true，isnumber("a")=false
 * 
 */
public class IsNumber extends FunctionUnit { 
    /*(non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("isnumber函数参数为空");
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));

        // Anything but a String, null included, is rejected with an error rather than answered
        // false.
        if (param instanceof String) {
            String value = (String) param;
            // The parsed value replaces param only for the check; it is never returned.
            param = ConvertTool.parse(value);
            if(ConvertTool.isNumber(param))
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        else
            throw new ReportError("isnumber参数类型不正确");
    }
}
