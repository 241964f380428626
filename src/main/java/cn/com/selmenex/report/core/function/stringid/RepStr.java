/*
 * Implements repstr, which replaces occurrences of a search string in a source string by handing
 * the work to ExpString.replace. An optional Boolean fourth argument chooses whether text inside
 * quotes is replaced too, and it defaults to FALSE when omitted. The arguments are evaluated and
 * checked in order, and the first one that is null ends the call with null.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ExpString;
import cn.com.selmenex.util.ReportError;

/**
 * 字符串替换函数
 * <p/>
 * 用法:repstr(源字符串,将要被查找的字符串,替换后的字符串,引号里的字符是否替换(布尔值))
 */
public class RepStr extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() < 3) {
            throw new ReportError("repstr函数参数需要至少三个参数，源字符串、将要被替换的字符串、替换后的字符串，引号里的字符是否要替换");
        }
        Object arg1 = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
        if (arg1 == null) {
            return arg1;
        } else if (!(arg1 instanceof String)) {
            throw new ReportError("repstr函数参数1应为字符串");
        }
        Object arg2 = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
        if (arg2 == null) {
            return arg2;
        } else if (!(arg2 instanceof String)) {
            throw new ReportError("repstr函数参数2应为字符串");
        }
        Object arg3 = ConvertTool.getValue(((ExpParse) paramList.get(2)).calculate());
        if (arg3 == null) {
            return arg3;
        } else if (!(arg3 instanceof String)) {
            throw new ReportError("repstr函数参数3应为字符串");
        }
        //第四个参数缺省为false
        Object arg4 = paramList.size() > 3 ? ConvertTool.getValue(((ExpParse) paramList.get(3)).calculate()) : Boolean.FALSE;
        // A fourth argument that is given but evaluates to null returns null. This differs from
        // the omitted case, which defaults to FALSE.
        if (arg4 == null) {
            return arg4;
        } else if (!(arg4 instanceof Boolean)) {
            throw new ReportError("repstr函数参数4应为字符串");
        } else if (arg4 == Boolean.FALSE)//引号里的字符不替换
            return ExpString.replace((String) arg1, 0, (String) arg2, (String) arg3, 0);
        else//引号里的字符也替换
            return ExpString.replace((String) arg1, 0, (String) arg2, (String) arg3, 16);
    }

    /**
     * Returns the replaced string from calculate. It is therefore null whenever an argument is
     * null, and it raises the same errors that calculate does.
     */
    public String getExp() {
        return (String) calculate();
    }
}
