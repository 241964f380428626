/*
 * Counts whole days between a base date and a target date by subtracting their millisecond times
 * and dividing by the length of a day. Strings are parsed with ConvertTool.parseDate first. A null
 * argument gives null, and any other non-date type raises ReportError.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：days2date 输入一个基准时间，从基准时间返回目标时间的天数
 * <p>
 * <b>语法</b>：days2date(&lt;基准时间&gt;, &lt;目标时间&gt;)<br>
 * <b>参数</b>：基准时间为时间类型,目标时间为时间类型<br>
 * <b>功能</b>：返回基准时间到目标时间的天数差<br>
 * </p> <b>示例</b>：<br>
 * days2date('2013-7-14','2013-8-30')<br>
 * days2date(us15!C3,"2013-7-12 13:57:10.000")<br>
 * </p>
 */
public class Days2Date extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() < 2)
            throw new ReportError("days2date函数参数数目应为2");
        ExpParse baseExp = (ExpParse) paramList.get(0);
        ExpParse targetExp = (ExpParse) paramList.get(1);
        Object base = ConvertTool.getValue(baseExp.calculate());
        Object target = ConvertTool.getValue(targetExp.calculate());
        // Both arguments are evaluated before this check, so a null in either one returns null
        // without any parsing.
        if (base == null || target == null)
            return null;
        if (base instanceof String) {
            base = ConvertTool.parseDate((String) base);
            if (!(base instanceof java.util.Date)) {
                throw new ReportError("字符串" + base + "不能转换成日期");
            }
        }
        if (target instanceof String) {
            target = ConvertTool.parseDate((String) target);
            if (!(target instanceof java.util.Date)) {
                throw new ReportError("字符串" + target + "不能转换成日期");
            }
        }
        // Both values must be Dates by this point; a number, for example, raises ReportError.
        if (!(base instanceof java.util.Date && target instanceof java.util.Date))
            throw new ReportError("days2date函数参数类型不正确");
        long baseTime = ((java.util.Date) base).getTime();
        long targetTime = ((java.util.Date) target).getTime();
        // The divisor is 24 × 60 × 60 × 1000 = 86,400,000 ms. Long division truncates toward zero,
        // so partial days are dropped in both directions: a target 36 hours later gives 1, and 36
        // hours earlier gives -1. A target earlier than the base gives a negative count.
        return ConvertData.getInteger((int) ((targetTime - baseTime) / (24 * 60 * 60 * 1000)));
    }

}
