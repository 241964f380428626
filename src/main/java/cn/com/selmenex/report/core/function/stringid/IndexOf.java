/*
 * Implements the indexOf report function. It evaluates the text, the substring to find and an
 * optional start position. It returns where the first match is found from that start, or -1 when
 * there is none. A null text or null substring short-circuits to null before the start argument is
 * evaluated.
 */
package cn.com.selmenex.report.core.function.stringid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * 返回一个字符串在另一个字符串中的起始位置.<br>
 * <br>
 * 用法:indexOf(字符串1,字符串2,int)
 * <p/>
 * 返回字符串2在字符串1中首次出现的位置.默认是从字符串1的0位置开始<br>
 * 如果开始位置不小于字符串1的长度则返回null
 */
public class IndexOf extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() < 2) {
            throw new ReportError("indexof函数参数数目应大于或等于2");
        }
        Object arg1 = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
        if (arg1 == null) {
            return arg1;
        } else if (!(arg1 instanceof String)) {
            throw new ReportError("indexof函数参数1应为字符串");
        }
        Object arg2 = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
        if (arg2 == null) {
            return arg2;
        } else if (!(arg2 instanceof String)) {
            throw new ReportError("indexof函数参数2应为字符串");
        }
        Object arg3 = null;
        if (paramList.size() > 2) {
            arg3 = ConvertTool.getValue(((ExpParse) paramList.get(2)).calculate());
            if (!ConvertTool.isNumber(arg3)) {
                throw new ReportError("indexof函数参数3应为数字");
            }
        }

        //默认开始位置为0
        int start = 0;
        // arg3 is set only when a third argument was supplied and passed the number check.
        // Otherwise start stays at its default.
        if (arg3 != null) {
            start = ConvertTool.intValue(arg3);
        }

        String text = (String) arg1;
        String sub = (String) arg2;
        // A start at or past the end gives null rather than -1, even for an empty substring. An
        // empty text therefore always gives null.
        if (start >= text.length()) {
            return null;
        }
        // String.indexOf treats a negative start as 0. For indexOf("dalian", "a", 2) the search
        // begins at "lian" and finds index 3.
        return ConvertData.getInteger(text.indexOf(sub, start));
    }
}
