/*
 * Implements ltrim, which returns its string argument with leading whitespace removed, as judged
 * by Character.isWhitespace. A null argument passes through as null, and any other non-string type
 * raises a ReportError.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 去除字符串左边的所有空格
 * <p/>
 * 用法:ltrim(字符串)
 * <p/>
 * 返回处理后的字符串
 */
public class LTrim extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("ltrim函数参数为空");
        }
        Object params = ((ExpParse) paramList.get(0)).calculate();
        params = ConvertTool.getValue(params);
        if (params == null) {
            return params;
        } else if (!(params instanceof String)) {
            throw new ReportError("ltrim函数参数1应为字符串");
        }
        String s = (String) params;
        int i = 0;
        // Scans from the left until the first non-whitespace character. For "  ab " the index i
        // stops at 2, and substring gives "ab ".
        for (; i < s.length(); ++i)
            if (!Character.isWhitespace(s.charAt(i)))
                break;
        // This branch is reached when the string is empty or all whitespace.
        if (i >= s.length())
            return "";
        return s.substring(i);
    }
}
