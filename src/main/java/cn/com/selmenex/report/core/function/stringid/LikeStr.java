/*
 * Implements likestr, which tests a source string against a mask, with an optional
 * case-insensitivity flag. The matching itself is delegated to StringUtils.matches. This function
 * only evaluates, unwraps and type-checks the arguments and turns the result into a Boolean.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.StringUtils;

/**
 * 判断是否模糊匹配(like)
 * <p/>
 * 用法:likestr(str,mask,like),str 是源字符串mask是模糊匹配字符串,like为布尔值，true时为不区分大小写。缺省为false
 */
public class LikeStr extends FunctionUnit {

    public Object calculate() {
        // inc walks paramList in order, so each argument is read from the next index.
        int inc = 0;
        if (paramList.size() < 2) {
            throw new ReportError("likestr函数参数数目至少为2");
        }
        Object arg1 = ConvertTool.getValue(((ExpParse) paramList.get(inc++)).calculate());
        // Unlike the other string functions here, a null source or mask gives FALSE instead of
        // null. The result is therefore always a Boolean, unless an error is raised.
        if (arg1 == null) {
            return Boolean.FALSE;
        } else if (!(arg1 instanceof String)) {
            throw new ReportError("likestr函数的第一个参数应为字符串");
        }
        Object arg2 = ConvertTool.getValue(((ExpParse) paramList.get(inc++)).calculate());
        if (arg2 == null) {
            return Boolean.FALSE;
        } else if (!(arg2 instanceof String)) {
            throw new ReportError("likestr函数的第二个参数应为格式串");
        }
        boolean isIgnoreCase = false;
        // The third argument is optional. A null entry in the list leaves matching case-sensitive.
        // A present expression must evaluate to a Boolean, or a ReportError is raised.
        if (paramList.size() >= 3) {
            Object caseflag = null;
            ExpParse exp = (ExpParse) paramList.get(inc++);
            if (exp != null) {
                caseflag = ConvertTool.getValue(exp.calculate());
                if (!(caseflag instanceof Boolean))
                    throw new ReportError("likestr函数的第三个参数应为布尔值");
                isIgnoreCase = ((Boolean) caseflag).booleanValue();
            }
        }
        if (StringUtils.matches((String) arg1, (String) arg2, isIgnoreCase)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
