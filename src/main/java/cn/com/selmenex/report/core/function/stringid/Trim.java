/*
 * Implements trim, which strips both ends of its string argument with String.trim. A null argument
 * passes through as null, and a non-string raises a ReportError.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 去除字符串两边的所有空格
 * <p/>
 * 用法:trim(字符串)
 * <p/>
 * 返回处理后的字符串
 */
public class Trim extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("trim函数参数为空");
        }
        Object params = ((ExpParse) paramList.get(0)).calculate();
        params = ConvertTool.getValue(params);
        if (params == null) {
            return params;
        } else if (!(params instanceof String)) {
            throw new ReportError("trim函数参数1应为字符串");
        }
        String s = (String) params;
        // String.trim removes chars at or below U+0020. That is a different set from
        // Character.isWhitespace, which ltrim and rtrim use, so some characters survive one and
        // not the other.
        return s.trim();
    }
}
