/*
 * Average function over its first parameter. calculate averages a list while skipping null
 * entries, and returns a non-list value unchanged. getExp renders a list as "(a+b+...)/n" text
 * instead of a number.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.List;

public class Avg extends FunctionUnit{
  public Object calculate(){
    if (paramList.size() == 0)
      throw new ReportError("平均值函数参数列表为空");
    ExpParse ep = (ExpParse) paramList.get(0);
    if (ep == null)
      throw new ReportError("平均值函数出现无效参数");
    Object value = ep.calculate();
    // The value is normalised here before the list check.
    value = ConvertTool.getValue(value);
    if (value instanceof List){
      double avg = 0;
      int validCount = 0;
      List list = (List) value;
      int size = list.size();
      for (int i = 0; i < list.size(); i++){
        Object obj = list.get(i);
        // For example, [2, null, 4] skips the null and gives 6/2 = 3.0.
        obj = ConvertTool.getSingleValue(obj);
        if (obj == null)
          continue;
        avg += ConvertTool.doubleValue(obj);
        validCount++;
      }
      // A list with no valid entries has no average and gives null instead of dividing by zero.
      if (validCount == 0)
        return null;
      return new Double(avg / validCount);
    }
    else{
      return value;
    }
  }

  public String getExp(){
    if (paramList.size() == 0)
      throw new ReportError("平均值函数参数列表为空");
    ExpParse ep = (ExpParse) paramList.get(0);
    if (ep == null)
      throw new ReportError("平均值函数出现无效参数");
    // This path does not apply ConvertTool.getValue, and it divides by the full list size, null
    // entries included. For example, [2, null, 4] becomes "(2+null-text+4)/3", where the middle
    // term is whatever ConvertTool.getExp returns for null.
    Object value = ep.calculate();
    if (value instanceof List){
      List list = (List) value;
      int size = list.size();
      if (size > 0){
        StringBuffer sb = new StringBuffer(20).append('(');
        for (int i = 0; i < size; i++){
          if (i > 0)
            sb.append('+');
          sb.append(ConvertTool.getExp(list.get(i)));
        }
        sb.append(")/").append(size);
        return sb.toString();
      }
      else
        return null;
    }
    else
      return ConvertTool.getExp(value);
  }
}
