/*
 * Builds a date from its first argument. A string goes through DateTimeTool.parseTimestamp, and a
 * Number is read as milliseconds since the epoch. Null passes through as null, and other types
 * raise ReportError.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.DateTimeTool;
import cn.com.selmenex.util.ReportError;

import java.text.ParseException;

/**
 * <b>函数名</b>：datetime创建日期对象
 * <p>
 * <b>语法</b>：datetime(&lt;时间格式&gt;)<br>
 * <b>参数</b>：&lt;时间格式&gt;为字符串，或以毫秒计的数值<br>
 * <b>功能</b>：根据时间字符串或毫秒数创建时间对象<br>
 *
 * </p>
 * <b>示例</b>：<br>
 * datetime('2013-07-20 17:20:38.1')<br>
 * </p>
 */
public class DateTime extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("datetime函数参数列表为空");
        }
        Object o = ((ExpParse) paramList.get(0)).calculate();
        o = ConvertTool.getValue(o);
        if (o == null)
            return o;
        if (o instanceof String) {
            // The ParseException's message is copied into the ReportError, but the exception
            // itself is not attached as the cause.
            try {
                return DateTimeTool.parseTimestamp((String) o);
            } catch (ParseException e) {
                throw new ReportError("datetime函数执行异常:" + e.getMessage());
            }
        } else if (o instanceof Number)
            return new java.util.Date(((Number) o).longValue());
        else
            throw new ReportError("datetime函数参数应该为字符串");
    }

}
