/*
 * Turns a string argument into a date through DateTimeTool.parseDate. A null value is returned as
 * null, and any other non-string type raises ReportError.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.DateTimeTool;
import cn.com.selmenex.util.ReportError;

import java.text.ParseException;

/**
 * <b>函数名</b>：date创建日期对象
 * <p>
 * <b>语法</b>：date(&lt;时间格式&gt;)<br>
 * <b>参数</b>：&lt;时间格式&gt;为字符串<br>
 * <b>功能</b>：根据时间字符串创建时间对象<br>
 *
 * </p>
 * <b>示例</b>：<br>
 * date('2013-07-20')<br>
 * </p>
 */
public class Date extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("date函数参数列表为空");
        }
        // Only the first parameter is evaluated; extra parameters are ignored.
        Object o = ((ExpParse) paramList.get(0)).calculate();
        o = ConvertTool.getValue(o);
        if (o == null)
            return o;
        if (o instanceof String) {
            // A ParseException is wrapped in a ReportError that carries its message and keeps it
            // as the cause.
            try {
                return DateTimeTool.parseDate((String) o);
            } catch (ParseException e) {
                throw new ReportError("date函数执行异常:" + e.getMessage(), e);
            }
        } else
            throw new ReportError("date函数参数应该为字符串");
    }

}
