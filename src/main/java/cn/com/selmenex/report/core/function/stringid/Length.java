/*
 * Implements length, which returns the number of UTF-16 chars in its string argument, as reported
 * by String.length, passed through ConvertData.getInteger.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * 计算字符串长度
 * <p/>
 * 用法:length(字符串)
 * <p/>
 * 返回字符串的长度
 */
public class Length extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("length函数参数为空");
        }
        Object params = ((ExpParse) paramList.get(0)).calculate();
        params = ConvertTool.getValue(params);
        // A null argument yields null rather than 0, so callers must handle a missing length.
        if (params == null) {
            return params;
        } else if (!(params instanceof String)) {
            throw new ReportError("length函数参数1应为字符串");
        }
        String s = (String) params;
        return ConvertData.getInteger(s.length());
    }
}
