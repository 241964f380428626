/*
 * Implements rtrim, which returns its string argument with trailing whitespace removed, as judged
 * by Character.isWhitespace. A null argument passes through as null.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 去除字符串右边的所有空格
 * <p/>
 * 用法:rtrim(字符串)
 * <p/>
 * 返回处理后的字符串
 */
public class RTrim extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("rtrim函数参数为空");
        }
        Object params = ((ExpParse) paramList.get(0)).calculate();
        params = ConvertTool.getValue(params);
        if (params == null) {
            return params;
        } else if (!(params instanceof String)) {
            throw new ReportError("rtrim函数参数1应为字符串");
        }
        String s = (String) params;
        // Scans leftward from the last index. For "ab  " the index i stops at 1, and substring(0,
        // 2) gives "ab".
        int i = s.length() - 1;
        for (; i >= 0; --i)
            if (!Character.isWhitespace(s.charAt(i)))
                break;
        // i drops below 0 only when every character is whitespace or the string is empty.
        if (i < 0)
            return "";
        return s.substring(0, i + 1);
    }
}
