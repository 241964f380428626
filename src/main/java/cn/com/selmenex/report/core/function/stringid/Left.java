/*
 * Implements left, which returns the first x characters of its string argument. A null string
 * gives null before the count is evaluated. Arguments after the second are ignored.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 左取x个字符串
 * <p/>
 * 用法:left(字符串,个数x)
 * <p/>
 * 返回组成的新字符串
 */
public class Left extends FunctionUnit {
    public Object calculate() {
        Object arg1, arg2;
        if (paramList.size() < 2)
            throw new ReportError("left函数参数数目应为2");
        else {
            arg1 = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
            if (arg1 == null)
                return arg1;
            else if (!(arg1 instanceof String))
                throw new ReportError("left函数参数1应为字符串");
            arg2 = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
            if (!ConvertTool.isNumber(arg2))
                throw new ReportError("left函数参数2应为数字");
        }
        int i = ConvertTool.intValue(arg2);
        if (i < 0)
            throw new ReportError("left函数参数2应大于或等于0");
        String s = (String) arg1;
        // A count above the length returns the original string unchanged. A count equal to the
        // length gives the same text through substring.
        if (i > s.length())
            return arg1;
        // For left("dalian", 3) this gives "dal", and a count of 0 gives "".
        return s.substring(0, i);
    }
}
