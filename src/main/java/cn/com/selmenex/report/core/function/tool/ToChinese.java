/*
 * Implements the expression function tochinese: a numeric first argument, truncated to a long, is
 * rendered by StringUtils.toChinese, with optional boolean second and third arguments passed as
 * its bigFormat and rmb flags. Both flags default to false, and null in the first argument gives
 * null.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.StringUtils;

/**
 * 将数字转换成中文数字
 * 
 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
 */
public class ToChinese extends FunctionUnit { 
    /* (non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("tochinese函数参数列表为空");
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                        .calculate()));
        if(param == null)
            return null;
        if (!(param instanceof Number))
            throw new ReportError("tochinese函数参数1应为数字");
        // longValue drops any fraction, so 12.7 is rendered as 12.
        long num = ((Number)param).longValue();
        boolean bigFormat = false;
        boolean rmb = false;
        if(paramList.size()>1){
            param = ConvertTool.getValue((((ExpParse) paramList.get(1))
                    .calculate()));
            // A null flag is not a Boolean and raises an error; leaving the argument out is the
            // only way to keep the default.
            if (!(param instanceof Boolean))
                throw new ReportError("tochinese函数参数2应为布尔型");
            bigFormat = ((Boolean)param).booleanValue();
        }
        // Arguments beyond the third are ignored.
        if(paramList.size()>2){
            param = ConvertTool.getValue((((ExpParse) paramList.get(2))
                    .calculate()));
            if (!(param instanceof Boolean))
                throw new ReportError("tochinese函数参数3应为布尔型");
            rmb = ((Boolean)param).booleanValue();
        }
        String s = StringUtils.toChinese(num,bigFormat,rmb);
        return s;
    }
}
