/*
 * Implements the expression function tolong, which converts a string or number argument to a Long
 * via ConvertData.getLong, returning Long values unchanged and null for null.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * 
 * 转换为长整数
 * 
 * tolong(param)
 * 
 * 参数为null时返回null
 * 
 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
 */
public class ToLong extends FunctionUnit {
    /*
     * (non-Javadoc)
     * 
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("tolong函数参数为空");
        }
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));
        if (param == null)
            return param;
        if (param instanceof String) {
            
            try {
                // parseLong takes only whole decimal text with an optional sign, so "+5" works but
                // "5.0" or "1e3" ends in a ReportError.
                return ConvertData.getLong(Long.parseLong((String) param));
            } catch (NumberFormatException e) {
                throw new ReportError("tolong函数不能将非法字符串转换成长整数");
            }
        } else if (param instanceof Long) {
            return param;
        } else if (param instanceof Number) {
            // longValue drops fractions, so Double 7.8 gives 7; a Double beyond the long range
            // clamps to Long.MAX_VALUE or Long.MIN_VALUE.
            return ConvertData.getLong(((Number)param).longValue());
        }
        throw new ReportError("tolong函数参数1应为合法字符串或数字");
    }
}
