package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

/**
 * 转换为浮点数
 * 
 * todouble(param)
 * 
 * 参数为null时返回null
 *
 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
 */
public class ToDouble extends FunctionUnit { 
    /* (non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("todouble函数参数为空");
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));
        if(param == null)
            return param;

        if (param instanceof String) {
            
            try {
                // Parsing follows Double.valueOf rules, so "1e3" gives 1000.0 and surrounding
                // whitespace is allowed; other text becomes a ReportError.
                return new Double((String) param);
            }catch (NumberFormatException e) {
                throw new ReportError("todouble函数不能将非法字符串转换成浮点数");
            }
        }else if(param instanceof Double){
            return param;
        }else{
            if(param instanceof Number){
                // Other Number subtypes are widened, so Integer 5 becomes 5.0.
                return new Double(((Number)param).doubleValue());
            }
        }
        // Reached by any argument that is neither String nor Number, for example a Boolean.
        throw new ReportError("todouble函数参数1应为合法字符串或数字");
    }
}
