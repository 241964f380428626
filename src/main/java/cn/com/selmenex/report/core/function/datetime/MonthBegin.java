/*
 * Returns the date factory's monthBegin for one argument, a Date or a string that
 * ConvertTool.parseDate turns into one. A null argument yields null, and any other type raises a
 * ReportError.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.Date;

public class MonthBegin extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("monthbegin函数参数列表为空");
        Object result = ConvertTool.getValue(((ExpParse) paramList.get(0))
                .calculate());
        if (result == null)
            return result;
        // Strings are converted first so that the single Date branch serves both input kinds.
        if (result instanceof String) {
            result = ConvertTool.parseDate((String) result);
            if (!(result instanceof Date))
                throw new ReportError("字符串" + result + "不能转换成日期");
        }
        if (result instanceof Date) {
            // The factory's Date is returned unboxed, unlike the integer-valued functions, which
            // wrap their results with ConvertData.getInteger.
            return env.getDateFactory().monthBegin((Date) result);
        }
        throw new ReportError("monthbegin函数参数类型不正确，应为日期型或字符型");
    }
}
