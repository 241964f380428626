/*
 * Implements the expression function char, which turns a numeric first argument into a
 * one-character string holding that char code.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 将数字转换为对应编码的字符
 * 
 * char(param)
 */
public class Char extends FunctionUnit { 
    
    public static final String NAME = "char";
    public static final String CLASS = "cn.com.selmenex.report.core.function.tool.Char";
    /* (non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    @Override
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError(NAME + "函数参数为空");
        // Only the first argument is read; any further arguments are ignored.
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0)).calculate()));
        if(param == null)
            return param;
        if(!ConvertTool.isNumber(param))
            throw new ReportError(NAME + "函数参数1应为数字");
        // The cast keeps only the low 16 bits of the int, so 65 gives "A" and 65601 (65536 + 65)
        // also gives "A".
        char c = (char)ConvertTool.intValue(param);
        char[] cs = new char[1];
        cs[0] = c;
        return new String(cs);
    }
}
