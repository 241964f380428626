/*
 * Implements the fill report function. It evaluates its first argument as a string and its second
 * as a repeat count, then returns the string joined to itself that many times. A null string
 * short-circuits to null before the count is evaluated.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 填充
 * <p/>
 * 用法:fill(字符串,填充次数)
 * <p/>
 * 返回填充后组成的新字符串
 */
public class Fill extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() < 2) {
            throw new ReportError("fill函数参数数目应为2");
        }
        Object arg1 = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
        if (arg1 == null) {
            return arg1;
        } else if (!(arg1 instanceof String)) {
            throw new ReportError("fill函数参数1应为字符串");
        }
        Object arg2 = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
        if (!ConvertTool.isNumber(arg2)) {
            throw new ReportError("fill函数参数2应为数字");
        }
        // The count must be zero or more. A negative value is rejected here, before any buffer is
        // allocated.
        int i = ConvertTool.intValue(arg2);
        if (i < 0) {
            throw new ReportError("fill函数参数2应大于或等于0");
        }
        String s = (String) arg1;
        int n = s.length();
        // The capacity is exactly the final length, so the buffer never grows. For fill("ab", 3)
        // the capacity is 6 and the loop yields "ababab". A count of 0 or an empty string yields
        // "".
        StringBuffer sb = new StringBuffer(i * n);
        for (int j = 0; j < i; ++j)
            sb.append(s);
        return sb.toString();
    }
}
