/*
 * Implements substr, which returns the characters from a start index up to an exclusive end index.
 * The end defaults to the string length and is clamped to it. A start at or beyond the length
 * gives "" before the end is checked. An end below the start raises a ReportError.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 取子字符串
 * <p/>
 * 用法:substr(str,int,int),str 是源字符串,int1为开始字符下标,int2为结束字符坐标
 * <p/>
 * 例如substr("dalian",1,4)返回ali
 */
public class SubStr extends FunctionUnit {
    /**
     * The function name and fully qualified class name are held as public constants for other code
     * to refer to this function.
     */
    public final static String NAME = "substr";
    public final static String CLASS = "cn.com.selmenex.report.core.function.stringid.SubStr";

    public Object calculate() {
        if (paramList.size() < 2) {
            throw new ReportError("substr函数参数数目应大于或等于2");
        }
        Object arg1 = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
        if (arg1 == null) {
            return arg1;
        } else if (!(arg1 instanceof String)) {
            throw new ReportError("substr函数参数1应为字符串");
        }
        Object arg2 = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
        if (!ConvertTool.isNumber(arg2)) {
            throw new ReportError("substr函数参数2应为数字");
        }
        int start = ConvertTool.intValue(arg2);
        if (start < 0) {
            throw new ReportError("substr函数参数2应大于或等于0");
        }
        Object arg3 = null;
        if (paramList.size() > 2) {
            arg3 = ConvertTool.getValue(((ExpParse) paramList.get(2)).calculate());
            if (!ConvertTool.isNumber(arg3)) {
                throw new ReportError("substr函数参数2应为数字");
            }
        }
        String s = (String) arg1;
        // Without a third argument the end is the length, so substr("dalian", 2) gives "lian".
        int end = s.length();
        if (arg3 != null) {
            end = ConvertTool.intValue(arg3);
        }
        int len = s.length();
        // This is checked before the end, so substr("abc", 5, 1) gives "" rather than an error.
        if (start >= len) {
            return "";
        }
        if (end > len) {
            end = len;
        }
        // Once clamped, the end may equal the start, which yields "". substr("dalian", 1, 4)
        // passes this check and returns "ali".
        if (end < start) {
            throw new ReportError("substr函数参数不合法");
        }
        return s.substring(start, end);
    }

    /**
     * Passes the calculated value, which may be null, through ConvertTool.getExp.
     */
    public String getExp() {
        return ConvertTool.getExp(calculate());
    }
}
